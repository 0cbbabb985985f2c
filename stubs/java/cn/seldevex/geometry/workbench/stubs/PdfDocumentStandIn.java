/*
 * Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument), a renderer Robolectric
 * lacks: its native document is never made, so startPage throws "document is closed!". This shadow
 * gives each page a Canvas over a bitmap of the page's size in points (Robolectric's native
 * graphics draws into it), keeps the finished pages, and writes a plain PDF with one page per
 * finished page, at its size, showing the page's pixels on white paper as its image.
 */
package cn.seldevex.geometry.workbench.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    /** The pages of the latest document written, as drawn (transparent where nothing was drawn). */
    public static volatile List<Bitmap> written = new ArrayList<>();
    @RealObject private PdfDocument real;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap drawing;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        drawing = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, new Canvas(drawing)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(drawing);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        text(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int width = page.getWidth(), height = page.getHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im0 "
                + (4 + 3 * i) + " 0 R >> >> /Contents " + (5 + 3 * i) + " 0 R >>", null);
            int[] pixels = new int[width * height];
            page.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (DeflaterOutputStream rgb = new DeflaterOutputStream(image)) {
                for (int pixel : pixels) {
                    int alpha = pixel >>> 24;
                    // Paper is white: each channel is blended over 255 by the pixel's alpha.
                    for (int shift = 16; shift >= 0; shift -= 8) rgb.write((((pixel >> shift) & 255) * alpha + 255 * (255 - alpha)) / 255);
                }
            }
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.size() + " >>", image.toByteArray());
            object(pdf, offsets, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        text(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
        written = new ArrayList<>(pages);
    }

    @Implementation
    protected void close() {
        drawing = null;
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
    }

    /** Writes the next object; a stream's dictionary gets its length here unless it holds one. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        if (stream != null && dictionary.isEmpty()) dictionary = "<< /Length " + stream.length + " >>";
        text(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
        if (stream != null) {
            text(pdf, "stream\n");
            pdf.write(stream);
            text(pdf, "\nendstream\n");
        }
        text(pdf, "endobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
