/*
 * Offers a two-choice share dialog and turns a saved calculation into shareable text.
 * showShareDialog shows WhatsApp and PDF options with icons, falls back to a plain list if
 * building that dialog throws, and passes the picked row to the caller's ShareActionHandler.
 * shareWhatsApp sends plain text straight to WhatsApp, or otherwise through the system chooser.
 * generateShareText builds the message body from a CalculationHistory, pricing each person from
 * the price for 12 pounds.
 */
package com.example.cocacalculator;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ShareUtils {

    private ShareUtils() {
        // Constructor privado para clase utilitaria
    }

    /**
     * Callbacks for the two dialog rows: index 0 calls onWhatsApp and any other index calls
     * onGeneratePdf.
     */
    public interface ShareActionHandler {
        void onWhatsApp();
        void onGeneratePdf();
    }

    public static void showShareDialog(Context context, ShareActionHandler handler) {
        try {
            // Opciones con iconos
            final String[] options = {"WhatsApp", "Generar PDF"};
            // This array is parallel to options, so icons[position] in getView gives the icon for
            // that row; both arrays must keep the same order and length.
            final int[] icons = {R.drawable.ic_whatsapp, R.drawable.ic_pdf};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.select_dialog_item,
                    android.R.id.text1,
                    options) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
                    // Padding between the icon and the label, in pixels.
                    textView.setCompoundDrawablePadding(32);
                    return view;
                }
            };

            new AlertDialog.Builder(context)
                    .setTitle("Compartir resultados")
                    .setAdapter(adapter, (dialog, which) -> {
                        // Only row 0 is WhatsApp; with just two rows, every other selection is the
                        // PDF option.
                        if (which == 0) {
                            // WhatsApp
                            handler.onWhatsApp();
                        } else {
                            // PDF
                            handler.onGeneratePdf();
                        }
                    })
                    .show();
        } catch (Resources.NotFoundException ignored) {
            // Both catch blocks recover the same way, showing the text-only dialog instead of the
            // one with icons.
            showBasicShareDialog(context, handler);
        } catch (Exception ignored) {
            showBasicShareDialog(context, handler);
        }
    }

    private static void showBasicShareDialog(Context context, ShareActionHandler handler) {
        String[] options = {"WhatsApp", "Generar PDF"};

        new AlertDialog.Builder(context)
                .setTitle("Compartir resultados")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        // WhatsApp
                        handler.onWhatsApp();
                    } else {
                        // PDF
                        handler.onGeneratePdf();
                    }
                })
                .show();
    }

    public static void shareWhatsApp(Context context, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Restricting the intent to WhatsApp's package makes startActivity throw when that app is
        // absent, which sends control to the chooser below; the subject is not attached on this
        // direct path.
        intent.setPackage("com.whatsapp");

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Si WhatsApp no está instalado, usar selector normal
            intent.setPackage(null);
            // A null subject falls back to different defaults: one for the chooser title and
            // another for EXTRA_SUBJECT, which goes on the shared intent for the chosen app.
            intent.putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "Resultados");
            Intent chooser = Intent.createChooser(intent,
                    subject != null ? subject : "Compartir resultados");
            context.startActivity(chooser);
        }
    }

    public static String generateShareText(CalculationHistory item) {
        StringBuilder sb = new StringBuilder();
        sb.append("🌿 *CALCULADORA DE COCA*\n");
        sb.append("_Trópico de Cochabamba, Bolivia_\n\n");
        sb.append("📋 ").append(item.getDisplayName()).append("\n");
        sb.append("📅 ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(item.getFecha())).append("\n\n");
        sb.append("📊 *RESUMEN:*\n");
        // Currency falls back to BOB when the history item has none, and that one code formats
        // every amount below.
        String currency = item.getCurrency() != null ? item.getCurrency() : "BOB";
        sb.append("💰 Precio por 12 libras: ").append(CurrencyUtils.formatCurrency(item.getPriceFor12(), currency)).append("\n");
        sb.append("⚖️ Total libras: ").append(item.getTotalLibras()).append(" lbs\n");
        sb.append("💵 Pago total: ").append(CurrencyUtils.formatCurrency(item.getTotalCost(), currency)).append("\n\n");
        sb.append("👥 *RESULTADOS:*\n");

        if (item.getPeople() != null) {
            for (int i = 0; i < item.getPeople().size(); i++) {
                Person p = item.getPeople().get(i);
                int libras = p.getTotalLibras();
                // Dividing by 12.0 keeps the fraction: 18 lbs at 120 per 12 gives 1.5 × 120 = 180,
                // where integer division by 12 would give 1 and then 120.
                double cost = (libras / 12.0) * item.getPriceFor12();
                String status = p.isPaid() ? "✅ Pagado" : "❌ Pendiente";

                // Asterisks and underscores are WhatsApp bold and italic markers; each person is
                // numbered from 1 and named by passing its list index.
                sb.append(i + 1).append(". *").append(p.getDisplayName(i)).append("*\n");
                sb.append("   📌 Estado: ").append(status).append("\n");
                sb.append("   📝 Libras: ");

                // Individual entries appear in brackets with their sum, e.g. [5, 7] = 12 lbs; with
                // a null or empty list only the total is written.
                if (p.getLibras() != null && p.getLibras().size() > 0) {
                    sb.append("[");
                    for (int j = 0; j < p.getLibras().size(); j++) {
                        if (j > 0) sb.append(", ");
                        sb.append(p.getLibras().get(j));
                    }
                    sb.append("] = ").append(libras).append(" lbs\n");
                } else {
                    sb.append(libras).append(" lbs\n");
                }

                sb.append("   💰 Pago: ").append(CurrencyUtils.formatCurrency(cost, currency)).append("\n\n");
            }
        }

        return sb.toString();
    }
}
