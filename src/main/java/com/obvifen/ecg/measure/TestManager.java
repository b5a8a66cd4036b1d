/*
 * Process-wide entry point that creates and tracks ECG tests and queries the connected device.
 * Each start method builds a test, makes it current (the test that isTesting and setTimestamp
 * read) and, except for startBleTestWithMode, starts it. Each stop method needs its matching start
 * to have run first. The query methods send a BLE command through BleManager2 and return the
 * cached value at once. The fresh reply arrives later through a small handler class that calls the
 * callback and may update the cache.
 */
package com.obvifen.ecg.measure;

import android.content.Context;

import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.ble.operation.device.GetOfflineDataSizeOperation;
import com.obvifen.ecg.ble.operation.device.GetWorkModeOperation;
import com.obvifen.ecg.ble.operation.power.GetEcgPowerOperation;
import com.obvifen.model.EcgDataModel;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.LienBaseApplication;

public class TestManager {
    private static TestManager instance = null;
    String tag = TestManager.class.getSimpleName();
    /**
     * Cached device answers, where -1 means nothing has been stored yet. powerState is written by
     * PowerStateQuery and offlineSize by OfflineSizeQuery.
     */
    public int powerState = -1;
    int workMode = -1;
    int offlineSize = -1;

    OfflineEcgTest2 deviceTest;
    OfflineEcgTest workTest;
    RealTimeEcgTest realTimeTest;
    public EcgTestBase current;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTesting() {
        // Returns false before any test has been started.
        return current != null ? current.measuring : false;
    }

    public OfflineEcgTest2 startDeviceTest(
            Context context,
            EcgCallback cb
    ) {
        deviceTest = new OfflineEcgTest2(context);
        this.current = deviceTest;
        deviceTest.startTest(cb);
        return deviceTest;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // Needs a current test; before any start method runs, current is null and this line throws
        // NullPointerException.
        current.costTime = timestamp;
    }

    /**
     * Creates the instance on the first call, without any locking.
     */
    public static TestManager getInstance() {
        if (instance == null) {
            instance = new TestManager();
        }
        return instance;
    }

    public void stopWorkTest(EcgCallback cb) {
        workTest.stopTest(cb);
    }

    public RealTimeEcgTest startRealTimePaceTest(
            Context context,
            EcgCallback cb
    ) {
        realTimeTest = new RealTimeEcgTest(context);
        this.current = realTimeTest;
        realTimeTest.startTest(cb);
        return (RealTimeEcgTest) current;
    }

    public void stopDeviceTest(EcgCallback cb) {
        deviceTest.stopTest(cb);
    }

    public RealTimeEcgTest startRealTimeTest(
            Context context,
            EcgCallback cb,
            EcgDataModel model
    ) {
        realTimeTest = new RealTimeEcgTest(context, model);
        this.current = realTimeTest;
        // ecgModel is set before startMeasure so that the start chain's log entries and record
        // deletion use this model's id.
        current.ecgModel = model;
        // Unlike startRealTimePaceTest, this method calls startMeasure directly instead of
        // startTest.
        realTimeTest.startMeasure(cb);
        return (RealTimeEcgTest) current;
    }

    public OfflineEcgTest startBleTest(
            Context context,
            byte mode,
            EcgCallback cb
    ) {
        workTest = new OfflineEcgTest(context, mode);
        this.current = workTest;
        workTest.startTest(cb);
        return workTest;
    }

    public OfflineEcgTest startBleTestWithMode(Context context, int mode) {
        workTest = new OfflineEcgTest(context, mode);
        this.current = workTest;
        // The test is returned without being started; the caller must start it.
        return workTest;
    }

    public void stopRealTimeTest(EcgCallback cb) {
        realTimeTest.beginStop(cb);
    }

    public interface PowerStateCallback {
        void onResult(int state);
    }

    public int queryPowerState(PowerStateCallback callback) {
        GetEcgPowerOperation op = new GetEcgPowerOperation();
        BleManager2.getInstance().currentDevice.sendCommand(op, new PowerStateQuery(this, callback));
        // Returns the value cached from an earlier reply, not this query's result, which arrives
        // later through the callback.
        return powerState;
    }

    public interface WorkModeCallback {
        void onResult(int mode);
    }

    public int queryWorkMode(WorkModeCallback callback) {
        GetWorkModeOperation op = new GetWorkModeOperation();
        BleManager2.getInstance().currentDevice.sendCommand(op, new WorkModeQuery(this, callback));
        // WorkModeQuery passes the mode it reads to the callback but does not store it, so the
        // return value stays at the cached workMode.
        return workMode;
    }

    public interface OfflineSizeCallback {
        void onResult(int size);
    }

    public int queryOfflineSize(OfflineSizeCallback callback) {
        GetOfflineDataSizeOperation op = new GetOfflineDataSizeOperation();
        BleManager2.getInstance().currentDevice.sendCommand(op, new OfflineSizeQuery(this, callback));
        return offlineSize;
    }

    public interface DeleteOfflineCallback {
        void onResult(boolean success);
    }

    public void deleteOfflineData(DeleteOfflineCallback callback) {
        EcgDataService service = new EcgDataService(LienBaseApplication.getApplicationContext());
        // The outcome is reported through an OfflineDataDeleteCallback built around the caller's
        // callback.
        service.deleteOfflineEcg(new OfflineDataDeleteCallback(this, callback));
    }
}
