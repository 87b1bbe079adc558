/*
 * Builds and shows a full-screen profile dialog with social links, a donation QR and bank details.
 * show() inflates the layout and wires each button to the caller's LinkOpener. It then fills the
 * QR section from values stored locally in AppState and starts a background refresh. When the
 * refresh succeeds, the same binding runs again on the UI thread, so the dialog first shows stored
 * data and then the server's. Every tappable view also gets a small press-scale animation.
 */
package com.example.cocacalculator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.cocacalculator.net.AppState;
import com.example.cocacalculator.net.PingClient;

/**
 * Perfil del proveedor: redes sociales y el QR de donaciones.
 *
 * El QR y los datos de donacion se refrescan del servidor y se guardan en el
 * telefono (AppState). Asi se ven incluso sin internet.
 */
public class ProfileDialog {

    /**
     * Opens a link for the dialog; show() only calls it for URLs that pass its checks, and a null
     * opener turns every link into a no-op.
     */
    public interface LinkOpener {
        void open(String url);
    }

    private ProfileDialog() {}

    public static void show(Context context, LinkOpener opener) {
        // A null context returns silently and no dialog appears.
        if (context == null) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_profile, null);
        dialog.setContentView(root);

        // The transparent background plus MATCH_PARENT size lets the inflated layout draw its own
        // full-screen backdrop instead of the default dialog frame.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            window.setAttributes(lp);
        }
        // Back dismisses the dialog, but a tap outside the content does not; only the close button
        // closes it that way.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Parallel to socialIds: urls[i] is opened by the button socialIds[i], so both arrays must
        // keep the same order and length when a network is added.
        String[] urls = {
                context.getString(R.string.url_web),
                context.getString(R.string.url_facebook),
                context.getString(R.string.url_instagram),
                context.getString(R.string.url_whatsapp),
                context.getString(R.string.url_tiktok),
                context.getString(R.string.url_kick),
                context.getString(R.string.url_youtube)
        };
        int[] socialIds = {
                R.id.btnSocialWeb,
                R.id.btnSocialFacebook,
                R.id.btnSocialInstagram,
                R.id.btnSocialWhatsapp,
                R.id.btnSocialTiktok,
                R.id.btnSocialKick,
                R.id.btnSocialYoutube
        };
        for (int i = 0; i < socialIds.length; i++) {
            View btn = root.findViewById(socialIds[i]);
            // Copies the loop counter into an effectively final local so each lambda keeps its own
            // index.
            int index = i;
            btn.setOnClickListener(v -> {
                String url = urls[index];
                // The click does nothing if the URL is null, empty, or contains either marker
                // string, or if no opener was given.
                if (url != null && !url.isEmpty() && !url.contains("TU_USUARIO")
                        && !url.contains("591XXXX") && opener != null) {
                    opener.open(url);
                }
            });
            applyPressScale(btn);
        }

        ImageView closeBtn = root.findViewById(R.id.btnProfileClose);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        applyPressScale(closeBtn);

        View qrImage = root.findViewById(R.id.ivDonationQr);
        // The preview loads the QR again through QrImage, which normally answers from its
        // in-memory copy.
        qrImage.setOnClickListener(v -> QrPreviewDialog.show(context));
        applyPressScale(qrImage);

        // The fallback notice opens the WhatsApp link under the same checks as the social buttons.
        String whatsappUrl = context.getString(R.string.url_whatsapp);
        View qrFallback = root.findViewById(R.id.tvQrFallback);
        qrFallback.setOnClickListener(v -> {
            if (whatsappUrl != null && !whatsappUrl.isEmpty() && !whatsappUrl.contains("TU_USUARIO")
                    && !whatsappUrl.contains("591XXXX") && opener != null) {
                opener.open(whatsappUrl);
            }
        });
        applyPressScale(qrFallback);

        // Binding from local storage before the refresh means the dialog has content at once, even
        // offline; the refresh repaints it later.
        bindServerContent(context, root);
        refreshFromServer(context, root);
        dialog.show();
    }

    /** Aplica QR, avisos y datos del panel (del cache local). */
    private static void bindServerContent(Context context, View root) {
        // qrSection may be absent from the layout, so it is null-checked below, while the other
        // views are used directly.
        View qrSection = root.findViewById(R.id.qrSection);
        ImageView qrImage = root.findViewById(R.id.ivDonationQr);
        TextView qrFallback = root.findViewById(R.id.tvQrFallback);
        TextView donateInfo = root.findViewById(R.id.tvDonateInfo);

        // A blank or whitespace-only notice hides the view rather than showing empty space.
        String notice = AppState.qrFallback(context);
        if (notice != null && !notice.trim().isEmpty()) {
            qrFallback.setText(notice.trim());
            qrFallback.setVisibility(View.VISIBLE);
        } else {
            qrFallback.setText("");
            qrFallback.setVisibility(View.GONE);
        }

        String info = buildDonateInfo(context);
        if (!info.isEmpty()) {
            donateInfo.setText(info);
            donateInfo.setVisibility(View.VISIBLE);
        } else {
            donateInfo.setText("");
            donateInfo.setVisibility(View.GONE);
        }

        // With no usable bitmap, the whole QR section is hidden, not just the image.
        QrImage.loadAsync(context, bitmap -> {
            if (bitmap == null || bitmap.isRecycled()) {
                if (qrSection != null) qrSection.setVisibility(View.GONE);
                return;
            }
            qrImage.setImageBitmap(bitmap);
            if (qrSection != null) qrSection.setVisibility(View.VISIBLE);
        });
    }

    /** Refresca configuracion desde el servidor y vuelve a pintar. */
    private static void refreshFromServer(Context context, View root) {
        // The worker thread uses the application context for network and storage work.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Any failure while pinging or applying the config ends the thread without
                // repainting, so the stored values stay on screen.
                AppState.applyServerConfig(app, PingClient.ping(app));
            } catch (Exception ignored) {
                return;
            }
            // Posting through root runs the rebind on the UI thread.
            root.post(() -> bindServerContent(context, root));
        }, "perfil-refresh").start();
    }

    /** Texto de datos bancarios que se muestra bajo el QR. */
    private static String buildDonateInfo(Context context) {
        String bank = AppState.donateBank(context);
        String holder = AppState.donateHolder(context);
        String account = AppState.donateAccount(context);
        String phones = AppState.donatePhones(context);

        // Example: bank "B" and phones "1\n2" with no holder or account give "Banco: B\nTelefonos:
        // 1  /  2"; if every field is blank the result is "".
        StringBuilder sb = new StringBuilder();
        if (bank != null && !bank.trim().isEmpty()) {
            sb.append("Banco: ").append(bank.trim()).append('\n');
        }
        if (holder != null && !holder.trim().isEmpty()) {
            sb.append("Titular: ").append(holder.trim()).append('\n');
        }
        if (account != null && !account.trim().isEmpty()) {
            sb.append("Cuenta: ").append(account.trim()).append('\n');
        }
        if (phones != null && !phones.trim().isEmpty()) {
            sb.append("Telefonos: ").append(phones.trim().replace("\n", "  /  "));
        }
        // trim() drops the trailing newline left when the last non-blank field is not the phones
        // line.
        return sb.toString().trim();
    }

    private static void applyPressScale(View btn) {
        // Down scales the view to 114% in 90 ms, and up restores it in 120 ms; returning false
        // there leaves the event to the view, so click listeners still fire.
        btn.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(1.14f).scaleY(1.14f).setDuration(90).start();
                    return false;
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    return true;
                default:
                    return false;
            }
        });
    }
}
