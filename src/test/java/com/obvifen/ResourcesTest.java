package com.obvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the code puts on its resources: format arguments, parsed numbers, spans, arrays. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        // QuicklyTestFragment passes a long, MainActivity an Integer, ReportDetailActivity floats and a String.
        assertTrue(res.getString(R.string.measure_fast_time, 30L).contains("30"));
        assertTrue(res.getString(R.string.dialog_msg_vip_expiring, Integer.valueOf(5)).contains("5"));
        // "41.50" and "3.00%" show the conversions keep two decimals.
        assertTrue(res.getString(R.string.sdnn, 41.5f).contains("41.50"));
        assertTrue(res.getString(R.string.pnn50, 3f).contains("3.00%"));
        assertTrue(res.getString(R.string.report_id, "1234").contains("1234"));
        // This string is filled through String.format by its caller rather than getString's
        // arguments.
        assertTrue(String.format(res.getString(R.string.dialog_update_hex_content), "1.2.3").contains("1.2.3"));
    }

    @Test
    public void parsedAndSpannedStringsHoldWhatTheCodeExpects() {
        // UserMessageActivity parses the default height and weight; ReportDetailActivity colours chars 13-15.
        for (int id : new int[] {R.string.female_height, R.string.male_height, R.string.female_weight, R.string.male_weight}) {
            // A value that is not a plain integer throws NumberFormatException and fails the test.
            Integer.parseInt(res.getString(id));
        }
        // A span over chars 13-15 needs at least 15 chars, since the span's end is exclusive.
        assertTrue(res.getString(R.string.score_des).length() >= 15);
    }

    @Test
    public void everyEventTypeHasAUniqueNameAndAGlossaryEntry() throws Exception {
        String[] names = res.getStringArray(R.array.heart_abnormal);
        assertTrue(names.length >= 34);
        String[] urls = res.getStringArray(R.array.abnormal_glossary_url);
        assertEquals(names.length, urls.length);
        // each entry is the app's page of that event, headed by its name
        for (int i = 0; i < names.length; i++) {
            // The URL prefix is stripped to get the asset path, and the "\\A" delimiter reads the
            // whole file as one token.
            String page = new Scanner(res.getAssets().open(urls[i].replace("file:///android_asset/", "")), "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("<h1>" + names[i] + "</h1>"));
        }
        // AbnormalAdapter finds the glossary entry by the first equal name.
        assertEquals(names.length, new HashSet<>(Arrays.asList(names)).size());
        try (InputStream in = res.openRawResource(R.raw.event_alarm)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The alarm sound must begin with a RIFF header.
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
    }
}
