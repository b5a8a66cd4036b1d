// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): the operations on a
// connected device that the BLE core (com.torvovik.blecore, the same API) lacks: RSSI, MTU, indications
// and turning notifications off. The core keeps the link; this gets the platform's answers through the
// core link's gatt listener and reports them on the main thread, each with the operate timeout.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.torvovik.blecore.BleManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleBluetooth extends BluetoothGattCallback {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final com.torvovik.blecore.bluetooth.BleBluetooth core;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BleIndicateCallback> indicateCallbacks = new HashMap<>();
    private final Map<String, Runnable> timeouts = new HashMap<>();
    private BleRssiCallback rssiCallback;
    private BleMtuChangedCallback mtuCallback;

    public BleBluetooth(com.torvovik.blecore.bluetooth.BleBluetooth core) {
        this.core = core;
        core.setGattListener(this);
    }

    private void startTimeout(final String key, final Runnable onTimeout) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                timeouts.remove(key);
                onTimeout.run();
            }
        };
        timeouts.put(key, r);
        mainHandler.postDelayed(r, BleManager.getInstance().getOperateTimeout());
    }

    /** False when no answer was awaited under key (it timed out or never started). */
    private boolean cancelTimeout(String key) {
        Runnable r = timeouts.remove(key);
        if (r != null) mainHandler.removeCallbacks(r);
        return r != null;
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuidService, String uuidCharacteristic) {
        BluetoothGatt gatt = core.getBluetoothGatt();
        if (gatt == null) return null;
        BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
        return service != null ? service.getCharacteristic(UUID.fromString(uuidCharacteristic)) : null;
    }

    public synchronized void readRemoteRssi(final BleRssiCallback callback) {
        BluetoothGatt gatt = core.getBluetoothGatt();
        rssiCallback = callback;
        startTimeout("rssi", new Runnable() {
            @Override
            public void run() {
                rssiCallback = null;
                callback.onRssiFailure(new TimeoutException());
            }
        });
        if (gatt == null || !gatt.readRemoteRssi()) {
            cancelTimeout("rssi");
            rssiCallback = null;
            callback.onRssiFailure(new OtherException("gatt readRemoteRssi fail"));
        }
    }

    public synchronized void setMtu(int requiredMtu, final BleMtuChangedCallback callback) {
        BluetoothGatt gatt = core.getBluetoothGatt();
        mtuCallback = callback;
        startTimeout("mtu", new Runnable() {
            @Override
            public void run() {
                mtuCallback = null;
                callback.onSetMTUFailure(new TimeoutException());
            }
        });
        if (gatt == null || !gatt.requestMtu(requiredMtu)) {
            cancelTimeout("mtu");
            mtuCallback = null;
            callback.onSetMTUFailure(new OtherException("gatt requestMtu fail"));
        }
    }

    /** Turns indications of the characteristic on; its values then go to callback. */
    public synchronized void enableCharacteristicIndicate(String uuidService, String uuidIndicate, final BleIndicateCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidIndicate);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            callback.onIndicateFailure(new OtherException("this characteristic not support indicate!"));
            return;
        }
        BluetoothGatt gatt = core.getBluetoothGatt();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            callback.onIndicateFailure(new OtherException(descriptor == null ? "descriptor equals null"
                    : "gatt setCharacteristicNotification fail"));
            return;
        }
        final String key = characteristic.getUuid().toString();
        indicateCallbacks.put(key, callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        startTimeout("indicate" + key, new Runnable() {
            @Override
            public void run() {
                indicateCallbacks.remove(key);
                callback.onIndicateFailure(new TimeoutException());
            }
        });
        if (!gatt.writeDescriptor(descriptor)) {
            cancelTimeout("indicate" + key);
            indicateCallbacks.remove(key);
            callback.onIndicateFailure(new OtherException("gatt writeDescriptor fail"));
        }
    }

    /**
     * Turns notifications or indications of the characteristic off.
     *
     * @return whether the request went out
     */
    public synchronized boolean disableCharacteristic(String uuidService, String uuidCharacteristic) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidCharacteristic);
        if (characteristic == null) return false;
        indicateCallbacks.remove(characteristic.getUuid().toString());
        BluetoothGatt gatt = core.getBluetoothGatt();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!gatt.setCharacteristicNotification(characteristic, false) || descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleBluetooth.this) {
                    BleRssiCallback callback = rssiCallback;
                    if (callback == null || !cancelTimeout("rssi")) return;
                    rssiCallback = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onRssiSuccess(rssi);
                    } else {
                        callback.onRssiFailure(new OtherException("GATT read rssi failed, status " + status));
                    }
                }
            }
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleBluetooth.this) {
                    BleMtuChangedCallback callback = mtuCallback;
                    if (callback == null || !cancelTimeout("mtu")) return;
                    mtuCallback = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(mtu);
                    } else {
                        callback.onSetMTUFailure(new OtherException("GATT set mtu failed, status " + status));
                    }
                }
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleBluetooth.this) {
                    String key = descriptor.getCharacteristic().getUuid().toString();
                    BleIndicateCallback callback = indicateCallbacks.get(key);
                    if (callback == null || !cancelTimeout("indicate" + key)) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onIndicateSuccess();
                    } else {
                        indicateCallbacks.remove(key);
                        callback.onIndicateFailure(new OtherException("GATT descriptor write failed, status " + status));
                    }
                }
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleBluetooth.this) {
                    BleIndicateCallback callback = indicateCallbacks.get(characteristic.getUuid().toString());
                    if (callback != null) callback.onCharacteristicChanged(value);
                }
            }
        });
    }
}
