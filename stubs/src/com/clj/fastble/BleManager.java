// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): BleManager, the members
// the Flutter plugin calls. The project's BLE core (com.torvovik.blecore) has the same API and does the
// work over Android's Bluetooth API, so this hands each call on to the core's one manager (settings,
// scan rule and connections are shared with it); what only FastBle has is in bluetooth.BleBluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.torvovik.blecore.scan.BleScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BleManager {

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }

    private final com.torvovik.blecore.BleManager core = com.torvovik.blecore.BleManager.getInstance();
    private final Map<com.torvovik.blecore.bluetooth.BleBluetooth, BleBluetooth> links = new HashMap<>();

    /** The core's device as this API's device. */
    private static BleDevice toDevice(com.torvovik.blecore.data.BleDevice device) {
        if (device == null || device instanceof BleDevice) return (BleDevice) device;
        return new BleDevice(device.getDevice(), device.getRssi(), device.getScanRecord(), device.getTimestampNanos());
    }

    private static List<BleDevice> toDevices(List<com.torvovik.blecore.data.BleDevice> devices) {
        List<BleDevice> list = new ArrayList<>();
        for (com.torvovik.blecore.data.BleDevice device : devices) list.add(toDevice(device));
        return list;
    }

    private static BleException toException(com.torvovik.blecore.exception.BleException e) {
        if (e instanceof com.torvovik.blecore.exception.TimeoutException) return new TimeoutException();
        // Every core failure except a timeout becomes an OtherException carrying the core's
        // description, unlike FastBle, which also reports ConnectException and GattException.
        return new OtherException(e.getDescription());
    }

    /** The FastBle-only operations on a connected device; null when it is not connected. */
    private synchronized BleBluetooth getLink(BleDevice bleDevice) {
        com.torvovik.blecore.bluetooth.BleBluetooth coreLink = core.getBleBluetooth(bleDevice);
        if (coreLink == null) return null;
        // Links the core no longer holds are forgotten.
        Iterator<com.torvovik.blecore.bluetooth.BleBluetooth> it = links.keySet().iterator();
        while (it.hasNext()) {
            com.torvovik.blecore.bluetooth.BleBluetooth known = it.next();
            if (core.getBleBluetooth(known.getDevice()) != known) it.remove();
        }
        BleBluetooth link = links.get(coreLink);
        if (link == null) {
            link = new BleBluetooth(coreLink);
            links.put(coreLink, link);
        }
        return link;
    }

    public void init(Application app) {
        core.init(app);
    }

    public BleManager enableLog(boolean enable) {
        core.enableLog(enable);
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        core.setReConnectCount(count, interval);
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        core.setSplitWriteNum(num);
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        core.setConnectOverTime(time);
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        core.setOperateTimeout(timeout);
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        core.initScanRule(config.getCoreConfig());
    }

    public void enableBluetooth() {
        core.enableBluetooth();
    }

    public boolean isBlueEnable() {
        return core.isBlueEnable();
    }

    /** The stack knows a remote device by its address: this is the adapter's device for it. */
    public BleDevice convertBleDevice(BluetoothDevice bluetoothDevice) {
        BluetoothAdapter adapter = core.getBluetoothAdapter();
        // FastBle wraps the given device as it is, but this wraps the adapter's BluetoothDevice
        // for the same address. With no adapter or a null argument, the argument is wrapped
        // unchanged.
        return new BleDevice(bluetoothDevice != null && adapter != null ? adapter.getRemoteDevice(bluetoothDevice.getAddress()) : bluetoothDevice);
    }

    public void scan(final BleScanCallback callback) {
        core.scan(new com.torvovik.blecore.callback.BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public void onLeScan(com.torvovik.blecore.data.BleDevice bleDevice) {
                callback.onLeScan(toDevice(bleDevice));
            }

            @Override
            public void onScanning(com.torvovik.blecore.data.BleDevice bleDevice) {
                callback.onScanning(toDevice(bleDevice));
            }

            @Override
            public void onScanFinished(List<com.torvovik.blecore.data.BleDevice> scanResultList) {
                callback.onScanFinished(toDevices(scanResultList));
            }
        });
    }

    /**
     * Scans by the current rule until the first device passing it, then connects to that device.
     */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        core.scan(new com.torvovik.blecore.callback.BleScanCallback() {
            private BleDevice first;

            @Override
            public void onScanStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public void onScanning(com.torvovik.blecore.data.BleDevice bleDevice) {
                if (first != null) return;
                first = toDevice(bleDevice);
                callback.onScanning(first);
                BleScanner.getInstance().stopLeScan();
            }

            @Override
            public void onScanFinished(List<com.torvovik.blecore.data.BleDevice> scanResultList) {
                callback.onScanFinished(first);
                if (first != null) {
                    connect(first, callback);
                }
            }
        });
    }

    public BluetoothGatt connect(BleDevice bleDevice, final BleGattCallback callback) {
        return core.connect(bleDevice, new com.torvovik.blecore.callback.BleGattCallback() {
            @Override
            public void onStartConnect() {
                callback.onStartConnect();
            }

            @Override
            public void onConnectFail(com.torvovik.blecore.data.BleDevice bleDevice, com.torvovik.blecore.exception.BleException exception) {
                callback.onConnectFail(toDevice(bleDevice), toException(exception));
            }

            @Override
            public void onConnectSuccess(com.torvovik.blecore.data.BleDevice bleDevice, BluetoothGatt gatt, int status) {
                callback.onConnectSuccess(toDevice(bleDevice), gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, com.torvovik.blecore.data.BleDevice device, BluetoothGatt gatt, int status) {
                callback.onDisConnected(isActiveDisConnected, toDevice(device), gatt, status);
            }
        });
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        core.notify(bleDevice, uuidService, uuidNotify, new com.torvovik.blecore.callback.BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                callback.onNotifySuccess();
            }

            @Override
            public void onNotifyFailure(com.torvovik.blecore.exception.BleException exception) {
                callback.onNotifyFailure(toException(exception));
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                callback.onCharacteristicChanged(data);
            }
        });
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        BleBluetooth link = getLink(bleDevice);
        if (link == null) {
            callback.onIndicateFailure(new OtherException("This device not connect!"));
        } else {
            link.enableCharacteristicIndicate(uuidService, uuidIndicate, callback);
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        BleBluetooth link = getLink(bleDevice);
        return link != null && link.disableCharacteristic(uuidService, uuidNotify);
    }

    public boolean stopIndicate(BleDevice bleDevice, String uuidService, String uuidIndicate) {
        BleBluetooth link = getLink(bleDevice);
        return link != null && link.disableCharacteristic(uuidService, uuidIndicate);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        core.write(bleDevice, uuidService, uuidWrite, data, new com.torvovik.blecore.callback.BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                callback.onWriteSuccess(current, total, justWrite);
            }

            @Override
            public void onWriteFailure(com.torvovik.blecore.exception.BleException exception) {
                callback.onWriteFailure(toException(exception));
            }
        });
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, final BleReadCallback callback) {
        core.read(bleDevice, uuidService, uuidRead, new com.torvovik.blecore.callback.BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                callback.onReadSuccess(data);
            }

            @Override
            public void onReadFailure(com.torvovik.blecore.exception.BleException exception) {
                callback.onReadFailure(toException(exception));
            }
        });
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        BleBluetooth link = getLink(bleDevice);
        if (link == null) {
            callback.onRssiFailure(new OtherException("This device not connect!"));
        } else {
            link.readRemoteRssi(callback);
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth link = getLink(bleDevice);
        if (link == null) {
            callback.onSetMTUFailure(new OtherException("This device not connect!"));
        } else {
            // Any mtu goes to the platform as given, whereas FastBle first fails with
            // OtherException for values above 512 or below 23.
            link.setMtu(mtu, callback);
        }
    }

    /**
     * @param connectionPriority one of BluetoothGatt's CONNECTION_PRIORITY_ values
     */
    public boolean requestConnectionPriority(BleDevice bleDevice, int connectionPriority) {
        BluetoothGatt gatt = core.getBluetoothGatt(bleDevice);
        return gatt != null && gatt.requestConnectionPriority(connectionPriority);
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        return core.getBluetoothGatt(bleDevice);
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        return core.getBluetoothGattServices(bleDevice);
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return core.getBluetoothGattCharacteristics(service);
    }

    public List<BleDevice> getAllConnectedDevice() {
        return toDevices(core.getAllConnectedDevice());
    }

    public boolean isConnected(BleDevice bleDevice) {
        return core.isConnected(bleDevice);
    }

    public int getConnectState(BleDevice bleDevice) {
        return core.getConnectState(bleDevice);
    }

    public void disconnect(BleDevice bleDevice) {
        core.disconnect(bleDevice);
    }

    public void disconnectAllDevice() {
        core.disconnectAllDevice();
    }

    public void destroy() {
        core.destroy();
    }
}
