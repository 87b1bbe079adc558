/*
 * Renders a coca harvest payment report as a multi-page A4 PDF with Android's PdfDocument, saves
 * it under a Downloads directory, and either shares it or returns the file. A caller fills a
 * PdfData with a price, a currency and one PdfRow per person, then calls generateAndSharePdf or
 * generatePdfFile. Both methods draw the same layout top to bottom with a running y coordinate:
 * header, optional session info, a summary box, then one card per row. Each page is started by
 * drawing the leaf watermark and footer first, so page content lies above them. Only
 * generateAndSharePdf records failures in the static lastError that getLastError exposes.
 */
package com.example.cocacalculator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfGenerator {
    /**
     * Shared static state across calls: cleared at the start of generateAndSharePdf and set only
     * in its catch blocks, so it reflects that method's most recent run.
     */
    private static String lastError = "";

    private PdfGenerator() {}

    /**
     * Read after generateAndSharePdf returns null to get the failure text; empty after a
     * successful run of that method.
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Plain mutable holder the caller fills before generating; title, subtitle and currency have
     * defaults, while priceFor12 defaults to 0 and rows to an empty list.
     */
    public static class PdfData {
        public String title = "🌿 CALCULADORA DE COCA";
        public String subtitle = "Trópico de Cochabamba, Bolivia";
        public double priceFor12;
        public String currency = "BOB";
        public List<PdfRow> rows = new ArrayList<>();
        public String calculationName; // Nombre de la sesión de cálculo
        public Date calculationDate; // Fecha del cálculo

        /**
         * Sums each row's totalLibras field, not the individual libras lists, so the summary
         * matches the per-card totals only if the caller filled totalLibras consistently; an empty
         * rows list gives 0.
         */
        public int getTotalLibras() {
            int total = 0;
            for (PdfRow row : rows) {
                total += row.totalLibras;
            }
            return total;
        }

        /**
         * Adds up the cost field of every row; with no rows the summary shows a total of 0 in the
         * chosen currency.
         */
        public double getTotalCost() {
            double total = 0;
            for (PdfRow row : rows) {
                total += row.cost;
            }
            return total;
        }
    }

    /**
     * One person's line in the report; totalLibras and cost are taken as given and are never
     * recomputed from libras or the price.
     */
    public static class PdfRow {
        public String name;
        public List<Integer> libras;
        public int totalLibras;
        public double cost;
        public boolean paid;

        public PdfRow(String name, List<Integer> libras, int totalLibras, double cost, boolean paid) {
            this.name = name;
            // A null list becomes empty so the card drawing can call size() without a null check.
            this.libras = libras != null ? libras : new ArrayList<>();
            this.totalLibras = totalLibras;
            this.cost = cost;
            this.paid = paid;
        }
    }

    private static class PdfPageContext {
        Canvas canvas;
        PdfDocument document;
        PdfDocument.Page page;
        PdfDocument.PageInfo pageInfo;
        float pageWidth;
        float yPosition = 60;
        float leftMargin = 50;
    }

    /**
     * Draws the report, writes it to a timestamped file, opens a share chooser and returns the
     * bare file name, or null on any exception with the message stored in lastError.
     */
    @Nullable
    public static String generateAndSharePdf(@NonNull Context context, @NonNull String fileNamePrefix, @NonNull PdfData data) {
        // Cleared first so a success after an earlier failure leaves no stale message.
        lastError = "";
        try {
            // Crear documento PDF
            PdfDocument pdfDocument = new PdfDocument();
            // This one PageInfo is reused for every page started below, so all pages carry page
            // number 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create(); // A4 size
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            // Dibuja watermark de hoja en toda la página (antes de otros elementos para aparecer debajo)
            drawWatermark(context, canvas, pageInfo.getPageWidth(), pageInfo.getPageHeight());

            // Configurar paneles de dibujo
            Paint titlePaint = new Paint();
            titlePaint.setColor(Color.rgb(34, 197, 94)); // green
            titlePaint.setTextSize(24);
            titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            titlePaint.setTextAlign(Paint.Align.CENTER);

            Paint subtitlePaint = new Paint();
            subtitlePaint.setColor(Color.GRAY);
            subtitlePaint.setTextSize(14);
            subtitlePaint.setTextAlign(Paint.Align.CENTER);

            Paint headerPaint = new Paint();
            headerPaint.setColor(Color.rgb(34, 197, 94)); // green
            headerPaint.setTextSize(16);
            headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(12);

            Paint boldPaint = new Paint();
            boldPaint.setColor(Color.BLACK);
            boldPaint.setTextSize(12);
            boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint personNamePaint = new Paint();
            personNamePaint.setColor(Color.BLACK);
            personNamePaint.setTextSize(14);
            personNamePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint costPaint = new Paint();
            costPaint.setColor(Color.rgb(34, 197, 94)); // verde
            costPaint.setTextSize(14);
            costPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint boxPaint = new Paint();
            boxPaint.setColor(Color.rgb(220, 250, 235)); // verde verdoso (tropical)

            Paint fillBoxPaint = new Paint();
            fillBoxPaint.setColor(Color.argb(50, 200, 255, 200)); // Fondo verde verdoso muy suave

            // Baseline cursor in PDF points, advanced after each line. Traced with both session
            // fields present: title 60, subtitle 90, generation date 110, separator 150, session
            // name 180, session date 205, summary header 235.
            float yPosition = 60;
            float leftMargin = 50;
            float pageWidth = pageInfo.getPageWidth();

            // ===== HEADER - TÍTULO =====
            canvas.drawText(data.title, pageWidth / 2, yPosition, titlePaint);
            yPosition += 30;

            // Subtítulo (ubicación)
            canvas.drawText(data.subtitle, pageWidth / 2, yPosition, subtitlePaint);
            yPosition += 20;

            // Fecha y hora
            SimpleDateFormat fechaSdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'a las' HH:mm", new Locale("es", "ES"));
            String fechaActual = fechaSdf.format(new Date());
            canvas.drawText("Generado el: " + fechaActual, pageWidth / 2, yPosition, subtitlePaint);
            yPosition += 40;

            // Línea separadora
            Paint linePaint = new Paint();
            linePaint.setColor(Color.rgb(34, 197, 94));
            linePaint.setStrokeWidth(2);
            // The separator spans the page less both margins, from x 50 to 545 on a 595-point
            // page.
            canvas.drawLine(leftMargin, yPosition, pageWidth - leftMargin, yPosition, linePaint);
            yPosition += 30;

            // ===== INFORMACIÓN DE LA SESIÓN =====
            if (data.calculationName != null && !data.calculationName.trim().isEmpty()) {
                canvas.drawText("📋 " + data.calculationName, leftMargin, yPosition, headerPaint);
                yPosition += 25;
            }

            if (data.calculationDate != null) {
                // Unlike the generation stamp above, this uses the device locale, though the
                // pattern is all digits so only the numerals could vary.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                String dateStr = dateFormatter.format(data.calculationDate);
                canvas.drawText("📅 " + dateStr, leftMargin, yPosition, paint);
                yPosition += 30;
            }

            // ===== RESUMEN GENERAL =====
            canvas.drawText("📊 RESUMEN GENERAL", leftMargin, yPosition, headerPaint);
            yPosition += 25;

            // Caja de resumen
            canvas.drawRect(leftMargin - 10, yPosition - 15, pageWidth - leftMargin + 10, yPosition + 65, boxPaint);

            canvas.drawText("💰 Precio por 12 libras: " + CurrencyUtils.formatCurrency(data.priceFor12, data.currency),
                leftMargin, yPosition, boldPaint);
            yPosition += 20;

            canvas.drawText("⚖️ Total de libras: " + data.getTotalLibras() + " lbs",
                leftMargin, yPosition, boldPaint);
            yPosition += 20;

            canvas.drawText("💵 Pago total: " + CurrencyUtils.formatCurrency(data.getTotalCost(), data.currency),
                leftMargin, yPosition, boldPaint);
            yPosition += 40;

            // ===== RESULTADOS INDIVIDUALES =====
            canvas.drawText("👥 RESULTADOS INDIVIDUALES", leftMargin, yPosition, headerPaint);
            // Cards on the first page start at y 370 when both session fields are present.
            yPosition += 30;

            // Procesar cada persona en una tarjeta
            for (int i = 0; i < data.rows.size(); i++) {
                PdfRow row = data.rows.get(i);

                // Verificar si necesitamos una nueva página: a card reaches 70 below its baseline,
                // so one starting past 700 would cross the footer's line at 787.
                if (yPosition > 700) {
                    // The current page must be finished before the next one is started;
                    // PdfDocument allows only one open page at a time.
                    pdfDocument.finishPage(page);
                    page = pdfDocument.startPage(pageInfo);
                    // The canvas variable is replaced so the rest of the loop draws onto the new
                    // page rather than the finished one.
                    canvas = page.getCanvas();
                    // Watermark en cada nueva página
                    drawWatermark(context, canvas, pageInfo.getPageWidth(), pageInfo.getPageHeight());
                    // Restarts at the top margin; later pages carry no title, summary or section
                    // header, only cards.
                    yPosition = 60;
                }

                // Dibuja el fondo de la tarjeta
                float cardTop = yPosition - 10;
                // The card's last text line sits 63 below its first baseline, so the rectangle
                // runs from 10 above the name to 7 below the payment line.
                float cardBottom = yPosition + 70;
                canvas.drawRect(leftMargin - 10, cardTop, pageWidth - leftMargin + 10, cardBottom, fillBoxPaint);

                // Borde izquierdo verde (línea vertical)
                Paint borderPaint = new Paint();
                borderPaint.setColor(Color.rgb(34, 197, 94));
                borderPaint.setStrokeWidth(4);
                canvas.drawLine(leftMargin - 10, cardTop, leftMargin - 10, cardBottom, borderPaint);

                // Información de la persona dentro de la tarjeta
                canvas.drawText((i + 1) + ". " + row.name.toUpperCase(), leftMargin, yPosition, personNamePaint);
                yPosition += 18;

                // Estado de pago
                String status = row.paid ? "✅ Pagado" : "❌ Pendiente";
                canvas.drawText("📌 Estado: " + status, leftMargin, yPosition, paint);
                yPosition += 15;

                // Libras cosechadas
                StringBuilder librasText = new StringBuilder("📝 Libras Cosechadas: ");
                // For libras [5, 7] this yields "[5, 7] lbs" after the label; an empty list leaves
                // the label alone with nothing after it.
                if (row.libras.size() > 0) {
                    librasText.append("[");
                    for (int j = 0; j < row.libras.size(); j++) {
                        if (j > 0) librasText.append(", ");
                        librasText.append(row.libras.get(j));
                    }
                    librasText.append("] lbs");
                }
                canvas.drawText(librasText.toString(), leftMargin, yPosition, paint);
                yPosition += 15;

                // Total de libras
                canvas.drawText("⚖️ Total libras: " + row.totalLibras + " lbs", leftMargin, yPosition, paint);
                yPosition += 15;

                // Pago
                canvas.drawText("💰 Pago: " + CurrencyUtils.formatCurrency(row.cost, data.currency),
                    leftMargin, yPosition, costPaint);
                // The larger step leaves 35 points between this card's payment line and the next
                // card's name, 28 of them outside the card background.
                yPosition += 35;
            }

            // Finalizar página
            pdfDocument.finishPage(page);

            // Guardar archivo
            String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = fileNamePrefix + "_" + fecha + ".pdf";
            File downloadsDir = getDownloadsDir(context);
            // The mkdirs result is not checked; if the directory still cannot be created, opening
            // the stream fails with an IOException and the method returns null.
            if (!downloadsDir.exists()) downloadsDir.mkdirs();
            File file = new File(downloadsDir, fileName);

            // FileOutputStream creates the file or truncates an existing one with the same name.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdfDocument.writeTo(fos);
            } finally {
                // writeTo must run before close. The stream is already closed by the
                // try-with-resources block at this point; a failed write closes the document too.
                pdfDocument.close();
            }

            // Compartir
            shareGeneratedPdf(context, file);

            // Only the name is returned; the directory comes from getDownloadsDir.
            return fileName;
        } catch (IOException e) {
            // Some exceptions carry no message, so toString supplies at least the exception class
            // name.
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // Catches runtime failures such as a null row name or a null Downloads directory, with
            // the same recording and null result as the IOException branch.
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same document as generateAndSharePdf but returns the written File without
     * sharing; the two drawing sequences are duplicated, so a layout change must be made in both
     * to keep their output identical.
     */
    @Nullable
    public static File generatePdfFile(@NonNull Context context, @NonNull String fileNamePrefix, @NonNull PdfData data) {
        // Failures here print a stack trace and return null without touching lastError, so
        // getLastError says nothing about this method.
        try {
            // Crear documento PDF (misma lógica pero sin compartir)
            PdfDocument pdfDocument = new PdfDocument();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            // Dibuja watermark de hoja en toda la página (antes de otros elementos para aparecer debajo)
            drawWatermark(context, canvas, pageInfo.getPageWidth(), pageInfo.getPageHeight());

            // Configurar paneles de dibujo
            Paint titlePaint = new Paint();
            titlePaint.setColor(Color.rgb(34, 197, 94)); // green
            titlePaint.setTextSize(24);
            titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            titlePaint.setTextAlign(Paint.Align.CENTER);

            Paint subtitlePaint = new Paint();
            subtitlePaint.setColor(Color.GRAY);
            subtitlePaint.setTextSize(14);
            subtitlePaint.setTextAlign(Paint.Align.CENTER);

            Paint headerPaint = new Paint();
            headerPaint.setColor(Color.rgb(34, 197, 94)); // green
            headerPaint.setTextSize(16);
            headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(12);

            Paint boldPaint = new Paint();
            boldPaint.setColor(Color.BLACK);
            boldPaint.setTextSize(12);
            boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint personNamePaint = new Paint();
            personNamePaint.setColor(Color.BLACK);
            personNamePaint.setTextSize(14);
            personNamePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint costPaint = new Paint();
            costPaint.setColor(Color.rgb(34, 197, 94)); // verde
            costPaint.setTextSize(14);
            costPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Paint boxPaint = new Paint();
            boxPaint.setColor(Color.rgb(220, 250, 235)); // verde verdoso (tropical)

            Paint fillBoxPaint = new Paint();
            fillBoxPaint.setColor(Color.argb(50, 200, 255, 200)); // Fondo verde verdoso muy suave

            float yPosition = 60;
            float leftMargin = 50;
            float pageWidth = pageInfo.getPageWidth();

            // ===== HEADER - TÍTULO =====
            canvas.drawText(data.title, pageWidth / 2, yPosition, titlePaint);
            yPosition += 30;

            // Subtítulo (ubicación)
            canvas.drawText(data.subtitle, pageWidth / 2, yPosition, subtitlePaint);
            yPosition += 20;

            // Fecha y hora
            SimpleDateFormat fechaSdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'a las' HH:mm", new Locale("es", "ES"));
            String fechaActual = fechaSdf.format(new Date());
            canvas.drawText("Generado el: " + fechaActual, pageWidth / 2, yPosition, subtitlePaint);
            yPosition += 40;

            // Línea separadora
            Paint linePaint = new Paint();
            linePaint.setColor(Color.rgb(34, 197, 94));
            linePaint.setStrokeWidth(2);
            canvas.drawLine(leftMargin, yPosition, pageWidth - leftMargin, yPosition, linePaint);
            yPosition += 30;

            // ===== INFORMACIÓN DE LA SESIÓN =====
            if (data.calculationName != null && !data.calculationName.trim().isEmpty()) {
                canvas.drawText("📋 " + data.calculationName, leftMargin, yPosition, headerPaint);
                yPosition += 25;
            }

            if (data.calculationDate != null) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                String dateStr = dateFormatter.format(data.calculationDate);
                canvas.drawText("📅 " + dateStr, leftMargin, yPosition, paint);
                yPosition += 30;
            }

            // ===== RESUMEN GENERAL =====
            canvas.drawText("📊 RESUMEN GENERAL", leftMargin, yPosition, headerPaint);
            yPosition += 25;

            // Caja de resumen
            canvas.drawRect(leftMargin - 10, yPosition - 15, pageWidth - leftMargin + 10, yPosition + 65, boxPaint);

            canvas.drawText("💰 Precio por 12 libras: " + CurrencyUtils.formatCurrency(data.priceFor12, data.currency),
                leftMargin, yPosition, boldPaint);
            yPosition += 20;

            canvas.drawText("⚖️ Total de libras: " + data.getTotalLibras() + " lbs",
                leftMargin, yPosition, boldPaint);
            yPosition += 20;

            canvas.drawText("💵 Pago total: " + CurrencyUtils.formatCurrency(data.getTotalCost(), data.currency),
                leftMargin, yPosition, boldPaint);
            yPosition += 40;

            // ===== RESULTADOS INDIVIDUALES =====
            canvas.drawText("👥 RESULTADOS INDIVIDUALES", leftMargin, yPosition, headerPaint);
            yPosition += 30;

            // Procesar cada persona en una tarjeta
            for (int i = 0; i < data.rows.size(); i++) {
                PdfRow row = data.rows.get(i);

                // Verificar si necesitamos una nueva página: a card reaches 70 below its baseline,
                // so one starting past 700 would cross the footer's line at 787.
                if (yPosition > 700) {
                    pdfDocument.finishPage(page);
                    page = pdfDocument.startPage(pageInfo);
                    canvas = page.getCanvas();
                    // Watermark en cada nueva página
                    drawWatermark(context, canvas, pageInfo.getPageWidth(), pageInfo.getPageHeight());
                    yPosition = 60;
                }

                // Dibuja el fondo de la tarjeta
                float cardTop = yPosition - 10;
                float cardBottom = yPosition + 70;
                canvas.drawRect(leftMargin - 10, cardTop, pageWidth - leftMargin + 10, cardBottom, fillBoxPaint);

                // Borde izquierdo verde (línea vertical)
                Paint borderPaint = new Paint();
                borderPaint.setColor(Color.rgb(34, 197, 94));
                borderPaint.setStrokeWidth(4);
                canvas.drawLine(leftMargin - 10, cardTop, leftMargin - 10, cardBottom, borderPaint);

                // Información de la persona dentro de la tarjeta
                canvas.drawText((i + 1) + ". " + row.name.toUpperCase(), leftMargin, yPosition, personNamePaint);
                yPosition += 18;

                // Estado de pago
                String status = row.paid ? "✅ Pagado" : "❌ Pendiente";
                canvas.drawText("📌 Estado: " + status, leftMargin, yPosition, paint);
                yPosition += 15;

                // Libras cosechadas
                StringBuilder librasText = new StringBuilder("📝 Libras Cosechadas: ");
                if (row.libras.size() > 0) {
                    librasText.append("[");
                    for (int j = 0; j < row.libras.size(); j++) {
                        if (j > 0) librasText.append(", ");
                        librasText.append(row.libras.get(j));
                    }
                    librasText.append("] lbs");
                }
                canvas.drawText(librasText.toString(), leftMargin, yPosition, paint);
                yPosition += 15;

                // Total de libras
                canvas.drawText("⚖️ Total libras: " + row.totalLibras + " lbs", leftMargin, yPosition, paint);
                yPosition += 15;

                // Pago
                canvas.drawText("💰 Pago: " + CurrencyUtils.formatCurrency(row.cost, data.currency),
                    leftMargin, yPosition, costPaint);
                yPosition += 35;
            }

            // Finalizar página
            pdfDocument.finishPage(page);

            // Guardar archivo
            String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = fileNamePrefix + "_" + fecha + ".pdf";
            File downloadsDir = getDownloadsDir(context);
            if (!downloadsDir.exists()) downloadsDir.mkdirs();
            File file = new File(downloadsDir, fileName);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdfDocument.writeTo(fos);
            } finally {
                // Runs on success and on a failed write alike, so the PdfDocument is closed on
                // every path that reaches the write.
                pdfDocument.close();
            }

            // The full File is returned, giving the caller the location directly.
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On Android 10 and later this is the app-specific external Downloads folder, which needs no
     * storage permission; on older versions it is the shared public Downloads directory.
     */
    private static File getDownloadsDir(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
    }

    /**
     * Dibuja el watermark (hoja) en toda la página con transparencia
     */
    private static void drawWatermark(@NonNull Context context, @NonNull Canvas canvas, float pageWidth, float pageHeight) {
        try {
            // The null theme argument resolves the drawable without any theme attributes.
            Drawable leafDrawable = context.getResources().getDrawable(R.drawable.ic_leaf, null);
            if (leafDrawable != null) {
                // Tamaño del watermark
                int leafSize = (int) (Math.min(pageWidth, pageHeight) * 0.4); // 40% del tamaño de página
                // The cast binds before the division, so 595 becomes the int 595 and halves to 297
                // by integer division.
                int centerX = (int) pageWidth / 2;
                int centerY = (int) pageHeight / 2;

                // Posicionar el watermark en el centro
                leafDrawable.setBounds(
                    centerX - leafSize / 2,
                    centerY - leafSize / 2,
                    centerX + leafSize / 2,
                    centerY + leafSize / 2
                );

                // Aplicar transparencia (alpha 0-255, usamos 25 para muy transparente)
                leafDrawable.setAlpha(25);
                // SRC_ATOP recolors only the drawable's painted pixels green, keeping the leaf's
                // shape and the alpha set above.
                leafDrawable.setColorFilter(Color.rgb(34, 197, 94), PorterDuff.Mode.SRC_ATOP);

                // Dibujar el watermark
                leafDrawable.draw(canvas);
            }

            // Agregar footer con información del creador
            drawFooter(canvas, pageWidth, pageHeight);

        } catch (Exception e) {
            // Si hay error, simplemente continuar sin watermark
            drawFooter(canvas, pageWidth, pageHeight);
        }
    }

    /**
     * Dibuja el footer con información del creador
     */
    private static void drawFooter(@NonNull Canvas canvas, float pageWidth, float pageHeight) {
        // Draws the same fixed footer text near the bottom of each page; it takes no data from the
        // report.
        Paint footerPaint = new Paint();
        footerPaint.setColor(Color.rgb(100, 100, 100));
        footerPaint.setTextSize(10);
        footerPaint.setTextAlign(Paint.Align.CENTER);

        Paint highlightPaint = new Paint();
        highlightPaint.setColor(Color.rgb(34, 197, 94));
        highlightPaint.setTextSize(11);
        highlightPaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // 40 above the bottom edge: on an 842-point page the name line is at 802, the contact line
        // at 817 and the rule at 787.
        float footerY = pageHeight - 40;

        // Línea separadora
        Paint linePaint = new Paint();
        linePaint.setColor(Color.rgb(200, 200, 200));
        linePaint.setStrokeWidth(1);
        // The rule covers the middle half of the width, 148.75 to 446.25 on a 595-point page.
        canvas.drawLine(pageWidth / 4, footerY - 15, 3 * pageWidth / 4, footerY - 15, linePaint);

        // Información del creador
        float centerX = pageWidth / 2;
        canvas.drawText("Ingeniero Ejemplo", centerX, footerY, highlightPaint);
        canvas.drawText("Contacto: 00000000", centerX, footerY + 15, footerPaint);
    }

    /**
     * Hands the saved PDF to another app through a content URI; every failure is caught and only
     * printed, so callers cannot tell whether the chooser opened.
     */
    private static void shareGeneratedPdf(@NonNull Context context, @NonNull File pdfFile) {
        try {
            // Obtener URI del archivo usando FileProvider
            Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                pdfFile
            );

            // Crear intent para compartir
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Calculadora de Coca - Reporte PDF");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Reporte generado por la Calculadora de Coca");
            // Without this flag the receiving app could not open the content URI, since the file
            // is served by this app's FileProvider.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Iniciar chooser para que el usuario elija la app (WhatsApp, Gmail, etc.)
            context.startActivity(Intent.createChooser(shareIntent, "Compartir PDF"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
