/*
 * Checks the alarm settings screen with the VIP flag on, where the list has 23 rows, and off,
 * where it has 7. The test toggles switches, edits the maximum and minimum heart-rate limits
 * through an editor screen, leaves with the back button, and reads the saved settings JSON from
 * the fake API. pick drives the editor started for result and delivers its result back to the
 * alarm screen by hand. layout forces measure and layout so that the list's row views exist before
 * getChildAt is used.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ScrollerNumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Alarm settings: the VIP list, both heart-rate limits edited, saved on leaving; the short list otherwise. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

    @Test
    public void togglesAlarmsEditsLimitsAndSavesThemOnLeaving() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        Context app = RuntimeEnvironment.getApplication();
        // The VIP flag decides which list the screen builds, 23 rows with it and 7 without.
        PrefsHelper.setVip(app, true);

        AlarmSettingActivity alarms = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        ListView list = alarms.findViewById(R.id.alarm_list);
        // The adapter is set after the settings load, so the count is read only once it exists.
        ServerSession.await(() -> list.getAdapter() != null);
        assertEquals(23, list.getAdapter().getCount());

        // rapid and slow heart rate on, with new limits
        layout(list).getChildAt(2).findViewById(R.id.alarm_switch_btn).performClick();
        layout(list).getChildAt(3).findViewById(R.id.alarm_switch_btn).performClick();
        layout(list).getChildAt(7).findViewById(R.id.alarm_switch_btn).performClick();
        // Rows 2 and 3 are the limit rows; 120 becomes the maximum and 50 the minimum in the saved
        // JSON.
        pick(alarms, list, 2, "120");
        pick(alarms, list, 3, "50");
        assertEquals("120", ((TextView) layout(list).getChildAt(2).findViewById(R.id.tv_heart_rate)).getText().toString());

        // Leaving the screen is what saves, so the test waits for it to finish before reading the
        // server.
        alarms.findViewById(R.id.iv_left).performClick();
        ServerSession.await(alarms::isFinishing);
        JsonObject saved = FreshApp.get(session, "/api/account/" + session.accountId + "/ecg/alarmSetting/getJson").getAsJsonObject();
        assertEquals(120, saved.get("heartRateLimitMax").getAsInt());
        assertEquals(50, saved.get("heartRateLimitMin").getAsInt());
        assertTrue(saved.get("tac").getAsBoolean() && saved.get("brd").getAsBoolean() && saved.get("vrt").getAsBoolean());
        assertTrue(!saved.get("vta").getAsBoolean() && saved.get("asys").getAsBoolean());

        // without VIP: the seven basic alarms, as saved
        PrefsHelper.setVip(app, false);
        AlarmSettingActivity basic = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        ListView basicList = basic.findViewById(R.id.alarm_list);
        ServerSession.await(() -> basicList.getAdapter() != null);
        assertEquals(7, basicList.getAdapter().getCount());
        // Row 1 of the basic list shows 50, the minimum saved in the VIP pass, so the basic list
        // is loaded from the saved settings.
        assertEquals("50", ((TextView) layout(basicList).getChildAt(1).findViewById(R.id.tv_heart_rate)).getText().toString());
        // the sinus arrhythmia row's sound on, saved under its own flag
        layout(basicList).getChildAt(2).findViewById(R.id.iv_sound_state).performClick();
        basic.findViewById(R.id.iv_left).performClick();
        ServerSession.await(basic::isFinishing);
        saved = FreshApp.get(session, "/api/account/" + session.accountId + "/ecg/alarmSetting/getJson").getAsJsonObject();
        // String.valueOf gives the JSON text of the element, and "null" when the key is absent, so
        // a missing flag fails the assertion instead of throwing.
        assertEquals("true", String.valueOf(saved.get("iregVoice")));
    }

    /** Taps a limit row, turns the picker to the value and saves it back into the alarm screen. */
    static void pick(AlarmSettingActivity alarms, ListView list, int row, String value) {
        // Position and id are both the row index; the click makes the alarm screen start the limit
        // editor for result.
        list.performItemClick(layout(list).getChildAt(row), row, row);
        ShadowActivity.IntentForResult open = shadowOf(alarms).getNextStartedActivityForResult();
        // The editor is built from the captured intent so it receives the same extras the alarm
        // screen sent.
        HeartRateLimitMaxActivity editor = Robolectric.buildActivity(HeartRateLimitMaxActivity.class, open.intent).setup().get();
        ScrollerNumberPicker picker = editor.findViewById(R.id.np_heart_rate);
        // Every entry is scanned and the last match wins; a value that is absent leaves the picker
        // at its default.
        for (int i = 0; i < picker.getListSize(); i++) {
            if (picker.getTextAt(i).equals(value)) {
                picker.setDefault(i);
            }
        }
        editor.findViewById(R.id.tv_right).performClick();
        assertTrue(editor.isFinishing());
        // Hands the editor's result code and intent to the alarm screen, as the system would on
        // return.
        shadowOf(alarms).receiveResult(open.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    static ListView layout(ListView list) {
        // A 4000-pixel height lets the rows the test touches be laid out; getChildAt only returns
        // rows that have views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }
}
