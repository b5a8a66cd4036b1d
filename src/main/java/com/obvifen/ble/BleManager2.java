/*
 * Keeps one Bluetooth Low Energy link to a patch for the whole process through a lazily created
 * singleton: it scans, opens a GATT client, maps the patch's characteristics, turns on
 * notifications and queues request/callback pairs on currentDevice. A timer polls once a second.
 * Each poll asks for the battery level, counts polls in retryCount, and after four without a reset
 * it reconnects to the saved address; the poll also sends the deferred record-state query. Link
 * events enter through onConnectionStateChange and onServicesDiscovered, which pass them on to
 * currentDevice's connection listeners. Transfer progress is shared through UploadState's static
 * counters, and results leave as EventBus DeviceEventMessage codes or as system broadcasts.
 */
package com.obvifen.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.obvifen.event.DeviceEventMessage;
import com.obvifen.event.DeviceRequestEvent;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.command.oad.OadStartCommand;
import com.obvifen.sdk.ble.command.query.BatteryRequest;
import com.obvifen.sdk.ble.command.query.DeviceInfoRequest;
import com.obvifen.sdk.ble.command.query.FitpatchInfoRequest;
import com.obvifen.sdk.ble.command.query.MeasureStateRequest;
import com.obvifen.sdk.ble.command.query.StatusRequest;
import com.obvifen.sdk.ble.command.query.VersionRequest;
import com.obvifen.sdk.ble.command.setting.ByteCommand;
import com.obvifen.sdk.ble.command.setting.ControlCommand;
import com.obvifen.sdk.ble.command.setting.DeviceConfigCommand;
import com.obvifen.sdk.ble.command.setting.FirmwareQueryCommand;
import com.obvifen.sdk.ble.command.setting.RecordedDataCommand;
import com.obvifen.sdk.ble.command.setting.StartMeasureCommand;
import com.obvifen.firmware.hex.HexParser;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.common.UploadState;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatCodePointException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleManager2 {

    private static final String TAG = "BleManagement";
    public BleDevice2 currentDevice;
    public boolean scanning;
    /**
     * Runs on the Timer thread, first 500 ms after startPolling and then every 1000 ms. pollFactor
     * thins out the main body while a test is running. With pollFactor 5, tick 0 runs and resets
     * pollTick to 0, which then becomes 1. Ticks 1 to 4 skip, and pollTick 5 runs again, so the
     * body runs every fifth second.
     */
    class PollingTask extends TimerTask {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void run() {

            // The flag stays set while an ECG id is present or the link is down, so the query is
            // retried on each tick until both conditions allow it.
            if (recordStateWanted && UploadState.ECG_ID.longValue() == 0 && isConnected()) {
                answerRecordState();
            }
            if (TestManager.getInstance().isTesting()&&isConnected())
            {
                // Overwritten on every tick before the modulo below, so the field's initial value
                // of 2 is never used for it.
                pollFactor = 5;
            }else
            {
                pollFactor = 1;
            }
            if (pollTick % pollFactor == 0) {

                if (currentDevice != null) {
                    Log.e(BleManager2.TAG, "currentBleDevice = "+currentDevice.status + BleManager2.this.getMtuPayload()+" isNew = "+PrefsHelper.isBleNewVersion(LienBaseApplication.getApplicationContext())  );
                }

                boolean shouldTry = true;
                // While an upload with a known total is running, tryReconnect only runs when the
                // link has dropped or the larger MTU is still missing. Otherwise retryCount is
                // zeroed, so an active transfer never reaches the reconnect below.
                if (UploadState.isUploading && UploadState.ECG_TOTAL.intValue() !=0) {
                    shouldTry = currentDevice != null &&
                            currentDevice.status == ConnectState.STATE_DISCONNECTED||PrefsHelper.isBleNewVersion(LienBaseApplication.getApplicationContext()) && getMtuPayload() ==0 ;
                }
                if (shouldTry) {
                    tryReconnect();
                } else {
                    retryCount = 0;
                }

                // retryCount grows by one for each tryReconnect since the last reset, so the
                // fourth such poll without a reset triggers the reconnect. Example: counts 1, 2, 3
                // pass, and the count of 4 reconnects and restarts from 0.
                boolean shouldReconnect = retryCount >= 4;
                if (UploadState.isUploading) {
                    // During an upload the four-poll threshold also needs an unknown total
                    // (ECG_TOTAL 0), a dropped link, or a missing MTU.
                    shouldReconnect =
                            retryCount >= 4 &&( UploadState.ECG_TOTAL.intValue() == 0 || currentDevice != null &&
                                    currentDevice.status == ConnectState.STATE_DISCONNECTED ||  PrefsHelper.isBleNewVersion(LienBaseApplication.getApplicationContext()) && getMtuPayload() ==0 );
                }

                if (shouldReconnect) {
                    Log.e("BleManagement", "" + retryCount+"");
                    // Reset first so that the next four polls are needed before another reconnect
                    // attempt.
                    retryCount = 0;
                    if (currentDevice != null) {
                        currentDevice.status = ConnectState.STATE_DISCONNECTED;
                    }
                    /* LOCAL DEVICE BLUETOOTH DISCONNECT*/
                    broadcastConnectState();

                    reconnecting = false;
                    String macAddress = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
                    if (getInstance().isBluetoothEnabled()) {
                        if (!TextUtils.isEmpty(macAddress)) {
                            Log.d(BleManager2.TAG, ""+macAddress);
                            /* AUTO CONNECT */
                            connectByAddress(macAddress);
                        } else {
                            Log.d(BleManager2.TAG, "Connected ble auto,but address is invalid");
                        }
                    } else {
                        Log.d(BleManager2.TAG, "Connected ble auto,but mobile bluetooth is disable");
                    }
                }
                pollTick = 0;
            }
            pollTick++;
        }
    }

    /**
     * Values held in BleDevice2.status; isConnected only treats STATE_CONNECTED as a live link.
     */
    public class ConnectState {

        public static final int STATE_DISCONNECTED = 0;

        public static final int STATE_CONNECTING = 1;

        public static final int STATE_CONNECTED = 2;
    }

    /**
     * The one open GATT client. Both connect paths close any previous client before opening a new
     * one, and disconnectBle closes it and sets it to null.
     */
    private BluetoothGatt gatt;

    private static BleManager2 instance;

    Class managerClass = BleManager2.class;

    List<BleDevice2> scanResults = new ArrayList<>();

    private BluetoothLeScanner scanner;

    private BluetoothManager bluetoothManager;

    private BluetoothAdapter adapter;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Full ATT MTU; the ATT header takes 3 bytes, so getMtuPayload returns mtu - 3. The start
     * value 3 gives payload 0, which callers read as "larger MTU not negotiated yet". Example: mtu
     * 247 gives payload 244.
     */
    private int mtu = 3;

    int scanStage = 1;
    private BluetoothGattCharacteristic controlCharacteristic;

    /**
     * Link events from this callback come back into onConnectionStateChange and
     * onServicesDiscovered.
     */
    BluetoothGattCallback gattCallback = new BleGattCallback(this);
    private GattStateListener connectionListener = new DeviceConnectionListener(this);
    /**
     * Created by startFitpatchSetup and read by saveFitpatchInfo. saveFitpatchInfo sets dbFitPatch
     * to null, so each save needs a fresh setup before it.
     */
    FitpatchModel fitpatchModel;
    DBFitPatch dbFitPatch;

    /**
     * The first call runs the constructor, which sets up the adapter, starts the poll timer and
     * registers on EventBus.
     */
    public static BleManager2 getInstance() {
        if (instance == null) {
            synchronized (BleManager2.class) {
                if (instance == null)
                    instance = new BleManager2();
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initAdapter() {
        bluetoothManager = (BluetoothManager) LienBaseApplication.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        startPolling();
    }

    public BleManager2 () {
        initAdapter();
        // Registration is needed for onDeviceRequest to receive DeviceRequestEvent posts.
        EventBus.getDefault().register(this);
    }

    /**
     * A screen's request about the connected patch (BleUploadActivity): 10 runs the check that
     * follows a connection, its model (10/11) and then its measuring state (30/31); as at a setup
     * with offline data, the larger MTU that the pull needs is negotiated first if it is not yet.
     */
    @Subscribe
    public void onDeviceRequest(DeviceRequestEvent event) {
        // Only type 10 is handled, and only on a live link. With payload 0 the one-byte 253
        // command goes out instead of the model check.
        if (event.type == 10 && isConnected()) {
            if (getMtuPayload() == 0) {
                sendByteCommand(253);
            } else {
                checkFitpatchModel(false);
            }
        }
    }

    /**
     * These query methods queue on currentDevice without a null check, so they need a device that
     * already exists.
     */
    final void queryDeviceInfo() {
        currentDevice.enqueueRequest(new DeviceInfoRequest(), new DeviceInfoCallback(this));
    }

    final void queryStatus() {
        currentDevice.enqueueRequest(new StatusRequest(), new StatusCallback(this));
    }

    final void queryDeviceConfig() {
        currentDevice.enqueueRequest(new DeviceConfigCommand(), new DeviceConfigCallback(this));
    }

    /**
     * A fixed prefix plus the current milliseconds mod 100, so the suffix is one or two digits
     * from 0 to 99. Example: a time ending in ...1234 gives "123456AB34".
     */
    public String sessionId = "123456AB" + (new Date().getTime() % 100);

    final void queryFirmware() {
        currentDevice.enqueueRequest(new FirmwareQueryCommand(), new FirmwareCallback(this));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void saveFitpatchInfo() {
        fitpatchModel.name = currentDevice.deviceName;
        fitpatchModel.mac = currentDevice.deviceAddress;
        fitpatchModel.powerFrequencyFilter = 50;

        FitPatchSettingService fitPatchSettingService = new FitPatchSettingService(LienBaseApplication.getApplicationContext());

        fitPatchSettingService.setFitpatchInfo(fitpatchModel, new FitpatchUploadCallback(this));

        dbFitPatch.setUsedTime(new Date().getTime());

        dbFitPatch.setDeviceName(currentDevice.deviceName);

        dbFitPatch.setDeviceAdress(currentDevice.deviceAddress);

        FitpatchDaoOpe.insertData(LienBaseApplication.getApplicationContext(),dbFitPatch);

        Log.e(BleManager2.class.getSimpleName(),"心贴参数 存入  本地数据库 " +dbFitPatch.toString());

        // Dropped after the insert; a later save without a new startFitpatchSetup would find it
        // null.
        dbFitPatch = null;

        List<DBFitPatch> list = FitpatchDaoOpe.queryAll(LienBaseApplication.getApplicationContext());
        for (int i=0;i<list.size();i++)
        {
            Log.e(BleManager2.class.getSimpleName(),list.get(i).getDeviceName()+"   "+list.get(i).getDeviceAdress()+" "+list.get(i).getSerialNumber() +" " + list.get(i).getEcgFilterStrength() + " " + list.get(i).getEcgPACEState() + " " + list.get(i).getEcgResolution()+ " " + list.get(i).getEcgSampeRate());
        }

        if (!UploadState.isUploading) {
            // Outside an upload, the MTU, model check and counter reset below are skipped.
            return;
        }

        if (getMtuPayload() == 0) {
            if (fitpatchModel.model.contains("")) {
                sendByteCommand(253);
            }
        }

        if (getMtuPayload() != 0) {
            checkFitpatchModel(false);
        }

        if (fitpatchModel.model.contains("")) {

            // Zeroing the shared counters makes the next sendRecordedData start at package 0 with
            // an unknown total.
            if ( UploadState.savedIndex.intValue() != 0) {
                UploadState.savedIndex = 0L;
            }

            if ( UploadState.ECG_TOTAL.intValue() != 0) {
                UploadState.ECG_TOTAL = 0L;
            }

            if ( UploadState.ECG_PACKAGE_INDEX.intValue() != 0) {
                UploadState.ECG_PACKAGE_INDEX = 0L;
            }
        }
    }

    int retryCount = 0;
    public boolean reconnecting = false;
    /**
     * Each call counts as one poll toward the reconnect threshold. On a live link it only queues a
     * battery request. Without a link it publishes -10 as the battery level.
     */
    private void tryReconnect() {
        retryCount++;
        if (currentDevice != null && isConnected()) {
            currentDevice.enqueueRequest(new BatteryRequest(), new BatteryCallback(this));
        } else if (currentDevice == null || !isConnected()) {
            battery = -10;
            LienBaseApplication.getInstance().setBattery(battery);
            broadcastBattery();
        }
    }

    int battery;

    /**
     * Writes one byte, 1 if the user model has a pacemaker and 0 otherwise. Needs a running test
     * in TestManager for its ecgModel id, and a connected currentDevice.
     */
    public void sendPaceMakerFlag() {
        final byte[] cmdEcgStart;
        if (LienBaseApplication.getInstance().getUserModel().isPaceMaker) {
            cmdEcgStart = new byte[]{1};
        } else {
            cmdEcgStart = new byte[]{0};
        }
        byte[] payload = new byte[]{0};
        byte[] payload2 = new byte[]{};

        int id = TestManager.getInstance().current.ecgModel.id;

        currentDevice.writeRequest(new ByteCommand(cmdEcgStart), new PaceMakerCallback(this, payload, payload2, id));
    }

    public int pollFactor = 2;
    private int pollTick = 0;
    Timer timer;
    PollingTask pollingTask;

    public void broadcastConnectState() {
        Intent intent = new Intent("com.sdk.bleDevice.connectedState");
        // The receivers act on a connection only when "Flag" is 1.
        intent.putExtra("Flag", isConnected() ? 1 : 0);
        LienBaseApplication.getApplicationContext().sendBroadcast(intent);
        Log.i(TAG, "broadcastConnectStateChange");
    }

    /**
     * Carries the stored level. -10 is the value tryReconnect sets while no link is up.
     */
    public void broadcastBattery () {
        Intent intent = new Intent("com.sdk.bleDevice.battery");
        intent.putExtra("com.sdk.controller.EXTRA_DATA", battery);
        LienBaseApplication.getApplicationContext().sendBroadcast(intent);
        Log.i(TAG, "broadcastBattery battery=" + battery);
    }

    /** Set by queryRecordState until the poll asks the patch (see there). */
    volatile boolean recordStateWanted;

    /**
     * Asks the patch, after a finished transfer, whether it holds event data still to upload: once
     * the ECG is acknowledged, what it holds is its events. 50 and the pull that brings them in
     * (60), or 51. It is asked once the screen closed the transfer's record, which clears the
     * shared id and counters, so the events are a transfer of their own.
     */
    public void queryRecordState() {
        // Nothing is sent here: the next poll that finds the link up and no ECG id performs the
        // query through answerRecordState.
        if (currentDevice != null) {
            recordStateWanted = true;
        }
    }

    final void answerRecordState() {
        // Cleared before the query so that later polls do not ask again while this answer is
        // pending.
        recordStateWanted = false;
        TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
            @Override
            public void onResult(int size) {
                // 50 when the patch holds data and 51 when it holds none; only the first case
                // starts the pull.
                EventBus.getDefault().post(new DeviceEventMessage(size > 0 ? 50 : 51));
                if (size > 0) {
                    sendRecordedData();
                }
            }
        });
    }

    /**
     * Silently does nothing when no device exists.
     */
    public void queryMeasureState() {
        if (currentDevice != null) {
            currentDevice.enqueueRequest(new MeasureStateRequest(), new MeasureStateCallback(this));
        }
    }

    public void sendRecordedData () {

        // The pull ends when the package index reaches the known total, and then 80 is posted. A
        // total of 0 means unknown, so the pull continues.
        if (UploadState.ECG_PACKAGE_INDEX.intValue() >= UploadState.ECG_TOTAL.intValue() && UploadState.ECG_TOTAL.intValue() !=0) {
            DeviceEventMessage deviceEventMessage = new DeviceEventMessage(80);
            EventBus.getDefault().post(deviceEventMessage);
            return;
        }
        // Without a negotiated MTU no pull is sent, and nothing is posted.
        if (getMtuPayload() ==0) {
            return;
        }

        long start = UploadState.ECG_PACKAGE_INDEX;

        byte[] startIndex = new byte[4];
        // Writes the start index as four big-endian bytes. Example: 300 = 0x0000012C gives {0x00,
        // 0x00, 0x01, 0x2C}. Bits above 32 are dropped.
        for (int i = 0; i < 4; i++) {
            startIndex[i] = (byte) (start >> (3 - i) * 8 & 0xFF);
        }

        currentDevice.enqueueRequest(new RecordedDataCommand(startIndex), new RecordedDataCallback(this));
    }

    public void sendControlCommand() {
        getInstance().currentDevice.enqueueRequest(new ControlCommand(), new ControlCommandCallback(this));
    }

    public void startPolling() {
        // Guarded so that a second call does not schedule a second task on the same timer.
        if (timer == null && pollingTask == null) {
            if (timer == null) {
                timer = new Timer();
            }
            if (pollingTask == null) {
                pollingTask = new PollingTask();
            }
            // A cancelled Timer or TimerTask cannot be scheduled again, which is why stopPolling
            // sets both to null and this method builds new ones.
            timer.schedule(pollingTask, 500, 1000);
        }
    }

    public void stopPolling() {
        if (pollingTask != null) {
            pollingTask.cancel();
            pollingTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean disableBluetooth() {
        return adapter.disable();
    }

    /**
     * Takes the full ATT MTU, not the payload; disconnectBle puts it back to 3, which gives
     * payload 0.
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getMtuPayload() {
        return mtu - 3;
    }


    /**
     * Clearing every listener list and the request queue drops pending callbacks, so no reply from
     * the old link reaches later code. It closes the GATT client, puts the MTU back to 3, clears
     * reconnecting and stores "not connected". No connect-state broadcast is sent here.
     */
    public void disconnectBle() {
        if (currentDevice != null) {
            currentDevice.status = ConnectState.STATE_DISCONNECTED;
            currentDevice.readListeners.clear();
            currentDevice.writeListeners.clear();
            currentDevice.connectionListeners.clear();
            currentDevice.requestQueue.clear();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        Log.e(TAG," mtu change " +"BleManagement"+" disconnectBle");
        setMtu(3);
        reconnecting = false;
        PrefsHelper.setConnected(LienBaseApplication.getApplicationContext(), false);
    }

    /**
     * Creates the model and database entity that saveFitpatchInfo later fills in and stores, then
     * queues the info request on the current device.
     */
    public void startFitpatchSetup() {
        fitpatchModel = new FitpatchModel();
        //init local db entity
        dbFitPatch = new DBFitPatch();
        currentDevice.enqueueRequest(new FitpatchInfoRequest(), new FitpatchInfoCallback(this));
    }

    public void queryDeviceVersion() {
        currentDevice.enqueueRequest(new VersionRequest(), new VersionCallback(this));
    }

    public void startMeasure() {
        byte[] cmd = {1};
        currentDevice.enqueueRequest(new StartMeasureCommand(cmd), new StartMeasureCallback(this));
    }

    /**
     * Same as checkMeasureState: measuring=true makes a "not measuring" answer start the
     * recorded-data pull.
     */
    public void checkMeasuring(boolean measuring) {
        TestManager.getInstance().queryPowerState(new MeasureResultCallback(this, measuring));
    }

    //转大写
    static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public boolean isConnected() {
        return currentDevice != null && currentDevice.status == ConnectState.STATE_CONNECTED;
    }

    /**
     * Blocks the calling thread for about one second per attempt. It asks for the size, waits, and
     * stops once setMtu has raised the payload above 0; otherwise it lowers the size by 10 while
     * it stays above 100. Example: 247 tries 247, 237, …, 107, 15 attempts, then returns false. It
     * returns false at once if the link or gatt is missing.
     */
    public boolean requestMtuWithRetry(int mtuInitValue) {
        int initNum = mtuInitValue;
        while (initNum > 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isConnected()) {
                if (this.gatt == null) {
                    return false;
                }
                this.gatt.requestMtu(initNum);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
                if (getMtuPayload() != 0) {
                    return true;
                }
                initNum -= 10;
                Log.e("--------------", "------------------------  initNum " + initNum+""+getMtuPayload());
            } else {
                return false;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean discoverCharacteristics(List<BluetoothGattService> services) {
        if (services == null) {
            return false;
        }

        boolean found = false;
        for (BluetoothGattService service : services) {
            if (GattAttributes.lookup(service.getUuid().toString(), null) == null)
                continue;
            List<BluetoothGattCharacteristic> chars = service
                    .getCharacteristics();

            for (BluetoothGattCharacteristic ch : chars) {
                if (ch.getUuid().equals(GattAttributes.DEFAULT_CHARACTERISTIC_UUID)) {
                    currentDevice.defaultCharacteristic = ch;
                    found = true;
                } else if (ch.getUuid().toString().equals(GattAttributes.START_CHARACTERISTIC)) {
                    currentDevice.startCharacteristic = ch;
                } else if (ch.getUuid().toString().equals(GattAttributes.SECONDARY_CHARACTERISTIC)) {
                    currentDevice.secondaryCharacteristic = ch;
                } else if (ch.getUuid().toString().equals(GattAttributes.EXTRA_CHARACTERISTIC_1) || ch.getUuid().toString().equals(GattAttributes.EXTRA_CHARACTERISTIC_2)) {
                    currentDevice.extraCharacteristic = ch;
                }
                if (ch.getProperties() == 0x10) {
                    controlCharacteristic = ch;
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Delay before ScanCallbackTask is posted to run for the scan started in startScan.
     */
    private static final long SCAN_PERIOD_MS = 3000;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan(ScanListener listener) {
        Log.i("ScanDevice", "");
        if (this.scanning){
            Log.e("ScanDevice", "");
            return;
        }
        adapter = bluetoothManager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off: no scan starts, and scanning stays false for the next call
            listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanStage = 1;
        scanResults.clear();
        scanning = true;
        String mcAuoAdr = PrefsHelper.getBleName(LienBaseApplication.getApplicationContext());
        if (!TextUtils.isEmpty(mcAuoAdr)) {
            BleDevice2 bleDevice2 = new BleDevice2();
            bleDevice2.deviceName = mcAuoAdr;
            bleDevice2.deviceAddress = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
            scanResults.add(bleDevice2);
        }
        BleScanCallback callback = new BleScanCallback(this, listener);
        scanner.startScan(callback);
        new Handler().postDelayed(new ScanCallbackTask(this, callback), SCAN_PERIOD_MS);
    }
    public void checkMeasureState(boolean measuring) {
        TestManager.getInstance().queryPowerState(new MeasureResultCallback(this, measuring));
    };

    public static String asciiToString(byte[] data) {
        try {
            StringBuilder ret = new StringBuilder(data.length);
            for (byte aData : data) {
                ret.append(String.format("", aData));
            }

            return ret.toString();
        } catch (IllegalFormatCodePointException e) {
            Log.e("ScanRecord", "asciiToString ERROR:" + e.getMessage());
            return "";
        }
    }

    /**
     * The TreeSet keeps the first of any devices that DeviceComparator rates equal, because add
     * does not replace, and it returns them in comparator order.
     */
    public List<BleDevice2> removeDuplicates(List<BleDevice2> listContainingDuplicates) {

        // Create a new TreeSet
        TreeSet<BleDevice2> set = new TreeSet<>(new DeviceComparator(this));
        // Add the contents of ArrayList to Set
        set.addAll(listContainingDuplicates);
        // Create a new ArrayList
        List<BleDevice2> listWithoutDuplicates = new ArrayList<>(set);
        // Return the new ArrayList
        return listWithoutDuplicates;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan(ScanCallback callback) {
        scanning = false;
        if (adapter.isEnabled()) {
            scanner.stopScan(callback);
        }
        Log.i("ScanDevice", "");
    }

    /**
     * The earlier client is closed first, so only one GATT connection stays open. autoConnect true
     * lets the stack wait for the patch instead of timing out.
     */
    public void connectByAddress(final String address) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        gatt = adapter.getRemoteDevice(address)
                .connectGatt(LienBaseApplication.getApplicationContext(), true,  gattCallback);
    }

    private void connectDevice(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        gatt = device.connectGatt(LienBaseApplication.getApplicationContext(), false, gattCallback);
    }

    /**
     * Both the device object and setGatt use the field this.gatt, while the name, address and
     * service discovery use the callback's gatt. On disconnect the callback's client is closed and
     * each listener gets onConnectFailed; a throwing listener does not stop the rest.
     */
    final void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        if (currentDevice == null) {
            currentDevice = new BleDevice2(this.gatt);
        }
        // disconnectBle clears the device's listeners: the next link (a patch bound anew) needs this
        // one again for its setup
        if (!currentDevice.connectionListeners.contains(connectionListener)) {
            currentDevice.addConnectionListener(connectionListener);
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(TAG, "device1 onConnectionStateChange  success");
            currentDevice.setGatt(this.gatt);
            // saveFitpatchInfo reads the connected patch's name and address from currentDevice
            currentDevice.deviceName = gatt.getDevice().getName();
            currentDevice.deviceAddress = gatt.getDevice().getAddress();
            currentDevice.status = ConnectState.STATE_CONNECTED;
            // polls missed while no link was up are not this link's: counted on, they reconnected it
            // during its setup, which then ran twice
            retryCount = 0;
            gatt.discoverServices();
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(TAG, "device1 onConnectionStateChange    fail");
            currentDevice.status = ConnectState.STATE_DISCONNECTED;
            gatt.close();
            for (GattStateListener listener : currentDevice.connectionListeners) {
                try {
                    listener.onConnectFailed();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }

        // a new link is announced once its services are found (DeviceConnectionListener), when it can take commands
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            broadcastConnectState();
        }
    }

    final void onServicesDiscovered(BluetoothGatt gatt) {
        if (discoverCharacteristics(gatt.getServices())) {

            // Both Android steps are needed before the patch's replies arrive through this
            // characteristic.
            setNotify(this.controlCharacteristic, true);

            Log.e(TAG, "onServicesDiscovered");
            for (GattStateListener listener : currentDevice.connectionListeners) {
                try {
                    listener.onServicesFound();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        } else {
            disconnectBle();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotify(BluetoothGattCharacteristic ch, boolean b) {
        if (gatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(ch, b);
        BluetoothGattDescriptor clientConfig = ch.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (b) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(clientConfig);
    }

    /**
     * Only the low 8 bits are sent: 253 becomes the single byte 0xFD.
     */
    public void sendByteCommand(Integer i) {
        byte[] cmd = {i.byteValue()};
        currentDevice.writeRequest(new ByteCommand(cmd), new ByteCommandCallback(this, i));
    }

    public interface FirmwareUpdateCallback {
        void onComplete();
        void onProgress(int percent);
        void onError(int code);
    }

    /**
     * Chooses the transfer by payload. Above 20 bytes it uses the first file under the ObviFen
     * folder and blocks of payload size through OadBlockCallback; otherwise it uses the other file
     * and 14-byte chunks through OadChunkCallback. Either way it sleeps at least 2.5 s on the
     * calling thread while enabling notifications on three characteristics. A failed read or
     * decode reports onError(0), while other exceptions are only logged.
     */
    public void updateFirmware(FirmwareUpdateCallback callback) {
        Log.e("BleManagement","-----------------------------updateFirmware   curMTU =  "+BleManager2.getInstance().getMtuPayload());
        if (BleManager2.getInstance().getMtuPayload() >20) {
                try {

                    String[] originCmd = {""};
                    HexParser parser = new HexParser();
                    File updateFile = new File(Environment.getExternalStorageDirectory() + "/ObviFen", "simple_peripheral_oad_offchip_app_oadV1.4.bin");
                    FileInputStream in = new FileInputStream(updateFile);
                    byte[] fwHeader = new byte[in.available()];
                    in.read(fwHeader);
                    byte[] destination = parser.decodeHex(fwHeader);
                    in.close();
                    if (destination == null) {
                        callback.onError(0);
                        return;
                    }
                    Thread.sleep(500);
                    setNotify(currentDevice.secondaryCharacteristic, true);
                    Thread.sleep(500);
                    setNotify(currentDevice.startCharacteristic, true);
                    Thread.sleep(500);
                    setNotify(currentDevice.extraCharacteristic, true);
                    Thread.sleep(1000);
                    final byte[] startCmd = new byte[]{};
                    int maxLength = BleManager2.getInstance().getMtuPayload();

                    byte[] sendCmd = new byte[maxLength];
                    Log.e(TAG, "------------"+EcgTextUtils.bytesToHex(startCmd));
                    currentDevice.writeRequest(new OadStartCommand(startCmd), new OadBlockCallback(this, callback, sendCmd, destination, maxLength, parser));
                } catch (IOException e) {
                    // the update file is missing or unreadable
                    e.printStackTrace();
                    callback.onError(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "------------ exception = "+e.getMessage());
                }



            } else {
                try {

                    String[] originCmd = {""};
                    HexParser parser = new HexParser();
                    File updateFile = new File(Environment.getExternalStorageDirectory() + "/ObviFen", "FitPatchUpdata.hex");
                    FileInputStream in = new FileInputStream(updateFile);
                    byte[] fwHeader = new byte[in.available()];
                    in.read(fwHeader);
                    byte[] destination = parser.decodeHex(fwHeader);
                    in.close();
                    if (destination == null) {
                        callback.onError(0);
                        return;
                    }
                    Thread.sleep(500);
                    setNotify(currentDevice.secondaryCharacteristic, true);
                    Thread.sleep(500);
                    setNotify(currentDevice.startCharacteristic, true);
                    Thread.sleep(500);
                    setNotify(currentDevice.extraCharacteristic, true);
                    Thread.sleep(1000);
                    final byte[] startCmd = new byte[]{};
                    byte[] sendCmd = new byte[14];
                    currentDevice.writeRequest(new OadStartCommand(startCmd), new OadChunkCallback(this, callback, sendCmd, destination, parser));
                } catch (IOException e) {
                    // the update file is missing or unreadable
                    e.printStackTrace();
                    callback.onError(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * The model check uses the stored row for the saved MAC. It posts 10 and then runs the
     * measuring check with measureFlag, or it posts 11.
     */
    public void checkFitpatchModel(boolean measureFlag) {
        String fitPatchMac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        DBFitPatch fitpatchModel = FitpatchDaoOpe.queryByMac(fitPatchMac);
        if (fitpatchModel.model != null && fitpatchModel.model.contains("")) {

            DeviceEventMessage deviceEventMessage = new DeviceEventMessage(10);
            EventBus.getDefault().post(deviceEventMessage);
            checkMeasureState(measureFlag);
        } else {
            DeviceEventMessage deviceEventMessage = new DeviceEventMessage(11);
            EventBus.getDefault().post(deviceEventMessage);
        }
    }

}
