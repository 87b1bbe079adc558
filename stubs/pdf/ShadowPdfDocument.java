/*
 * Draws each page into a white bitmap and writes finished pages as image pages, while Android's
 * PdfDocument writes the drawn content itself.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import dalvik.system.CloseGuard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfDocument, which Robolectric does not have (the real class
 * fails at startPage with "document is closed!"). Each page is a Canvas over a white Bitmap of the
 * page's size; writeTo writes every finished page as one image page of a real PDF, through Apache
 * PDFBox (test scope). The pages show what the code drew only under
 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}. Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected Page startPage(PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(Page page) {
        // The page argument is ignored and nothing is checked. Android's PdfDocument throws when
        // the page is null, is not the current page, or is already finished.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage page = new PDPage(new PDRectangle(w, h));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0, w, h);
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() {
        pages.clear();
        // The real constructor opened this guard; without this it warns "close not called".
        ReflectionHelpers.<CloseGuard>getField(real, "mCloseGuard").close();
    }
}
