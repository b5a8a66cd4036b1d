/*
 * Runs the patch settings screen end to end against the servers started for the tests. A
 * FitPatchH1 patch reports firmware 1.0.0 while the API publishes 1.0.1, the app connects to it by
 * address, and the update check sets the application's update flag. The settings screen is reached
 * through the intent the About screen starts, and its labels are checked. The update dialog's
 * confirm then carries the image to the patch, and the power-off dialog ends the link and returns
 * to MainActivity. The steps must run in this order, because each waits on state the one before it
 * left.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;

import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import hosts.obvifen.FitPatchH1;

/** Patch settings, opened from About while the patch is connected: its info, a firmware update, power off. */
@RunWith(RobolectricTestRunner.class)
public class FitpatchSettingActivityTest {

    /**
     * Hardware address shared by the patch object, the saved preference and the DAO lookups, so
     * all three refer to the same device.
     */
    static final String MAC = "C8:FD:19:4A:20:04";

    @Test
    public void showsThePatchUpdatesItsFirmwareAndPowersItOff() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        // Firmware body of 240 bytes with a repeating pattern, so the length check further down
        // can tell it apart from a truncated transfer.
        byte[] code = new byte[240];
        for (int i = 0; i < code.length; i++) {
            // Each byte is i*13+5 cut to 8 bits: i=0 gives 5, i=1 gives 18, and i=20 gives 265,
            // which wraps to 9.
            code[i] = (byte) (i * 13 + 5);
        }
        session.servers.api.publishFirmware("1.0.1", FitPatchH1.firmwareHex(0x0101, code));
        // The app writes into an ObviFen folder on external storage, so the folder has to exist
        // before the download starts.
        new File(Environment.getExternalStorageDirectory(), "ObviFen").mkdirs();
        // With the Bluetooth adapter left disabled in Robolectric, connectByAddress would have no
        // adapter to use.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FitPatchH1 patch = new FitPatchH1(MAC, "H1A20250004");
        patch.setFirmware("1.0.0");
        // The saved address is the one the app reconnects to, and it must match the patch's
        // address.
        PrefsHelper.setBleAddress(RuntimeEnvironment.getApplication(), MAC);
        BleManager2.getInstance().connectByAddress(MAC);
        // The DAO row appears only once the connection has finished, and the settings screen reads
        // the serial and version from that row.
        ServerSession.await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);
        // the home page asks the API for the patch firmware on resume
        FirmwareUpdateUtil.getInstance().checkUpdate();
        // checkUpdate answers asynchronously, so the flag is polled. The "NEW" label checked below
        // depends on it.
        ServerSession.await(() -> LienBaseApplication.getInstance().isNeedUpdateFirmWave());

        AboutOurActivity about = Robolectric.buildActivity(AboutOurActivity.class).setup().get();
        about.findViewById(R.id.company_intro_layout).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and replayed into buildActivity.
        Intent open = shadowOf(about).getNextStartedActivity();
        FitpatchSettingActivity settings = Robolectric.buildActivity(FitpatchSettingActivity.class, open).setup().get();
        assertEquals(FitPatchH1.NAME, AboutOurActivityTest.text(settings, R.id.tv_add_name));
        assertEquals("H1A20250004", AboutOurActivityTest.text(settings, R.id.serialnumber));
        assertEquals(FitPatchH1.NAME, AboutOurActivityTest.text(settings, R.id.hardware_number));
        assertEquals(settings.getString(R.string.strong), AboutOurActivityTest.text(settings, R.id.highpassfiltervalue));
        // The version label reads "NEW" only because the update flag was set earlier.
        assertEquals("NEW", AboutOurActivityTest.text(settings, R.id.version_name));

        // firmware: the update dialog downloads the image and the patch takes it
        settings.findViewById(R.id.check_version_layout).performClick();
        // The latest dialog is the update prompt that the click just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // The stored version changes only after the patch accepts the image, so this wait covers
        // both the download and the transfer.
        ServerSession.await(() -> "1.0.1".equals(FitpatchDaoOpe.queryByMac(MAC).getFirmwareVersion()));
        // The patch must hold the 240 code bytes plus 12 more, for 252 bytes in total.
        assertEquals(12 + code.length, patch.firmwareImage().length);

        // power off: confirmed, the patch answers, the link is dropped and the main screen comes back
        ServerSession.await(() -> BleManager2.getInstance().isConnected());
        settings.findViewById(R.id.power_off_device_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        // The screen finishes only after the patch answers the power-off command.
        ServerSession.await(settings::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(BleManager2.getInstance().isConnected());
        assertFalse(patch.isMeasuring());
        // The toast may come after the screen finishes, so it is polled rather than read once.
        ServerSession.await(() -> settings.getString(R.string.shutdown_device_success).equals(ShadowToast.getTextOfLatestToast()));
        // Stops the patch object so it does not carry into the next test.
        patch.shutdown();
    }
}
