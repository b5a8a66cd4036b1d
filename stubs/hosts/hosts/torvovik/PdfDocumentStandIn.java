/*
 * Unlike the platform writer, which records drawing as vector PDF content, each page here is kept
 * only as a raster image at one pixel per PDF unit, so text and paths come out as pixels.
 */
package hosts.torvovik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Stand-in for the PDF writer behind android.graphics.pdf.PdfDocument (its native part is not in
 * Robolectric), used as a shadow with @Config(shadows = PdfDocumentStandIn.class): each page is
 * drawn into a bitmap of the page size, and writeTo writes a PDF with one page per finished page,
 * showing that bitmap as a Flate-compressed RGB image.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<Bitmap> pageImages = new ArrayList<>();
    private Bitmap currentImage;
    private PdfDocument.Page currentPage;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        currentImage = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentImage.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentImage);
        Rect content = pageInfo.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    /**
     * Unlike the platform class, this neither checks for a closed document nor marks the page
     * finished, so the page's canvas can still be drawn on after this call.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page != currentPage) throw new IllegalStateException("invalid page");
        pageInfos.add(page.getInfo());
        pageImages.add(currentImage);
        currentPage = null;
        currentImage = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(pageInfos);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        PdfOut pdf = new PdfOut(out);
        int n = pageImages.size();
        // objects: 1 catalog, 2 page tree, then per page: page, contents, image
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + i * 3).append(" 0 R ");
        pdf.header();
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>", null);
        pdf.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            Bitmap image = pageImages.get(i);
            int w = image.getWidth(), h = image.getHeight();
            int page = 3 + i * 3;
            pdf.object(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            pdf.object(page + 1, "<< /Length " + draw.length + " >>", draw);
            byte[] rgb = deflate(rgb(image));
            pdf.object(page + 2, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.length + " >>", rgb);
        }
        pdf.trailer(2 + 3 * n);
        out.flush();
    }

    private static byte[] rgb(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return rgb;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /** Writes objects while keeping their byte offsets for the cross-reference table. */
    private static class PdfOut {
        private final OutputStream out;
        private final List<Long> offsets = new ArrayList<>();
        private long position;

        PdfOut(OutputStream out) {
            this.out = out;
        }

        private void write(byte[] bytes) throws IOException {
            out.write(bytes);
            position += bytes.length;
        }

        private void write(String text) throws IOException {
            write(text.getBytes(StandardCharsets.US_ASCII));
        }

        void header() throws IOException {
            write("%PDF-1.4\n");
        }

        void object(int number, String dictionary, byte[] stream) throws IOException {
            while (offsets.size() < number) offsets.add(0L);
            offsets.set(number - 1, position);
            write(number + " 0 obj\n" + dictionary + "\n");
            if (stream != null) {
                write("stream\n");
                write(stream);
                write("\nendstream\n");
            }
            write("endobj\n");
        }

        void trailer(int count) throws IOException {
            long xref = position;
            StringBuilder table = new StringBuilder("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < count; i++) table.append(String.format("%010d 00000 n \n", offsets.get(i)));
            write(table.toString());
            write("trailer\n<< /Size " + (count + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        }
    }
}
