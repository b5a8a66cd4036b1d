/*
 * Runs BleManager2 and BleDevice2 against a FitPatchH1 patch and the ObviFenServers API through
 * scanning, connecting, saving and posting device info, offline record download, firmware update,
 * and request timeouts with reconnection. setUp uses reflection to null the BleManager2 and
 * DbManager singletons and zeroes UploadState's static fields, so each test builds a new manager
 * and database session. The test then registers itself on EventBus, and onDeviceEvent collects
 * every DeviceEventMessage type. Outcomes are read from broadcasts gathered by receive(), from
 * that event list, from FitpatchDaoOpe and from the patch's accessors. await() pumps the main
 * looper until each condition holds.
 */
package com.obvifen.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.obvifen.R;

import com.obvifen.common.UploadState;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.command.query.BatteryRequest;
import com.obvifen.service.RequestInterfaceResult;
import com.obvifen.service.RequestInterfaceService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import hosts.obvifen.FitPatchH1;
import hosts.obvifen.ObviFenServers;

/**
 * The patch link's jobs against the patch stand-in (and the API stand-in), through BleManager2 and
 * BleDevice2 as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManager2Test {

    static final String MAC = "C8:FD:19:4A:10:01";
    /**
     * Static, so the registration numbers keep counting across the tests of this class: the first
     * logIn() registers "13714001000", the next "13714001001".
     */
    static int phones;

    Context context;
    ObviFenServers servers;
    FitPatchH1 patch;
    BleManager2 manager;
    /**
     * EventBus's default POSTING mode calls the subscriber on whatever thread posts, while the
     * test thread reads. Both fields are therefore thread-safe: a copy-on-write list and a
     * volatile array.
     */
    final List<Integer> events = new CopyOnWriteArrayList<>();
    volatile byte[] eventData;

    @Before
    public void setUp() throws Exception {
        servers = ObviFenServers.start();
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a new process: no manager, database session or pull state of an earlier test
        setStatic(BleManager2.class, "instance", null);
        // DbManager.getDaoSession() opens a session only while this field is null. Clearing it
        // makes the next call open a new MyOpenHelper session instead of reusing one from an
        // earlier test.
        setStatic(DbManager.class, "daoSession", null);
        // These static fields steer the offline pull.
        // offlineDownloadFillsTheRecordFileThenHandsOverTheEvents shows that a non-zero ECG_ID
        // holds back the record-state answer, so each test starts from zero.
        UploadState.ECG_ID = 0L;
        UploadState.ECG_TOTAL = 0L;
        UploadState.ECG_PACKAGE_INDEX = 0L;
        UploadState.isUploading = false;
        // The patch is created before the manager, so it already exists when getInstance() builds
        // the new manager.
        patch = new FitPatchH1(MAC, "H1A20250007");
        manager = BleManager2.getInstance();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering first keeps events posted during disconnect out of the list. The instance
        // is cleared last, after the link and the patch are shut down.
        EventBus.getDefault().unregister(this);
        manager.stopPolling();
        manager.disconnectBle();
        patch.shutdown();
        setStatic(BleManager2.class, "instance", null);
    }

    @Subscribe
    public void onDeviceEvent(DeviceEventMessage event) {
        // Only type 60 keeps its data; a later type-60 event overwrites the earlier one. Every
        // type is recorded in arrival order, including 60.
        if (event.type == 60) {
            eventData = event.data;
        }
        events.add(event.type);
    }

    @Test
    public void bindFindsThePatchConnectsAndHearsItsBattery() {
        // The battery level is set before advertising, so the level reported after connecting is
        // 87.
        patch.setBattery(87);
        patch.advertise(-58);
        final List<BleDevice2> found = new ArrayList<>();
        manager.startScan(new ScanListener() {
            @Override
            public void onScanResult(List<BleDevice2> devices) {
                found.addAll(devices);
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        });
        // Checked straight after startScan with no wait, so this test expects the scan results to
        // reach the listener before startScan returns.
        assertEquals(MAC, found.get(0).deviceAddress);
        assertEquals(FitPatchH1.NAME, found.get(0).deviceName);
        // The receivers are registered before connecting, so no connected-state or battery
        // broadcast can be sent before the lists exist.
        final List<Intent> connected = receive("com.sdk.bleDevice.connectedState");
        final List<Intent> battery = receive("com.sdk.bleDevice.battery");

        manager.connectByAddress(found.get(0).deviceAddress);

        // A "Flag" extra of 1 marks the connected broadcast; the battery broadcast carries 87
        // under EXTRA_DATA.
        await(() -> has(connected, "Flag", 1) && has(battery, "com.sdk.controller.EXTRA_DATA", 87));
        assertTrue(manager.isConnected());
    }

    @Test
    public void aScanWithBluetoothOffFailsAndTheNextScanStillRuns() {
        patch.advertise(-58);
        final List<Integer> failed = new ArrayList<>();
        final List<BleDevice2> found = new ArrayList<>();
        ScanListener listener = new ScanListener() {
            @Override
            public void onScanResult(List<BleDevice2> devices) {
                found.addAll(devices);
            }

            @Override
            public void onScanFailed(int errorCode) {
                failed.add(errorCode);
            }
        };
        // Bluetooth off, and no LE scanning while it is off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.startScan(listener);
        assertEquals(1, failed.size());

        // The same listener on a re-enabled adapter must now find the patch, so a failed scan
        // leaves the manager able to scan again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.startScan(listener);
        assertEquals(MAC, found.get(0).deviceAddress);
    }

    @Test
    public void deviceInfoIsReadSavedForTheMacAndPosted() throws Exception {
        // The device info is also posted to the API, which needs a logged-in account.
        logIn();
        patch.setFirmware("1.0.0");

        manager.connectByAddress(MAC);

        // The row is written only after the link has read the patch's info, so the test waits for
        // it to appear.
        await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);
        DBFitPatch saved = FitpatchDaoOpe.queryByMac(MAC);
        assertEquals(FitPatchH1.NAME, saved.getModel());
        assertEquals("H1A20250007", saved.getSerialNumber());
        assertEquals("1.0.0", saved.getFirmwareVersion());
        // No filter strength was set, so 1 is the value saved for a new patch.
        assertEquals(1, saved.getEcgFilterStrength().intValue());
        // the API has the patch under its MAC
        final FitpatchModel[] posted = new FitpatchModel[1];
        // Each round asks the API again, because the post may not have arrived yet. The inner
        // await waits for that round's answer; an empty body counts as not found, and so does a
        // failed call.
        await(() -> {
            final boolean[] answered = new boolean[1];
            new FitPatchSettingService(context).getFitpatchSetting(MAC, new ResponseCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse response) {
                    if (!response.content.isEmpty()) {
                        posted[0] = response.parseAs(FitpatchModel.class);
                    }
                    answered[0] = true;
                }

                @Override
                public void onFailure(String message, Throwable error) {
                    answered[0] = true;
                }
            });
            await(() -> answered[0]);
            return posted[0] != null;
        });
        assertEquals("H1A20250007", posted[0].serialNumber);
        assertEquals(FitPatchH1.NAME, posted[0].model);
    }

    @Test
    public void aPatchBoundAfterAnotherIsSetUpToo() throws Exception {
        logIn();
        manager.connectByAddress(MAC);
        await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);

        // the bind screen drops the bound patch before it connects another
        manager.disconnectBle();
        FitPatchH1 other = new FitPatchH1("C8:FD:19:4A:10:02", "H1A20250008");
        manager.connectByAddress("C8:FD:19:4A:10:02");

        await(() -> FitpatchDaoOpe.queryByMac("C8:FD:19:4A:10:02") != null);
        assertEquals("H1A20250008", FitpatchDaoOpe.queryByMac("C8:FD:19:4A:10:02").getSerialNumber());
        other.shutdown();
    }

    @Test
    public void offlineDownloadFillsTheRecordFileThenHandsOverTheEvents() throws Exception {
        logIn();
        PrefsHelper.setBleAddress(context, MAC);
        // 4321 is the record id; the downloaded file is later read back under that id.
        patch.recordOffline(4321, 12, 3, 9);

        // a patch with a record: the link asks for the larger MTU, then whether it is measuring
        manager.connectByAddress(MAC);
        // An MTU payload above 20 bytes means the larger MTU was granted (the default 23-byte ATT
        // MTU leaves 20 for data). Event 31 follows once the patch has been asked whether it is
        // measuring.
        await(() -> manager.getMtuPayload() > 20 && events.contains(31));

        // Event 70 closes the download, and 41 must have been posted along the way. The file on
        // disk must then equal the patch's offline ECG byte for byte.
        manager.sendRecordedData();
        await(() -> events.contains(70));
        assertTrue(events.contains(41));
        assertArrayEquals(patch.offlineEcg(), EcgFileUtils.readEcgFile(4321));

        // as the upload screen does on 70: the record state, asked once the ECG's record is closed
        // (which clears the shared id), gives event data (50) that then comes in
        events.clear();
        // While ECG_ID is still set, no event may arrive within 1.5 s. Once it is cleared, the
        // record state is answered with 50 and the event data follows as 60, whose bytes must
        // equal the patch's offline events.
        manager.queryRecordState();
        Thread.sleep(1500);
        assertTrue(events.isEmpty());
        UploadState.ECG_ID = 0L;
        await(() -> events.contains(60));
        assertTrue(events.contains(50));
        assertArrayEquals(patch.offlineEvents(), eventData);

        events.clear();
        // A second query after the events have been handed over answers with 51 instead of 50.
        UploadState.ECG_ID = 0L;
        manager.queryRecordState();
        await(() -> events.contains(51));
    }

    @Test
    public void firmwareUpdateSendsEveryBlockThePatchAsksFor() throws Exception {
        logIn();
        PrefsHelper.setBleAddress(context, MAC);
        // i * 31 + 7 cut to a byte varies from byte to byte (0 gives 7, 1 gives 38, 9 gives 286,
        // stored as 30), so a block sent twice, skipped or misplaced would change the image.
        byte[] code = new byte[480];
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) (i * 31 + 7);
        }
        servers.api.publishFirmware("1.0.1", FitPatchH1.firmwareHex(0x0101, code));
        manager.connectByAddress(MAC);
        await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);
        // A new FirmwareUpdateUtil is built, so checkUpdate() looks at this test's published
        // release and not at state left by an earlier test.
        setStatic(FirmwareUpdateUtil.class, "instance", null);
        FirmwareUpdateUtil.getInstance().checkUpdate();
        await(() -> LienBaseApplication.getInstance().isNeedUpdateFirmWave());

        // the update dialog's confirm button downloads the file, then the patch takes it
        new File(Environment.getExternalStorageDirectory(), "ObviFen").mkdirs();
        assertEquals(true, confirmFirmwareUpdate());
        // The first 12 bytes of the patch's image are left out; everything after them must equal
        // the published code.
        assertArrayEquals(code, Arrays.copyOfRange(patch.firmwareImage(), 12, 12 + code.length));
        // After a successful update the saved row carries the new version.
        assertEquals("1.0.1", FitpatchDaoOpe.queryByMac(MAC).getFirmwareVersion());
    }

    @Test
    public void aFirmwareFileTheServerLacksFailsTheUpdateAndIsNotSaved() throws Exception {
        logIn();
        PrefsHelper.setBleAddress(context, MAC);
        manager.connectByAddress(MAC);
        await(() -> FitpatchDaoOpe.queryByMac(MAC) != null);
        setStatic(FirmwareUpdateUtil.class, "instance", null);
        FirmwareUpdateUtil.getInstance().checkUpdate();
        await(() -> LienBaseApplication.getInstance().isNeedUpdateFirmWave());

        // the release names a file the server does not have: it answers 404 with an error body
        Field version = FirmwareUpdateUtil.class.getDeclaredField("firmwareVersion");
        version.setAccessible(true);
        ((FirmwareVersion) version.get(FirmwareUpdateUtil.getInstance())).appPath = "/api/files?filename=gone.hex";
        File saved = new File(new File(Environment.getExternalStorageDirectory(), "ObviFen"), "FitPatchUpdata.hex");
        saved.getParentFile().mkdirs();
        // The update must report failure, keep no downloaded file and send nothing to the patch.
        assertEquals(false, confirmFirmwareUpdate());
        assertFalse(saved.exists());
        assertNull(patch.firmwareImage());
    }

    @Test
    public void aMissingFirmwareFileIsToldAsAnError() {
        // With the file deleted, updateFirmware() must report error code 0 once, before it
        // returns.
        new File(new File(Environment.getExternalStorageDirectory(), "ObviFen"), "FitPatchUpdata.hex").delete();
        final List<Integer> errors = new ArrayList<>();
        manager.updateFirmware(new BleManager2.FirmwareUpdateCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onError(int code) {
                errors.add(code);
            }
        });
        assertEquals(Arrays.asList(0), errors);
    }

    @Test
    public void aLostReplyFailsItsRequestAndMissedBatteryPollsReconnect() throws Exception {
        PrefsHelper.setBleAddress(context, MAC);
        final List<Intent> connected = receive("com.sdk.bleDevice.connectedState");
        manager.connectByAddress(MAC);
        await(() -> has(connected, "Flag", 1));

        // Out of range, the request gets no reply, and its callback fails with the message
        // "Timeout".
        patch.outOfRange();
        final List<Throwable> failures = new CopyOnWriteArrayList<>();
        manager.currentDevice.enqueueRequest(new BatteryRequest(), new AsyncCallback<Packet>() {
            @Override
            public void onSuccess(Packet packet) {
            }

            @Override
            public void onFailure(Throwable e) {
                failures.add(e);
            }
        });
        await(() -> !failures.isEmpty());
        assertEquals("Timeout", failures.get(0).getMessage());

        // The list is emptied so only broadcasts sent from here on count. The link must first go
        // down (Flag 0) and then come back as the patch's second connection (Flag 1).
        patch.backInRange();
        connected.clear();
        await(() -> has(connected, "Flag", 0));
        await(() -> patch.connections() == 2 && has(connected, "Flag", 1));
    }

    // ---- helpers ----

    /** Registers and logs in a new account on the API stand-in, as the app's sign-up does. */
    void logIn() {
        // The one-element array carries the response body out of the callback; any failure fails
        // the test at once.
        final String[] result = new String[1];
        RequestInterfaceService.getRegister(context, "1371400" + (1000 + phones++), "secret8", "8",
                new RequestInterfaceResult() {
                    @Override
                    public void onSuccess(String body) {
                        result[0] = body;
                    }

                    @Override
                    public void onFailed(String message, int code) {
                        fail(message);
                    }
                });
        await(() -> result[0] != null);
    }

    /**
     * Each call registers a new receiver that keeps every matching intent. The list is thread-safe
     * because broadcasts are added while the test thread reads.
     */
    List<Intent> receive(String action) {
        final List<Intent> intents = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return intents;
    }

    static boolean has(List<Intent> intents, String extra, int value) {
        for (Intent intent : intents) {
            // Integer.MIN_VALUE is the default for a missing extra, so an intent without the extra
            // never matches the values the tests look for.
            if (intent.getIntExtra(extra, Integer.MIN_VALUE) == value) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    static void await(Callable<Boolean> condition) {
        // Checks every 10 ms and idles the main looper between checks, so posted work can run.
        // Only Exceptions are wrapped in an AssertionError; fail() throws an AssertionError, which
        // is not an Exception, and passes straight through.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null receiver works only because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Confirms the firmware update dialog and gives the update's result. */
    private static boolean confirmFirmwareUpdate() {
        // A bare activity hosts the dialog. Clicking its confirm button starts the update, and the
        // first callback result is returned.
        final List<Boolean> result = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirmwareUpdateUtil.getInstance().showDialog(activity, new FirmwareUpdateUtil.UpdateCallback() {
            @Override
            public void onSuccess() {
                result.add(true);
            }

            @Override
            public void onFail() {
                result.add(false);
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();

        await(() -> !result.isEmpty());
        return result.get(0);
    }
}
