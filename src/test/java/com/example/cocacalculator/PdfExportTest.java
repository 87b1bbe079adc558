/*
 * Saves a harvest with two pickers through HistoryManager and opens its detail screen with that
 * record as the "calculation" extra. It then taps Share, picks the second list option, and expects
 * exactly one PDF in the app's external Downloads directory. PDFBox loads that file, which must
 * have a single page, and renders it to count dark pixels, so a blank page fails. NATIVE graphics
 * mode makes Robolectric draw with real Android graphics, so the page can hold visible content.
 */
package com.example.cocacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Detalle de una cosecha guardada → "Compartir" → "Generar PDF" escribe un PDF con lo dibujado. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExportTest {

    @Test
    public void generarPdfDesdeElDetalle() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Juan has 30 + 18 = 48 lbs and Rosa 24, 72 lbs in all. Only Rosa is marked paid.
        List<Person> people = Arrays.asList(
                new Person(1, "Juan Mamani", Arrays.asList(30, 18), false),
                new Person(2, "Rosa Quispe", Arrays.asList(24), true));
        CalculationHistory saved = HistoryManager.getInstance(ctx)
                .saveCalculationAutomatic("Lote Norte", 60.0, "BOB", people, -1);

        Intent intent = new Intent(ctx, CalculationDetailActivity.class).putExtra("calculation", saved);
        CalculationDetailActivity detail =
                Robolectric.buildActivity(CalculationDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.btnShare).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry of the share list. The row view is built from the list's
        // own adapter so the click behaves like a real tap.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1); // "Generar PDF"
        // Runs whatever the click posted to the main looper before the directory is read.
        shadowOf(Looper.getMainLooper()).idle();

        File[] pdfs = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        try (PDDocument doc = Loader.loadPDF(pdfs[0])) {
            assertEquals(1, doc.getNumberOfPages());
            BufferedImage page = new PDFRenderer(doc).renderImage(0);
            int dark = 0;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    int rgb = page.getRGB(x, y);
                    // A pixel counts as dark when its red, green and blue add up to under 200.
                    // Black (0) counts, but a gray of 100,100,100 (300) does not.
                    if (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 200) dark++;
                }
            }
            // More than 1000 dark pixels are required. The failure message carries the count.
            assertTrue("página en blanco: " + dark, dark > 1000);
        }
    }
}
