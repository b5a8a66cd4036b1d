/*
 * Writes a 60 s record to a PDF with ECGPdfCreator, under native graphics and with
 * PdfDocumentStandIn as the PDF shadow. It then checks the file only as text: a %PDF header, and
 * the number of page objects.
 */
package com.torvovik.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hosts.torvovik.PdfDocumentStandIn;
import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfDocumentStandIn.class)
public class ECGPdfCreatorTest {

    @Test
    public void writesTheRecordAsStripsOverPages() throws Exception {
        WeCardioHost source = new WeCardioHost("WeCardio STD", "C0:00:00:00:00:31", new byte[]{1});
        // 60 s at 200 Hz: 2 bytes a point, low byte first
        byte[] record = new byte[200 * 60 * 2];
        for (int i = 0; i < record.length; i += 2) {
            int v = source.nextSample(200, 70, 840, 4096);
            record[i] = (byte) v;
            record[i + 1] = (byte) (v >> 8);
        }
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ecg.pdf");
        boolean ok = new ECGPdfCreator(RuntimeEnvironment.getApplication(), pdf.getPath())
                .setTitle("WeCardio")
                .setPatientInfo("Li Lei", 42, "M", null, null, "13800000000", "WeCardio STD", null, 1700000000000L)
                .setData(record, 200, 840, 1, false)
                .createPdf();

        assertTrue(ok);
        // ISO-8859-1 maps each byte to one char, so binary streams in the file cannot break the
        // text search.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // \b keeps /Pages, the page tree node, out of the count, so only page objects are counted.
        Matcher pages = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
        int count = 0;
        while (pages.find()) count++;
        // 60 s in 7 s strips: 4 under the patient block on page 1, the other 5 on page 2
        assertEquals(2, count);
    }
}
