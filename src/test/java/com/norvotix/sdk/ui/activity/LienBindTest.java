/*
 * Drives the SDK's bind screen under Robolectric against FitPatchH1 patches and ObviFenServers,
 * checking bind, hand-back, unbind, cancel and a refused bind. open() has JumpToActivityUtils
 * launch the bind activity with "1:0" as its activity extra, waits for that call's callback, then
 * builds the started intent into a resumed activity. tapRow() clicks the list's first row and
 * returns the label the row offered. Each test advertises its patches before opening, so the
 * screen's scan lists them. Results are read from PrefsHelper, FitpatchDaoOpe, the BleManager2
 * connection and the Flutter channel.
 */
package com.norvotix.sdk.ui.activity;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.norvotix.sdk.utils.LienUserInformationUtils;
import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.utils.PrefsHelper;
import com.soltenor.daishu.BlePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import hosts.obvifen.FitPatchH1;
import hosts.obvifen.ObviFenServers;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

/** Job 3: the SDK's bind screen finds the patch, binds it and hands "1:0" back to the host; unbind and cancelBindDevice forget it. */
@RunWith(RobolectricTestRunner.class)
public class LienBindTest {

    /**
     * Address of the patch in the main test; the saved address and the database row are both
     * checked against it.
     */
    static final String MAC = "C4:7F:51:00:20:01";
    final Application app = RuntimeEnvironment.getApplication();
    FitPatchH1 patch;
    ActivityController<NorvoTixLienBindBleDeviceActivity> screen;

    @Before
    public void setUp() throws Exception {
        // A static flag, so it is reset before each test; otherwise a value left by an earlier
        // test in the same process would carry over.
        LienUserInformationUtils.mIsRuning = false;
        ObviFenServers.start();
        // The screen scans through the default adapter, so it must be on, and the Bluetooth and
        // location permissions are granted up front.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // the scan's 3 s run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Null when a test has already destroyed its screen and cleared the field, so the screen
        // is never destroyed twice.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (patch != null) {
            patch.shutdown();
        }
    }

    /**
     * The phone number gets a fresh tail from nanoTime modulo 100000000, e.g. a time ending in
     * 012345678 gives "13512345678". The one-element array lets the anonymous callback hand its
     * result to the waiting code. The launch must report "ok" and start an intent carrying "1:0"
     * before the activity is built from that intent.
     */
    ActivityController<NorvoTixLienBindBleDeviceActivity> open() throws Exception {
        final String[] done = new String[1];
        JumpToActivityUtils.goLienActivity(app, "135" + (System.nanoTime() % 100000000L), "", "27",
                JumpToActivityUtils.ACTIVITY_TYPE.LIEN_BIND_DEVICE_ACTIVITY, "1:0", new NorvoTixRequestCallback<String>() {
                    public void onSuccess(String s) {
                        done[0] = "ok";
                    }

                    public void onFailure(String message, NorvoTixRequestStatus status) {
                        done[0] = message;
                    }
                });
        await(() -> done[0] != null);
        assertEquals("ok", done[0]);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("1:0", opened.getStringExtra("activity"));
        // setup() takes the activity through create, start and resume, which is where its scan
        // begins.
        return Robolectric.buildActivity(NorvoTixLienBindBleDeviceActivity.class, opened).setup();
    }

    /** Taps the first row and tells what it offered. */
    static String tapRow(ListView list) {
        // A Robolectric ListView has no child views until its items are populated, and
        // getChildAt(0) would be null without this.
        shadowOf(list).populateItems();
        String offered = ((TextView) list.getChildAt(0).findViewById(R.id.device_bind_state_msg)).getText().toString();
        // Fires the list's item-click listener for row 0, the same path a user tap takes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return offered;
    }

    @Test
    public void scanBindHandBackUnbindAndCancel() throws Exception {
        // The serial given here is what the database row must show once the details have reached
        // the server.
        patch = new FitPatchH1(MAC, "H1B20250020");
        // A Flutter engine with BlePlugin attached gives the screen a channel for its hand-back;
        // the DartExecutor is kept so the messages sent on it can be read afterwards.
        FlutterEngine engine = new FlutterEngine(app);
        BlePlugin.getInstance(app).onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
        DartExecutor dart = engine.getDartExecutor();
        patch.advertise(-60);

        // the scan lists the patch; tapping it binds it, and once its details are on the server the screen hands back
        screen = open();
        final NorvoTixLienBindBleDeviceActivity bind = screen.get();
        ListView list = bind.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(bind.getString(R.string.norvotix_bind_device), tapRow(list));
        // The screen finishes only after the bind succeeds. It is then destroyed here and the
        // field cleared, so the next open() starts a new screen.
        await(() -> bind.isFinishing());
        screen.pause().stop().destroy();
        screen = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MAC, PrefsHelper.getBleAddress(app));
        assertEquals(FitPatchH1.NAME, PrefsHelper.getBleName(app));
        await(() -> "H1B20250020".equals(FitpatchDaoOpe.queryByMac(MAC).serialNumber));
        // The last message on the plugin channel is the hand-back. Its "params" is itself a JSON
        // string, whose callType and basicId must be "1" and "0", the two halves of the "1:0"
        // passed to open().
        List<MethodCall> sent = dart.getSent("bluetooth_plugin_channel");
        JSONObject back = JSON.parseObject((String) sent.get(sent.size() - 1).arguments);
        assertEquals("ON_LIEN_CALLBACK", back.getString("type"));
        JSONObject handed = JSON.parseObject(back.getString("params"));
        assertEquals("1", handed.getString("callType"));
        assertEquals("0", handed.getString("basicId"));

        // the bound patch's row offers unbinding, which forgets it
        screen = open();
        final NorvoTixLienBindBleDeviceActivity again = screen.get();
        list = again.findViewById(R.id.device_list);
        // The row now offers unbinding, and the tap clears the saved address and the database row
        // at once; nothing is awaited before these checks.
        assertEquals(again.getString(R.string.norvotix_unbind_device), tapRow(list));
        assertEquals("", PrefsHelper.getBleAddress(app));
        assertNull(FitpatchDaoOpe.queryByMac(MAC));

        // bound again, then the host cancels the binding
        tapRow(list);
        // Waits for both the connection and the database row, so the cancel acts on a fully bound
        // patch. The checks after it run with no wait.
        await(() -> BleManager2.getInstance().isConnected() && FitpatchDaoOpe.queryByMac(MAC) != null);
        JumpToActivityUtils.cancelBindDevice();
        assertFalse(BleManager2.getInstance().isConnected());
        assertEquals("", PrefsHelper.getBleAddress(app));
        assertEquals("", PrefsHelper.getBleName(app));
    }

    @Test
    public void ofTwoSameNamedPatchesOnlyTheBoundOneOffersUnbinding() throws Exception {
        // Two patches that share FitPatchH1.NAME. Only the first one's address is saved, with the
        // name, before the screen opens, so the two can be told apart by address alone.
        patch = new FitPatchH1("C4:7F:51:00:20:04", "H1B20250022");
        FitPatchH1 other = new FitPatchH1("C4:7F:51:00:20:05", "H1B20250023");
        patch.advertise(-60);
        other.advertise(-62);
        PrefsHelper.setBleName(app, FitPatchH1.NAME);
        PrefsHelper.setBleAddress(app, "C4:7F:51:00:20:04");
        screen = open();
        NorvoTixLienBindBleDeviceActivity bind = screen.get();
        ListView list = bind.findViewById(R.id.device_list);
        shadowOf(list).populateItems();

        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // The list's order need not follow the advertising order, so each entry's bound state
            // is worked out from its own address.
            boolean bound = "C4:7F:51:00:20:04".equals(bind.list_device.get(i).deviceAddress);
            assertEquals(bind.getString(bound ? R.string.norvotix_unbind_device : R.string.norvotix_bind_device),
                    ((TextView) list.getChildAt(i).findViewById(R.id.device_bind_state_msg)).getText().toString());
        }
        // tearDown shuts down only the patch field, so this second patch is shut down here.
        other.shutdown();
    }

    @Test
    public void aBindTheServerDoesNotTakeIsUndone() throws Exception {
        // The token is changed only after open() has succeeded, so the screen opens normally and
        // only the later upload of the patch's details meets the refused login.
        patch = new FitPatchH1("C4:7F:51:00:20:03", "H1B20250021");
        patch.advertise(-60);
        screen = open();
        NorvoTixLienBindBleDeviceActivity bind = screen.get();
        // the login has run out meanwhile: the server refuses the patch's details
        PrefsHelper.setToken(app, "run-out");

        tapRow((ListView) bind.findViewById(R.id.device_list));

        // Waits for the upload-failure toast. After it, the bind must be rolled back: the address
        // is cleared, the link is down and the screen is still open.
        await(() -> "绑定设备上传服务器失败，请重新绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefsHelper.getBleAddress(app));
        assertFalse(BleManager2.getInstance().isConnected());
        assertFalse(bind.isFinishing());
    }
}
