/*
 * Shows the donation QR full screen in a transparent dialog that closes on any tap, back press or
 * the close button. The image is filled in asynchronously through QrImage after the dialog is set
 * up, so it may appear a moment later.
 */
package com.example.cocacalculator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/** Visor grande del QR de donaciones. */
public class QrPreviewDialog {

    private QrPreviewDialog() {}

    public static void show(Context context) {
        // A null context returns without showing anything.
        if (context == null) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_qr_preview, null);
        dialog.setContentView(root);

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
        dialog.setCancelable(true);
        // Since the window fills the screen, the root click listener closes the dialog for taps on
        // the backdrop or the image.
        dialog.setCanceledOnTouchOutside(true);
        root.setOnClickListener(v -> dialog.dismiss());
        ImageView close = root.findViewById(R.id.btnQrPreviewClose);
        close.setOnClickListener(v -> dialog.dismiss());

        ImageView large = root.findViewById(R.id.ivQrLarge);
        // If no bitmap is available, the image view keeps whatever the layout gives it.
        QrImage.loadAsync(context, bitmap -> {
            if (bitmap != null && !bitmap.isRecycled()) {
                large.setImageBitmap(bitmap);
            }
        });

        dialog.show();
    }
}
