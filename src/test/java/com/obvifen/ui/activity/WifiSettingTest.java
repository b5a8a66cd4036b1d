/*
 * Sets up a charging stand's Wi-Fi from the Mine page's row in two ways. A new stand that
 * advertises over BLE goes from step 1 straight to step 3, with new_wifi_set set to 1. An old
 * stand has no advertisement, goes through step 2, and is reached by joining its hotspot in system
 * Wi-Fi settings. Each test starts from a reset app, with the stand and scan flags in UploadState
 * cleared, and the After method closes the DeviceCommander link and shuts down the new stand. The
 * next helper is how every screen change is followed, because Robolectric only records started
 * activities.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.device.DeviceCommander;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.MainRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;

import hosts.obvifen.NewChargingStand;
import hosts.obvifen.OldChargingStand;

/** Charging-stand Wi-Fi setup from Mine's row: the new stand over BLE, and the old one over its hotspot. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingTest {

    /**
     * The MainRig of the current test, created fresh in the Before method, which supplies the
     * application, session and MainActivity launch.
     */
    MainRig rig;
    /**
     * Set only by newStandSetting3, so the After method shuts it down only in the new-stand tests.
     */
    NewChargingStand stand;

    @Before
    public void freshApp() throws Exception {
        FreshApp.start();
        // The DeviceCommander singleton would otherwise keep the previous test's link, and
        // FreshApp.start does not reset it.
        FreshApp.setStatic(DeviceCommander.class, "instance", null);
        UploadState.newStandFound = false;
        UploadState.oldStandFound = false;
        // These static flags and the device list record stands found by earlier scans, and they
        // would steer the flow if left over.
        UploadState.deviceList = new ArrayList<>();
        rig = new MainRig();
        // Location is turned on for every test, so the setup flow finds it enabled.
        shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void standOff() {
        // Ends the stand link of the test, whichever stand was used, so the next test's
        // DeviceCommander starts without one.
        DeviceCommander.getInstance().disconnect();
        if (stand != null) {
            stand.shutdown();
        }
    }

    @Test
    public void newStandListsItsNetworksAndJoinsTheChosenOne() throws Exception {
        WifiSetting3Activity step3 = newStandSetting3();
        EditText password = step3.findViewById(R.id.wifi_password);
        // This is the password the stand was given for HomeNet, so the join succeeds.
        password.setText("home-pass-1");
        step3.findViewById(R.id.save_btn).performClick();
        Intent success = next(step3, WifiSettingSuccessActivity.class);
        assertTrue(step3.isFinishing());
        // The stand must have joined the chosen network and been given
        // BasicService.BASEURL_Stream1 on port 80 as its server.
        assertEquals("HomeNet", stand.joined());
        assertEquals(BasicService.BASEURL_Stream1 + ":80", stand.server());
        assertTrue(ShadowToast.showedToast("充电座WiFi设置成功"));
        // The success screen must at least build from the intent it was started with.
        Robolectric.buildActivity(WifiSettingSuccessActivity.class, success).setup();
    }

    @Test
    public void wrongPasswordShowsTheStandsError() throws Exception {
        final WifiSetting3Activity step3 = newStandSetting3();
        ((EditText) step3.findViewById(R.id.wifi_password)).setText("not-the-pass");
        step3.findViewById(R.id.save_btn).performClick();
        MainRig.await(() -> ShadowToast.showedToast("密码错误，请重试"));
        // After the refusal the stand has joined nothing, and step 3 stays open so the user can
        // retry.
        assertNull(stand.joined());
        assertFalse(step3.isFinishing());
    }

    @Test
    public void oldStandTakesTheNetworkOverItsHotspot() throws Exception {
        OldChargingStand old = new OldChargingStand();
        WifiManager wifi = (WifiManager) rig.app.getSystemService(Context.WIFI_SERVICE);
        // The scan shows the stand's open hotspot and HomeNet. Only HomeNet must be offered as a
        // network for the stand.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(OldChargingStand.HOTSPOT, "02:00:00:00:99:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK][ESS]", -50, 2437)));
        WifiSetting1Activity step1 = fromMine();
        step1.findViewById(R.id.tv_right).performClick();
        // With no new stand advertising, step 1 leads to step 2 instead of step 3.
        WifiSetting2Activity step2 = Robolectric.buildActivity(WifiSetting2Activity.class, next(step1, WifiSetting2Activity.class)).setup().get();

        // the user joins the stand's hotspot in the system's Wi-Fi settings
        step2.findViewById(R.id.set_wifi_btn).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(step2).getNextStartedActivity().getAction());
        WifiConfiguration hotspot = new WifiConfiguration();
        // WifiConfiguration keeps a plain network name in double quotes.
        hotspot.SSID = "\"" + OldChargingStand.HOTSPOT + "\"";
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(OldChargingStand.HOTSPOT);
        // The connection info carries the network id returned by addNetwork, so the phone appears
        // joined to the hotspot that was just added.
        shadowOf(joined).setNetworkId(wifi.addNetwork(hotspot));
        shadowOf(wifi).setConnectionInfo(joined);
        step2.findViewById(R.id.tv_right).performClick();

        WifiSetting3Activity step3 = Robolectric.buildActivity(WifiSetting3Activity.class, next(step2, WifiSetting3Activity.class)).setup().get();
        step3.findViewById(R.id.iv_arrow).performClick();
        // The stand's own hotspot is left out of the offered networks.
        assertEquals(Arrays.asList("HomeNet"), step3.wifiNameList);
        step3.listPopupWindow.performItemClick(0);
        ((EditText) step3.findViewById(R.id.wifi_password)).setText("home-pass-1");
        step3.findViewById(R.id.save_btn).performClick();
        next(step3, WifiSettingSuccessActivity.class);
        assertEquals("HomeNet", old.ssid());
        assertEquals("home-pass-1", old.key());
        // The old stand is given the API server's address, unlike the new stand, which gets
        // BASEURL_Stream1.
        assertEquals(rig.session.servers.apiAddress(), old.server());
        old.shutdown();
    }

    /** Mine's row, WifiSetting1 finds the new stand and shakes hands, WifiSetting3 gets its networks and one is chosen. */
    WifiSetting3Activity newStandSetting3() throws Exception {
        // The stand knows two networks and their passwords, and lists them in this order.
        stand = new NewChargingStand("D0:2E:AB:10:00:05").addNetwork("HomeNet", "home-pass-1").addNetwork("Neighbour 5G", "other-pass");
        stand.advertise(-55);
        WifiSetting1Activity step1 = fromMine();
        step1.findViewById(R.id.tv_right).performClick();
        Intent intent = next(step1, WifiSetting3Activity.class);
        // 1 marks the new-stand path, and the default 0 would mean the extra was never set.
        assertEquals(1, intent.getIntExtra("new_wifi_set", 0));
        final WifiSetting3Activity step3 = Robolectric.buildActivity(WifiSetting3Activity.class, intent).setup().get();
        step3.findViewById(R.id.iv_arrow).performClick();
        // The network list comes from the stand over BLE, so the popup opens only after the reply.
        MainRig.await(() -> step3.listPopupWindow.isShowing());
        assertEquals(Arrays.asList("HomeNet", "Neighbour 5G"), step3.wifiNameList);
        step3.listPopupWindow.performItemClick(0);
        assertEquals("HomeNet", ((EditText) step3.findViewById(R.id.wifi_name)).getText().toString());
        return step3;
    }

    WifiSetting1Activity fromMine() throws Exception {
        MainActivity main = rig.launch();
        main.findViewById(R.id.navigation_mine).performClick();
        // The Wi-Fi row is shown only after the Mine page has loaded, so clicking earlier would do
        // nothing.
        MainRig.await(() -> main.findViewById(R.id.ll_wifi_setting).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ll_wifi_setting).performClick();
        return Robolectric.buildActivity(WifiSetting1Activity.class, next(main, WifiSetting1Activity.class)).setup().get();
    }

    /** Waits for the screen to start the given one; its intent. */
    static Intent next(Activity from, Class<? extends Activity> screen) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] started = new Intent[1];
        MainRig.await(() -> {
            // getNextStartedActivity removes each intent it returns. Intents for other screens, or
            // with no component such as a settings action, are dropped while this waits.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }
}
