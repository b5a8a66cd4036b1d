/*
 * Builds the Holter, blood-oxygen, blood-sugar and body-fat PDFs into the cache directory, under
 * native graphics with PdfDocumentStandIn. Each report is checked only by its page count, which
 * pages() reads from the raw file. The inputs are sized so that every report needs more than one
 * page: 90 s of Holter data, or a 30-entry history.
 */
package com.torvovik.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hosts.torvovik.PdfDocumentStandIn;

/** The Holter, blood-oxygen, blood-sugar and body-fat reports, written from data handed to them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfDocumentStandIn.class)
public class MeasureReportPdfTest {

    /**
     * The measurement time in ms; history entries step back one day (86400000 ms) at a time from
     * it.
     */
    private static final long T0 = 1700000000000L;
    private final Context context = RuntimeEnvironment.getApplication();

    private File file(String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * Reads the file as ISO-8859-1, one char per byte, and counts page objects; \b keeps /Pages
     * out. The %PDF check fails a broken file here instead of letting it count as zero pages.
     */
    private static int pages(File pdf) throws Exception {
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        Matcher m = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
        int count = 0;
        while (m.find()) count++;
        return count;
    }

    @Test
    public void holterRecordRunsOnUntilEveryStripIsDrawn() throws Exception {
        // 90 s of one channel at 200 Hz, 2 bytes a point, low byte first
        byte[] record = new byte[200 * 90 * 2];
        for (int i = 0; i < record.length / 2; i++) {
            // A 1.2 Hz sine of amplitude 300 around 2048, so every value lies in 1748..2348 and
            // fits the two stored bytes.
            int v = 2048 + (int) (300 * Math.sin(2 * Math.PI * 1.2 * i / 200.0));
            record[2 * i] = (byte) v;
            record[2 * i + 1] = (byte) (v >> 8);
        }
        File pdf = file("holter.pdf");
        // The last two patient arguments are 90000 ms apart, the length of the record.
        boolean ok = new HolterPdfCreator(context, pdf.getPath())
                .setTitle("Holter")
                .setPatientInfo("Li Lei", 42, "M", null, null, null, "WeCardio UN", null, T0, T0 + 90000)
                .setData(record, 200, 800, 1)
                .createPdf();
        assertTrue(ok);
        // 7 s strips: 13 of them, more than the first two pages hold
        assertEquals(3, pages(pdf));
    }

    @Test
    public void measureReportsPutLongHistoriesOnAFollowingPage() throws Exception {
        List<BloodOxygenPdfData> oxygen = new ArrayList<>();
        List<BloodSugarPdfData> sugar = new ArrayList<>();
        List<BodyFatScalePdfData> weight = new ArrayList<>();
        // Entry i is i days older than T0, so entry 0 is the newest; the i % n terms vary each
        // value between neighbouring days.
        for (int i = 0; i < 30; i++) {
            long t = T0 - i * 86400000L;
            oxygen.add(new BloodOxygenPdfData(t, 70 + i % 10, 95 + i % 4));
            sugar.add(new BloodSugarPdfData(t, 5f + i % 3, "", 3.9f, 6.1f));
            weight.add(new BodyFatScalePdfData(175f, 70f + i % 5, t));
        }

        // The newest entry is passed as the current reading, and the whole list, itself included,
        // as the history.
        File o = file("oxygen.pdf");
        assertTrue(new BloodOxygenPdfCreator(context, o.getPath())
                .setPatientInfo("Li Lei", 42, "M", null, null, null, "MEDXING-SpO2", null, T0)
                .setCurrentData(oxygen.get(0)).setHistoryData(oxygen).createPdf());
        File s = file("sugar.pdf");
        assertTrue(new BloodSugarPdfCreator(context, s.getPath(), 1)
                .setPatientInfo("Li Lei", 42, "M", null, null, null, "BeneCheck", null, T0)
                .setCurrentData(sugar.get(0)).setHistoryData(sugar).createPdf());
        File w = file("weight.pdf");
        assertTrue(new BodyFatScalePdfCreator(context, w.getPath())
                .setPatientInfo("Li Lei", 42, "M", null, null, null, "MEDXING-BMI", null, T0)
                .setCurrentData(weight.get(0)).setHistoryData(weight).createPdf());

        // Each 30-entry history spills onto a second page and no further.
        assertEquals(2, pages(o));
        assertEquals(2, pages(s));
        assertEquals(2, pages(w));
    }
}
