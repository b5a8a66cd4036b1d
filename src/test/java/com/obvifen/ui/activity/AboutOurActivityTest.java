/*
 * Drives the about screen under Robolectric against in-process fake servers and a simulated patch.
 * It checks the version text, the app and firmware NEW badges, the update download and install
 * hand-off, and the call-permission flow. The first test opens the screen twice: the first visit
 * stores the API's version code in prefs, and the second visit uses it to show the badge and offer
 * the release. The second test removes the release file from the fake API host by reflection, so
 * the download fails, and checks that nothing is installed or kept. text reads a view's string on
 * any activity.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import hosts.obvifen.ApiHost;
import hosts.obvifen.FitPatchH1;

/** About: version, app update from the API, the patch firmware's NEW badge, calling the service line. */
@RunWith(RobolectricTestRunner.class)
public class AboutOurActivityTest {

    /**
     * Address of the simulated patch; it is also stored as the bound address, so the manager's
     * connect targets this patch.
     */
    static final String MAC = "C8:FD:19:4A:20:03";

    @Test
    public void showsVersionsOffersTheNewAppAndDialsService() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        // The payload is only marker text; the test compares it byte for byte with the file the
        // screen downloads.
        byte[] apk = "PK new release".getBytes();
        // Publishes version code "12" with name "2.8.0"; the code is what later shows up in prefs
        // and the name in the offer dialog.
        session.servers.api.publishApp("12", "2.8.0", "Faster upload", apk);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FitPatchH1 patch = new FitPatchH1(MAC, "H1A20250003");
        // Firmware 1.0.0 is set low so the screen has an older firmware to badge as NEW.
        patch.setFirmware("1.0.0");
        PrefsHelper.setBleAddress(RuntimeEnvironment.getApplication(), MAC);
        BleManager2.getInstance().connectByAddress(MAC);
        // The screen reads the patch from the local database, so the test waits until the connect
        // has stored it.
        ServerSession.await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);

        // first visit: this version; the API's newer app is noted; the patch's firmware is older than the API's
        AboutOurActivity first = Robolectric.buildActivity(AboutOurActivity.class).setup().get();
        assertTrue(text(first, R.id.lifeon_app_version).endsWith("V2.7.3"));
        // On this first visit prefs do not yet hold the API's code, so the label shows the current
        // version rather than the badge.
        assertEquals("V2.7.3", text(first, R.id.check_new));
        // Both conditions are awaited because the next visit relies on the version code this visit
        // saved.
        ServerSession.await(() -> "NEW".equals(text(first, R.id.firmware_version_msg)) && "12".equals(PrefsHelper.getVersion(first)));

        // next visit: the app's NEW badge; checking downloads the release and hands it to the installer
        AboutOurActivity about = Robolectric.buildActivity(AboutOurActivity.class).setup().get();
        assertEquals("NEW", text(about, R.id.check_new));
        about.findViewById(R.id.check_version_layout).performClick();
        // The check goes over the network, so the test waits for a showing dialog that has a
        // confirm button before using it.
        ServerSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.tv_dialog_message)).getText().toString().contains("2.8.0"));
        offer.findViewById(R.id.tv_dialog_confirm).performClick();
        ShadowActivity shadow = shadowOf(about);
        // The installer starts only after the download finishes, so the test peeks inside the wait
        // and only then takes the intent.
        ServerSession.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals(BaseActivity.REQUEST_CODE_INSTALL, install.requestCode);
        // Rebuilds the saved file's path from the last segment of the install URI under the app
        // folder on external storage.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "ObviFen"), install.intent.getData().getLastPathSegment());
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                got.write(b);
            }
            assertEquals(new String(apk), got.toString());
        }

        // calling the service line: allowed to call, the dialer opens with the number
        about.findViewById(R.id.customer_phone_layout).performClick();
        // Confirming the call dialog is what triggers the CALL_PHONE permission request checked
        // next.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver the permission callback, so it is invoked by hand; grant
        // result 0 equals PackageManager.PERMISSION_GRANTED.
        about.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + about.getString(R.string.company_number)), dial.getData());

        // BleManager2 is reached through getInstance, so the link is dropped and the patch stopped
        // before the next test.
        BleManager2.getInstance().disconnectBle();
        patch.shutdown();
    }

    @Test
    public void aReleaseTheServerLacksIsNotSavedNorInstalled() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        session.servers.api.publishApp("12", "2.8.1", "Gone", "PK gone".getBytes());
        // the file is gone from the server: the download gets a 404 with an error body
        Field files = ApiHost.class.getDeclaredField("files");
        files.setAccessible(true);
        ((Map<?, ?>) files.get(session.servers.api)).remove("ObviFen_2.8.1.apk");
        // Storing code "12" up front stands in for the first visit of the other test, so this
        // visit already knows of the release.
        PrefsHelper.setVersion(RuntimeEnvironment.getApplication(), "12");

        AboutOurActivity about = Robolectric.buildActivity(AboutOurActivity.class).setup().get();
        about.findViewById(R.id.check_version_layout).performClick();
        ServerSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        ServerSession.await(() -> ShadowToast.showedToast(about.getString(R.string.app_update_download_fail)));
        // A failed download must neither start the installer nor leave a file behind.
        assertNull(shadowOf(about).peekNextStartedActivityForResult());
        assertFalse(new File(new File(Environment.getExternalStorageDirectory(), "ObviFen"), "ObviFen_2.8.1.apk").exists());
        // Publishing again puts the removed file back into the host's map.
        session.servers.api.publishApp("12", "2.8.1", "Gone", "PK gone".getBytes());
    }

    /**
     * Casts straight to TextView, so an id that is missing or belongs to another view type fails
     * the test with an exception.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
