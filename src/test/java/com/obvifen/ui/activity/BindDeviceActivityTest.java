/*
 * Walks the bind screen from a state with Bluetooth and GPS both off. The test answers each system
 * request in turn, feeds the permission callback by hand, and waits for the scan to list the
 * advertising patch. Tapping the row then binds and unbinds it alternately: binding is seen in the
 * stored serial, the live link and the saved address, and unbinding in their removal. The last
 * part rebinds just after a poll broadcast, with the manager's retry counter forced to 3, and
 * expects the patch to have counted exactly two connections. serial reads the stored serial or
 * null, and row lays out the list and returns the first row's bind label.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import hosts.obvifen.FitPatchH1;

/** Binding the patch: Bluetooth and GPS are asked for, the scan lists the patch, bind saves it, unbind forgets it. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceActivityTest {

    static final String MAC = "C8:FD:19:4A:20:18";

    @Test
    public void turnsOnBluetoothAndGpsThenBindsAndUnbindsThePatch() throws Exception {
        FreshApp.start();
        new ServerSession();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both services start off so that both prompts appear, Bluetooth first and then GPS.
        shadowOf(adapter).setEnabled(false);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FitPatchH1 patch = new FitPatchH1(MAC, "H1A20250018");
        patch.advertise(-60);

        ActivityController<BindDeviceActivity> controller = Robolectric.buildActivity(BindDeviceActivity.class).setup();
        BindDeviceActivity screen = controller.get();
        ShadowActivity shadow = shadowOf(screen);

        // Bluetooth is off: the system is asked to turn it on
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the result is delivered, so the screen sees Bluetooth on
        // and moves to the GPS check.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);

        // GPS is off: a dialog offers the location settings
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);

        // the scan permissions are granted, then the scan lists the patch
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        int[] granted = new int[asked.length];
        screen.onRequestPermissionsResult(1, asked, granted);
        final ListView list = screen.findViewById(R.id.device_list);
        ServerSession.await(() -> list.getChildCount() > 0);
        assertEquals(FitPatchH1.NAME, ((TextView) list.getChildAt(0).findViewById(R.id.device_name_msg)).getText().toString());
        assertEquals(screen.getString(R.string.bind_device), row(list).getText().toString());

        // bind: connected and saved, with what the patch tells of itself
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The serial is only stored once the patch has reported its details, so its presence marks
        // a finished bind.
        ServerSession.await(() -> "H1A20250018".equals(serial()));
        assertTrue(BleManager2.getInstance().isConnected());
        assertEquals(MAC, PrefsHelper.getBleAddress(screen));
        ServerSession.await(() -> screen.getString(R.string.unbind_device).equals(row(list).getText().toString()));

        // unbind: forgotten and disconnected
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The database entry and the address are checked straight after the click, while the
        // disconnect is awaited because it ends asynchronously.
        assertNull(FitpatchDaoOpe.queryByMac(MAC));
        assertEquals("", PrefsHelper.getBleAddress(screen));
        ServerSession.await(() -> !patch.isConnected());
        assertEquals(screen.getString(R.string.bind_device), row(list).getText().toString());

        // bound again just after a battery poll, three polls having missed with no link: the next poll
        // does not reconnect the new link during its setup (a second setup), which saves the serial again
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        ServerSession.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > sent);
        Field missed = BleManager2.class.getDeclaredField("retryCount");
        missed.setAccessible(true);
        // Sets the private retry counter by reflection to mimic three missed polls without a link.
        missed.setInt(BleManager2.getInstance(), 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ServerSession.await(() -> "H1A20250018".equals(serial()));
        // The pause gives the next poll time to run while the new link is set up; two connections
        // are the first bind plus the rebind, with no extra reconnect.
        Thread.sleep(1200);
        assertEquals(2, patch.connections());
        // The screen is torn down through its lifecycle before the simulated patch is stopped.
        controller.pause().stop().destroy();
        patch.shutdown();
    }

    static String serial() {
        DBFitPatch saved = FitpatchDaoOpe.queryByMac(MAC);
        return saved == null ? null : saved.serialNumber;
    }

    static TextView row(ListView list) {
        list.measure(0, 0);
        // The list is laid out first, because row 0 has no view until then; the call still assumes
        // at least one row.
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(R.id.device_bind_state_msg);
    }
}
