/*
 * Follows the home page from no bound patch to a connected one while a record left open by an
 * earlier session is completed. The record is set up first: it is created on the server, its 3000
 * bytes are saved locally, a local EcgRecord marks position 1000, and the first 1000 bytes are
 * already uploaded to OSS. Without a bound patch the page shows the bind prompt, whose button
 * starts BindDeviceActivity. Binding while the activity is stopped, then resuming it, must show
 * the patch name and a low-battery banner. The app must also upload the remaining bytes and close
 * the record on the server.
 */
package com.obvifen.ui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.utils.EcgFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import hosts.obvifen.FitPatchH1;

/** Job 1: the home page, from the bind prompt to a connected patch, its alarms and a leftover record. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    static final String MAC = "C4:7F:51:00:17:01";

    @Test
    public void bindPromptThenPatchBatteryAlarmAndLeftoverRecordClosed() throws Exception {
        MainRig rig = new MainRig();
        // a real-time record this phone left open: 3000 bytes recorded, the first 1000 uploaded
        JsonObject open = new JsonObject();
        // Type 1 with status 1 is an open real-time record, and the test later expects status 2
        // after closing.
        open.addProperty("type", 1);
        open.addProperty("status", 1);
        final int id = rig.session.post("/api/ecg/record", open, rig.session.token).get("id").getAsInt();
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // Each byte is i*31 cut to 8 bits: 0, 31, 62, and so on, with i=9 giving 279, which
            // wraps to 23. The final comparison uses this pattern.
            data[i] = (byte) (i * 31);
        }
        EcgFileUtils.saveEcgData(id, data);
        EcgRecord record = new EcgRecord();
        record.ecgId = String.valueOf(id);
        // Position 1000 matches the 1000 bytes uploaded below, so the app must continue from byte
        // 1000.
        record.position = 1000;
        EcgRecordOp.insertEcgRecord(record);
        final boolean[] seeded = new boolean[1];
        // Appends bytes 0 to 999 at offset 0, so OSS holds exactly what the local record says was
        // sent.
        new EcgDataUploader(rig.app).appendData(String.valueOf(id), Arrays.copyOf(data, 1000), 0, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            public void onSuccess(AppendObjectRequest r, AppendObjectResult o) {
                seeded[0] = true;
            }

            public void onFailure(AppendObjectRequest r, ClientException c, ServiceException s) {
            }
        });
        // The upload callback runs asynchronously, and the app must not start before the first
        // part is in place.
        MainRig.await(() -> seeded[0]);

        // no bound patch: the bind prompt
        MainActivity main = rig.launch();
        final HomeFragment home = (HomeFragment) ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(0);
        View page = home.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_disconnect).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.vp_home).getVisibility());
        page.findViewById(R.id.bt_connect).performClick();
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The home fragment must have found the open record before the patch is bound.
        MainRig.await(() -> home.unFinishEcgDataModel != null);

        // the patch is bound on that screen (as BindDeviceActivity leaves it), its battery low; back on home
        rig.controller.pause().stop();
        FitPatchH1 patch = rig.bind(MAC);
        // 15 percent is low enough for the page to show its battery warning.
        patch.setBattery(15);
        rig.controller.restart().resume();
        final TextView name = page.findViewById(R.id.tv_ble_name);
        final TextView banner = page.findViewById(R.id.tv_autoscroll);
        // The name and the banner update asynchronously after reconnecting, so both are polled
        // together.
        MainRig.await(() -> name.getText().toString().equals("H1A" + rig.session.accountId)
                && banner.getText().toString().contains(main.getString(R.string.power_low_please_charge)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_power).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.vp_home).getVisibility());

        // the leftover record: the rest of its data uploaded, then closed
        MainRig.await(() -> rig.session.servers.api.record(id).has("timeend")
                && !rig.session.servers.api.record(id).get("timeend").isJsonNull());
        // The record is read again once it has an end time that is not null.
        JsonObject closed = rig.session.servers.api.record(id);
        // Both status and closeType are expected to be 2 once the app closes the record.
        assertEquals(2, closed.get("status").getAsInt());
        assertEquals(2, closed.get("closeType").getAsInt());
        // 1000 seeded bytes plus the 2000 the app appended from position 1000 must equal all 3000
        // bytes, in order.
        assertArrayEquals(data, rig.session.servers.oss.object("lifeon", "data/" + id + ".dat"));
        // The local EcgRecord is deleted once the record is closed.
        assertTrue(EcgRecordOp.queryEcgRecord(id) == null);
        // Stops the patch object so it does not carry into a later test.
        patch.shutdown();
    }
}
