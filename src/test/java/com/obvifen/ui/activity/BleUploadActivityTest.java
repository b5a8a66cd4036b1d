/*
 * Tests the offline upload screen against fake API and OSS servers. The first test creates an
 * offline record on the API, loads the simulated patch with offline data for it and connects.
 * After one confirmed offer it checks that the ECG and the events reach OSS under the record id,
 * that the record is closed, and that the patch is cleared with no second offer. The second test
 * swaps the OSS mock's dispatcher so every request drops its connection, then posts the finish
 * event twice and expects a failure toast each time. The helpers read private fields, count
 * BottomDialog offers and confirm the latest dialog.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.common.UploadState;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import hosts.obvifen.FitPatchH1;
import hosts.obvifen.ObviFenServers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The offline upload screen: finds the patch's offline record, uploads its ECG and events, closes it, clears the patch. */
@RunWith(RobolectricTestRunner.class)
public class BleUploadActivityTest {

    static final String MAC = "C8:FD:19:4A:20:05";

    @Test
    public void uploadsThePatchsOfflineRecordAndItsEventsThenClearsThePatch() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        new File(Environment.getExternalStorageDirectory(), "ObviFen/test").mkdirs();
        JsonObject offline = new JsonObject();
        offline.addProperty("type", 3);
        // Posting a record of type 3 returns its id, which keys the patch's offline data and the
        // OSS object names.
        int recordId = session.post("/api/ecg/record", offline, session.token).get("id").getAsInt();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FitPatchH1 patch = new FitPatchH1(MAC, "H1A20250005");
        patch.recordOffline(recordId, 12, 3, 9);
        // The bytes are copied out before the upload because the patch clears its data afterwards.
        byte[] ecg = patch.offlineEcg();
        byte[] events = patch.offlineEvents();
        PrefsHelper.setBleAddress(RuntimeEnvironment.getApplication(), MAC);
        BleManager2.getInstance().connectByAddress(MAC);
        // 20 bytes is the default BLE payload, so a larger value shows the MTU exchange has
        // finished before the screen opens.
        ServerSession.await(() -> FitpatchDaoOpe.queryByMac(MAC) != null && BleManager2.getInstance().getMtuPayload() > 20);

        BleUploadActivity upload = Robolectric.buildActivity(BleUploadActivity.class).setup().get();
        TextView status = upload.findViewById(R.id.tv_status);
        // check offline data: the patch is idle, so its data is offered; the ECG comes first
        upload.findViewById(R.id.tv_checked).performClick();
        confirmUpload();
        // The offer count is taken after the first confirm so the later equality shows that no
        // second offer appeared.
        long offers = uploadOffers();
        // The record gaining timeend marks the ECG upload as done; the object key is data/ plus
        // the record id plus .dat.
        ServerSession.await(() -> session.servers.api.record(recordId).has("timeend"));
        assertArrayEquals(ecg, session.servers.oss.object("lifeon", "data/" + recordId + ".dat"));
        // then the events come in without a second offer, after which the patch is cleared
        ServerSession.await(() -> patch.offlineEcg().length == 0);
        assertArrayEquals(events, session.servers.oss.object("lifeon", "data/" + recordId + "_event_in.dat"));
        assertEquals(3, session.servers.api.record(recordId).get("status").getAsInt());
        assertEquals(offers, uploadOffers());

        upload.findViewById(R.id.tv_checked_event).performClick();
        ServerSession.await(() -> status.getText().toString().equals("当前心贴没有事件更新"));
        // Guards that the snapshots were not empty, so the array comparisons above really compared
        // data.
        assertFalse(ecg.length == 0 || events.length == 0);
        BleManager2.getInstance().disconnectBle();
        patch.shutdown();
    }

    /** OSS drops the connection: the failed ECG upload is told, and the next finished transfer uploads again. */
    @Test
    public void aFailedEcgUploadIsToldAndTheNextOneStillRuns() throws Exception {
        FreshApp.start();
        ObviFenServers servers = new ServerSession().servers;
        new File(Environment.getExternalStorageDirectory(), "ObviFen/test").mkdirs();
        // Saves a small ECG file under id 77 and sets the same id as current, so the screen has a
        // file to upload.
        EcgFileUtils.saveEcgData(77, new byte[]{1, 2, 3, 4});
        UploadState.ECG_ID = 77L;
        BleUploadActivity upload = Robolectric.buildActivity(BleUploadActivity.class).setup().get();
        // The mock's private dispatcher is read by reflection so the original can be put back in
        // the finally block.
        Field field = MockWebServer.class.getDeclaredField("dispatcher");
        field.setAccessible(true);
        MockWebServer oss = (MockWebServer) field(servers, "ossServer");
        Dispatcher kept = (Dispatcher) field.get(oss);
        oss.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Dropping the connection after each request makes every OSS upload fail on the
                // client side.
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        try {
            for (int attempt = 1; attempt <= 2; attempt++) {
                EventBus.getDefault().post(new DeviceEventMessage(70));
                // A final copy for the lambda; the toast count must equal the attempt number, and
                // misUpload must be false so the next attempt can start.
                int failures = attempt;
                ServerSession.await(() -> ShadowToast.shownToastCount() == failures && !upload.misUpload);
                assertTrue(ShadowToast.showedToast("Ecg数据上传服务器失败------"));
            }
        } finally {
            oss.setDispatcher(kept);
        }
    }

    /**
     * getDeclaredField on the runtime class finds only fields declared there, not those of
     * superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** How many times the upload screen offered the patch's offline data. */
    public static long uploadOffers() {
        // Counts every BottomDialog shown so far, since the offer uses that dialog type.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BottomDialog).count();
    }

    public static void confirmUpload() throws Exception {
        // A one-element array lets the lambda keep the dialog it finds; the first matching dialog
        // is kept.
        Dialog[] shown = new Dialog[1];
        ServerSession.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.tv_dialog_confirm) != null) {
                shown[0] = latest;
            }
            return shown[0] != null;
        });
        shown[0].findViewById(R.id.tv_dialog_confirm).performClick();
    }
}
