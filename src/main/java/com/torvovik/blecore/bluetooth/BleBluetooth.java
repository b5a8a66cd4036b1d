/*
 * Owns the GATT link to a single device, from connecting to teardown, and tracks notify, write and
 * read operations on its characteristics. connect resets the retry count and calls connectGatt,
 * which opens GATT and starts a time limit. A connected state starts service discovery, and only a
 * successful discovery marks the link connected, moves it from the controller's connecting set to
 * its connected set, and reports success. Each failed attempt goes through connectAttemptFailed,
 * which either queues a retry or reports the failure. Each operation registers its callback in a
 * map keyed by characteristic UUID and starts a timer keyed by operation kind plus UUID. The
 * matching platform callback, posted to the main thread and run under the instance lock, cancels
 * the timer and reports the result.
 */
package com.torvovik.blecore.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.callback.BleGattCallback;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.blecore.exception.TimeoutException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT link to one device: connecting (with retries and a time limit), notifications through
 * the client characteristic configuration descriptor, writes split into packets, and reads, each
 * with the operation timeout. Every platform callback is handled on the main thread.
 */
public class BleBluetooth {

    private static final String TAG = "BleBluetooth";
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * CONNECT_CONNECTING lasts from connectGatt until service discovery succeeds, so a connected
     * state alone does not make the link connected.
     */
    private enum LastState {
        CONNECT_IDLE, CONNECT_CONNECTING, CONNECT_CONNECTED, CONNECT_FAILURE, CONNECT_DISCONNECT
    }

    /** One write in progress on a characteristic: the packets still to send and the count so far. */
    private static class WriteOperation {
        final BluetoothGattCharacteristic characteristic;
        final BleWriteCallback callback;
        final LinkedList<byte[]> packets = new LinkedList<>();
        final int total;
        int current;
        /**
         * The packet last handed to the platform, echoed in onWriteSuccess.
         */
        byte[] justWrite;

        /**
         * Packets are consecutive slices of at most splitNum bytes. With 45 bytes and splitNum 20,
         * the slices are [0,20), [20,40) and [40,45), so total is 3. For empty data the loop adds
         * nothing, so the empty array becomes the single packet and total is 1.
         */
        WriteOperation(BluetoothGattCharacteristic characteristic, BleWriteCallback callback, byte[] data, int splitNum) {
            this.characteristic = characteristic;
            this.callback = callback;
            for (int i = 0; i < data.length; i += splitNum) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitNum)));
            }
            if (packets.isEmpty()) packets.add(data);
            total = packets.size();
        }
    }

    private final BleDevice bleDevice;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each map holds at most one entry per characteristic UUID; a second call on the same
     * characteristic replaces the earlier entry.
     */
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, WriteOperation> writeOperations = new HashMap<>();
    private final Map<String, BleReadCallback> readCallbacks = new HashMap<>();
    /**
     * Keys are "notify", "write" or "read" followed by the UUID, so different kinds on one
     * characteristic time out independently; any entry makes isBusy true.
     */
    private final Map<String, Runnable> timeouts = new HashMap<>();
    private BleGattCallback bleGattCallback;
    private BluetoothGatt bluetoothGatt;
    private LastState lastState = LastState.CONNECT_IDLE;
    /**
     * Set by disconnect to stop retries, and passed to onDisConnected so a requested disconnect
     * can be told apart from a dropped link.
     */
    private boolean isActiveDisconnect;
    private boolean autoConnect;
    /**
     * Retries used by the current connect call; connect resets it and connectAttemptFailed
     * increments it.
     */
    private int connectRetryCount;
    private BluetoothGattCallback gattListener;

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public String getDeviceKey() {
        return bleDevice.getKey();
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * onStartConnect is reported before GATT is opened. The returned gatt is null when the first
     * attempt fails at once.
     */
    public synchronized BluetoothGatt connect(BleDevice bleDevice, boolean autoConnect, BleGattCallback callback) {
        this.autoConnect = autoConnect;
        this.bleGattCallback = callback;
        connectRetryCount = 0;
        callback.onStartConnect();
        return connectGatt();
    }

    private BluetoothGatt connectGatt() {
        lastState = LastState.CONNECT_CONNECTING;
        // Reset for each attempt; disconnect also removes any queued retry, so a requested
        // disconnect cannot be undone by a retry.
        isActiveDisconnect = false;
        BluetoothDevice device = bleDevice.getDevice();
        // The overload with TRANSPORT_LE exists from API 23 and forces the LE transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), autoConnect, coreGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), autoConnect, coreGattCallback);
        }
        // A null gatt counts as a failed attempt and can be retried; otherwise the timer covers
        // both the connection and service discovery.
        if (bluetoothGatt == null) {
            connectAttemptFailed(new OtherException("GATT connect exception occurred!"));
        } else {
            mainHandler.postDelayed(connectTimeout, BleManager.getInstance().getConnectOverTime());
        }
        return bluetoothGatt;
    }

    /**
     * Fires when an attempt, including discovery, outlasts the connect time limit; it is removed
     * on success in onServicesDiscovered or by connectAttemptFailed.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            connectAttemptFailed(new TimeoutException());
        }
    };

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            connectGatt();
        }
    };

    /**
     * Retries while the reconnect count allows, then reports the failure.
     */
    private void connectAttemptFailed(BleException exception) {
        // The timer is removed and the gatt closed first; with bluetoothGatt null, late callbacks
        // from the old gatt fail the identity check in the handlers.
        mainHandler.removeCallbacks(connectTimeout);
        closeBluetoothGatt();
        // With a reconnect count of 2, the first and second failures each queue a retry, and the
        // third is reported, for three attempts in all. A requested disconnect skips retries.
        if (!isActiveDisconnect && connectRetryCount < BleManager.getInstance().getReConnectCount()) {
            connectRetryCount++;
            mainHandler.postDelayed(reconnect, BleManager.getInstance().getReConnectInterval());
        } else {
            lastState = LastState.CONNECT_FAILURE;
            BleManager.getInstance().getMultipleBluetoothController().removeConnectingBle(this);
            if (bleGattCallback != null) bleGattCallback.onConnectFail(bleDevice, exception);
        }
    }

    public synchronized void disconnect() {
        // Marked before anything else, so the failure or disconnect that follows is not retried;
        // removing reconnect cancels a queued retry.
        isActiveDisconnect = true;
        mainHandler.removeCallbacks(reconnect);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else if (lastState == LastState.CONNECT_CONNECTING) {
            connectAttemptFailed(new OtherException("GATT connect cancelled"));
        }
    }

    /**
     * Drops the link without reporting it to the connect callback.
     */
    public synchronized void destroy() {
        // Setting IDLE and clearing the handler queue means a state callback still in flight
        // matches neither the connecting nor the connected branch and does nothing.
        lastState = LastState.CONNECT_IDLE;
        mainHandler.removeCallbacksAndMessages(null);
        if (bluetoothGatt != null) bluetoothGatt.disconnect();
        closeBluetoothGatt();
        // The callback is removed, so the disconnect that follows is never reported to the caller.
        removeConnectGattCallback();
        clearCharacterCallback();
    }

    private void closeBluetoothGatt() {
        if (bluetoothGatt != null) {
            // After close the field is nulled, so later callbacks from this gatt are ignored by
            // the handlers' identity checks.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Also hands RSSI, MTU, descriptor-write and characteristic-change callbacks of the platform to
     * listener, on the binder thread they arrive on.
     */
    public void setGattListener(BluetoothGattCallback listener) {
        gattListener = listener;
    }

    public synchronized void removeConnectGattCallback() {
        bleGattCallback = null;
    }

    /**
     * Forgets the notify, write and read callbacks and their pending timeouts.
     */
    public synchronized void clearCharacterCallback() {
        // Timers are removed from the handler before the map is cleared; otherwise a forgotten
        // operation could still report a timeout later.
        for (Runnable r : timeouts.values()) mainHandler.removeCallbacks(r);
        timeouts.clear();
        notifyCallbacks.clear();
        writeOperations.clear();
        readCallbacks.clear();
    }

    /**
     * True while a notify, write or read waits for the device's answer.
     */
    public synchronized boolean isBusy() {
        return !timeouts.isEmpty();
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuidService, String uuidCharacteristic) {
        // Null before connecting or after the gatt is closed, and also when either UUID is absent;
        // UUID.fromString throws on malformed text.
        if (bluetoothGatt == null) return null;
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuidService));
        return service != null ? service.getCharacteristic(UUID.fromString(uuidCharacteristic)) : null;
    }

    private void startTimeout(final String key, final Runnable onTimeout) {
        // The wrapper removes its own key before reporting, so isBusy turns false once the timeout
        // has fired.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                timeouts.remove(key);
                onTimeout.run();
            }
        };
        // Only one timer per key: starting an operation silently replaces the previous timer
        // without failing the earlier callback.
        cancelTimeout(key);
        timeouts.put(key, r);
        mainHandler.postDelayed(r, BleManager.getInstance().getOperateTimeout());
    }

    private void cancelTimeout(String key) {
        Runnable r = timeouts.remove(key);
        if (r != null) mainHandler.removeCallbacks(r);
    }

    public synchronized void enableCharacteristicNotify(String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidNotify);
        // Only PROPERTY_NOTIFY is accepted, so a characteristic that supports indication alone is
        // rejected.
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            callback.onNotifyFailure(new OtherException("this characteristic not support notify!"));
            return;
        }
        final String key = characteristic.getUuid().toString();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // The local notification flag must be set for the platform to deliver changes; the
        // descriptor write below then enables them on the device.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            callback.onNotifyFailure(new OtherException(descriptor == null ? "descriptor equals null"
                    : "gatt setCharacteristicNotification fail"));
            return;
        }
        // Registered before the descriptor write and kept after success, so
        // onCharacteristicChanged can deliver values for this characteristic.
        notifyCallbacks.put(key, callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // onDescriptorWrite acts only while this timer is pending, so an answer that arrives after
        // the timeout is ignored.
        startTimeout("notify" + key, new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new TimeoutException());
            }
        });
        // When the platform refuses at once, both registrations are undone so the characteristic
        // is not left busy.
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            cancelTimeout("notify" + key);
            notifyCallbacks.remove(key);
            callback.onNotifyFailure(new OtherException("gatt writeDescriptor fail"));
        }
    }

    public synchronized void writeCharacteristic(String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidWrite);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            callback.onWriteFailure(new OtherException("this characteristic not support write!"));
            return;
        }
        WriteOperation operation = new WriteOperation(characteristic, callback, data, BleManager.getInstance().getSplitWriteNum());
        // Packets go out one at a time: this call sends the first, and onCharacteristicWrite sends
        // each next one after a successful answer.
        writeOperations.put(characteristic.getUuid().toString(), operation);
        writeNext(operation);
    }

    private void writeNext(final WriteOperation operation) {
        final String key = operation.characteristic.getUuid().toString();
        // The constructor guarantees at least one packet, and later calls happen only while
        // packets remain, so poll does not return null here.
        operation.justWrite = operation.packets.poll();
        operation.characteristic.setValue(operation.justWrite);
        // Each packet gets its own timer, so a three-packet write can take up to three operate
        // timeouts in all.
        startTimeout("write" + key, new Runnable() {
            @Override
            public void run() {
                writeOperations.remove(key);
                operation.callback.onWriteFailure(new TimeoutException());
            }
        });
        // A refusal ends the whole write; packets already sent stay sent, and the rest are
        // dropped.
        if (!bluetoothGatt.writeCharacteristic(operation.characteristic)) {
            cancelTimeout("write" + key);
            writeOperations.remove(key);
            operation.callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail"));
        }
    }

    public synchronized void readCharacteristic(String uuidService, String uuidRead, final BleReadCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidRead);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            callback.onReadFailure(new OtherException("this characteristic not support read!"));
            return;
        }
        final String key = characteristic.getUuid().toString();
        // Registered before the read is issued, so onCharacteristicRead can find the callback.
        readCallbacks.put(key, callback);
        startTimeout("read" + key, new Runnable() {
            @Override
            public void run() {
                readCallbacks.remove(key);
                callback.onReadFailure(new TimeoutException());
            }
        });
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            cancelTimeout("read" + key);
            readCallbacks.remove(key);
            callback.onReadFailure(new OtherException("gatt readCharacteristic fail"));
        }
    }

    private void log(String msg) {
        if (BleManager.getInstance().isLogEnabled()) Log.d(TAG, bleDevice.getMac() + " " + msg);
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log("connection state " + newState + " status " + status);
        // Ignores callbacks from a gatt that a failed attempt or destroy has closed, since
        // bluetoothGatt then points elsewhere or is null.
        if (gatt != bluetoothGatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery starts only while connecting; the connect timer keeps running until
            // discovery answers.
            if (lastState == LastState.CONNECT_CONNECTING && !gatt.discoverServices()) {
                connectAttemptFailed(new OtherException("GATT discover services exception occurred!"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect while connecting is a failed attempt that may be retried; a disconnect
            // after connecting is a lost link, reported once.
            if (lastState == LastState.CONNECT_CONNECTING) {
                connectAttemptFailed(new OtherException("GATT connect failed, status " + status));
            } else if (lastState == LastState.CONNECT_CONNECTED) {
                lastState = LastState.CONNECT_DISCONNECT;
                BleManager.getInstance().getMultipleBluetoothController().removeBleBluetooth(this);
                // Pending notify, write and read operations are dropped here without any failure
                // callback.
                clearCharacterCallback();
                closeBluetoothGatt();
                if (bleGattCallback != null) bleGattCallback.onDisConnected(isActiveDisconnect, bleDevice, gatt, status);
            }
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A discovery answer that comes after a timeout, a failure or a second discovery is
        // ignored, because the state is no longer connecting.
        if (gatt != bluetoothGatt || lastState != LastState.CONNECT_CONNECTING) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectAttemptFailed(new OtherException("GATT discover services exception occurred!"));
            return;
        }
        // This is the only place where a successful connection cancels the connect timer.
        mainHandler.removeCallbacks(connectTimeout);
        lastState = LastState.CONNECT_CONNECTED;
        MultipleBluetoothController controller = BleManager.getInstance().getMultipleBluetoothController();
        controller.removeConnectingBle(this);
        controller.addBleBluetooth(this);
        if (bleGattCallback != null) bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
    }

    private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Values go only to the callback that enableCharacteristicNotify registered for this UUID;
        // other changes are dropped here, though gattListener still receives them.
        BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid().toString());
        if (callback != null) callback.onCharacteristicChanged(value);
    }

    private void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        String key = descriptor.getCharacteristic().getUuid().toString();
        BleNotifyCallback callback = notifyCallbacks.get(key);
        // Ignores an answer with no pending notify timer, for example one that arrives after a
        // timeout.
        if (callback == null || !timeouts.containsKey("notify" + key)) return;
        cancelTimeout("notify" + key);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onNotifySuccess();
        } else {
            // On failure the callback is removed so no changes reach it; on success it stays
            // registered.
            notifyCallbacks.remove(key);
            callback.onNotifyFailure(new OtherException("GATT descriptor write failed, status " + status));
        }
    }

    private void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        String key = characteristic.getUuid().toString();
        WriteOperation operation = writeOperations.get(key);
        if (operation == null) return;
        cancelTimeout("write" + key);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeOperations.remove(key);
            operation.callback.onWriteFailure(new OtherException("GATT write failed, status " + status));
            return;
        }
        // For three packets, the first success sets current to 1 and reports (1, 3, first packet).
        // After the third, packets are empty, so the entry is removed before reporting (3, 3, last
        // packet).
        operation.current++;
        if (operation.packets.isEmpty()) writeOperations.remove(key);
        operation.callback.onWriteSuccess(operation.current, operation.total, operation.justWrite);
        // Sends the next packet only if the callback did not start a new write on this
        // characteristic and the link was not cleared or closed meanwhile.
        if (!operation.packets.isEmpty() && writeOperations.get(key) == operation && bluetoothGatt != null) {
            writeNext(operation);
        }
    }

    private void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        String key = characteristic.getUuid().toString();
        // Removed on first use, so a duplicate answer, or one that arrives after the timeout,
        // finds nothing.
        BleReadCallback callback = readCallbacks.remove(key);
        if (callback == null) return;
        cancelTimeout("read" + key);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onReadSuccess(value);
        } else {
            callback.onReadFailure(new OtherException("GATT read failed, status " + status));
        }
    }

    /**
     * Platform callbacks come on a binder thread; each is moved to the main thread.
     */
    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onConnectionStateChange(gatt, status, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onServicesDiscovered(gatt, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic's value can be overwritten by the next notification, so it is
            // copied before posting; a null value becomes an empty array. Both overloads then
            // share one handler.
            byte[] value = characteristic.getValue();
            onCharacteristicChanged(gatt, characteristic, value != null ? value.clone() : new byte[0]);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            // The listener sees the change on the binder thread, independent of delivery on the
            // main thread.
            BluetoothGattCallback listener = gattListener;
            if (listener != null) listener.onCharacteristicChanged(gatt, characteristic, value);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onCharacteristicChanged(characteristic, value);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI and MTU results are only forwarded; nothing here waits on them.
            BluetoothGattCallback listener = gattListener;
            if (listener != null) listener.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothGattCallback listener = gattListener;
            if (listener != null) listener.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            BluetoothGattCallback listener = gattListener;
            // Forwarded on the binder thread, and also handled on the main thread to finish a
            // pending notify.
            if (listener != null) listener.onDescriptorWrite(gatt, descriptor, status);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onDescriptorWrite(descriptor, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onCharacteristicWrite(characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is copied before posting, as for changes, and a null value becomes an
            // empty array.
            byte[] value = characteristic.getValue();
            onCharacteristicRead(gatt, characteristic, value != null ? value.clone() : new byte[0], status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleBluetooth.this) {
                        BleBluetooth.this.onCharacteristicRead(characteristic, value, status);
                    }
                }
            });
        }
    };
}
