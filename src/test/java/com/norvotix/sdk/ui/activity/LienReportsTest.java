/*
 * Drives the SDK's report list and detail screens against the servers: the account is entered
 * through JumpToActivityUtils, two closed records with uploaded data are made through
 * ServerSession and EcgDataUploader, and each screen is built from the intent the previous step
 * started. The first test checks the newest-first order, the tap into a detail with its values and
 * cached data, and direct entry into a detail. The second checks that a record dropped by a
 * DelReportEvent returns when the list reloads.
 */
package com.norvotix.sdk.ui.activity;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.google.gson.JsonObject;
import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.norvotix.sdk.utils.LienUserInformationUtils;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.event.DelReportEvent;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 4: the SDK's report list shows the account's closed records; a tap opens the detail with its wave. */
@RunWith(RobolectricTestRunner.class)
public class LienReportsTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<NorvoTixLienReportsListActivity> listScreen;
    ActivityController<NorvoTixLienReportDetailActivity> detailScreen;

    @Before
    public void newProcess() {
        // Clearing the static flag before each test makes every entry call start from the same
        // state, whatever an earlier test left.
        LienUserInformationUtils.mIsRuning = false;
    }

    @After
    public void closeScreens() {
        // The detail is closed before the list it was opened from; either is null when a test
        // stopped before building it.
        if (detailScreen != null) {
            detailScreen.pause().stop().destroy();
        }
        if (listScreen != null) {
            listScreen.pause().stop().destroy();
        }
    }

    /** A closed real-time record of the signed-in account, with two minutes of data on OSS. */
    int record(ServerSession api, String begin, String end) throws Exception {
        JsonObject open = new JsonObject();
        open.addProperty("type", 1);
        open.addProperty("timebegin", begin);
        // The server's answer to the open supplies the id used for the upload and the close.
        int id = api.post("/api/ecg/record", open, PrefsHelper.getToken(app)).get("id").getAsInt();
        // 125 samples a second for 120 s, two bytes each: 30000 bytes.
        byte[] data = new byte[125 * 120 * 2];
        for (int i = 0; i < data.length; i += 2) {
            // i counts bytes, so for sample j = i/2 this is sin(2πj/125), one cycle a second; &
            // 0xfff keeps 12 bits, so -1 becomes 0xfff, and 400 (0x190) is stored high byte first
            // as 0x01, 0x90.
            int v = (int) (400 * Math.sin(i * Math.PI / 125)) & 0xfff;
            data[i] = (byte) (v >> 8);
            data[i + 1] = (byte) v;
        }
        final boolean[] stored = new boolean[1];
        new EcgDataUploader(app).appendData(String.valueOf(id), data, 0, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            public void onSuccess(AppendObjectRequest r, AppendObjectResult o) {
                stored[0] = true;
            }

            public void onFailure(AppendObjectRequest r, ClientException c, ServiceException s) {
            }
        });
        // A one-element array lets the callback set the flag that await polls.
        await(() -> stored[0]);
        JsonObject close = new JsonObject();
        close.addProperty("timeend", end);
        // The 72 is what the detail screen is expected to show when the server holds no statistic
        // for the record.
        close.addProperty("status", 2);
        close.addProperty("avgheartrate", 72);
        api.post("/api/ecg/" + id + "/close", close, PrefsHelper.getToken(app));
        return id;
    }

    static NorvoTixRequestCallback<String> callback(final String[] told) {
        return new NorvoTixRequestCallback<String>() {
            public void onSuccess(String s) {
                // Either outcome makes told[0] non-null, which callers await: "ok" on success, the
                // message on failure.
                told[0] = "ok";
            }

            public void onFailure(String message, NorvoTixRequestStatus status) {
                told[0] = message;
            }
        };
    }

    @Test
    public void theListShowsTheReportsAndATapOpensTheDetailWithItsWave() throws Exception {
        ServerSession api = new ServerSession();
        final String[] entered = new String[1];
        JumpToActivityUtils.goLienActivity(app, api.phone, "pw-" + api.phone, "27",
                JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY, "", callback(entered));
        await(() -> entered[0] != null);
        int older = record(api, "2025-03-01 08:00:00", "2025-03-01 08:02:00");
        int newer = record(api, "2025-03-02 09:00:00", "2025-03-02 09:02:00");

        // The entry call left only a recorded intent, so the list activity is built here from it.
        listScreen = Robolectric.buildActivity(NorvoTixLienReportsListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final NorvoTixLienReportsListActivity list = listScreen.get();
        final RecyclerView rows = list.findViewById(R.id.rv_report);
        // Waits until both models are loaded and both rows exist, so the click below has a row to
        // hit.
        await(() -> list.reportModels.size() == 2 && rows.getChildCount() == 2);
        assertEquals(newer, list.reportModels.get(0).id.intValue());
        assertEquals(older, list.reportModels.get(1).id.intValue());

        // With the newest first, row 1 is the older record, and its click must start the detail
        // with that id as ecgId.
        rows.getChildAt(1).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(older, detail.getIntExtra("ecgId", 0));
        detailScreen = Robolectric.buildActivity(NorvoTixLienReportDetailActivity.class, detail).setup();
        final NorvoTixLienReportDetailActivity report = detailScreen.get();
        await(() -> LienBaseApplication.getInstance().getEcgSources() != null);
        // Runs what the data load posted to the main thread, so the text views hold their values
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report.getString(R.string.report_id, String.valueOf(older)),
                ((TextView) report.findViewById(R.id.tv_record_id)).getText().toString());
        // The record's begin and end are two minutes apart, so the total time ends in 02:00.
        assertTrue(((TextView) report.findViewById(R.id.tv_total_time)).getText().toString().endsWith("02:00"));
        // no statistic on the server: the heart rate is the record's own
        await(() -> "72".equals(((TextView) report.findViewById(R.id.tv_av_heart_rate)).getText().toString()));
        // the downloaded data is kept for the next opening
        assertTrue(EcgFileUtils.isEcgFileExist(older));

        // the host opens a report's detail directly
        entered[0] = null;
        JumpToActivityUtils.goLienReportDetailActivity(app, api.phone, "pw-" + api.phone, "27", newer, callback(entered));
        await(() -> entered[0] != null);
        Intent direct = shadowOf(app).getNextStartedActivity();
        assertEquals(NorvoTixLienReportDetailActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals(newer, direct.getIntExtra("ecgId", 0));
    }

    @Test
    public void aReportDroppedByTheOfflinePageComesBackOnTheNextLoad() throws Exception {
        ServerSession api = new ServerSession();
        final String[] entered = new String[1];
        JumpToActivityUtils.goLienActivity(app, api.phone, "pw-" + api.phone, "27",
                JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY, "", callback(entered));
        await(() -> entered[0] != null);
        int older = record(api, "2025-03-01 08:00:00", "2025-03-01 08:02:00");
        record(api, "2025-03-02 09:00:00", "2025-03-02 09:02:00");
        listScreen = Robolectric.buildActivity(NorvoTixLienReportsListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final NorvoTixLienReportsListActivity list = listScreen.get();
        await(() -> list.reportModels.size() == 2);

        // the offline page cleared the patch's copy of a record the server still holds
        EventBus.getDefault().post(new DelReportEvent(older));
        // The event must drop the record from the list at once, before any reload.
        assertEquals(1, list.reportModels.size());
        // Pausing and resuming the list makes it load again, and the record the server still holds
        // comes back second, being the older one.
        listScreen.pause().resume();
        await(() -> list.reportModels.size() == 2);
        assertEquals(older, list.reportModels.get(1).id.intValue());
    }
}
