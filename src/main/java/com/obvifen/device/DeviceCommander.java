package com.obvifen.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.obvifen.common.UploadState;
import com.obvifen.thread.ScanDestinationBleThread;
import com.obvifen.ui.component.LienBaseApplication;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The BLE link to the new charging stand, used by the Wi-Fi setup screens: find and connect the
 * stand, then write commands (DeviceCommand) to its characteristic and hand its notified replies
 * (DeviceResponse) to the callback of the command they answer. Writes go out one at a time; the
 * write's result goes to the CommandCallback. The stand serves one service with one
 * characteristic for both writes and notifications.
 */
public class DeviceCommander {
    public static final String TAG = "DeviceCommander";

    public static final UUID STAND_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID STAND_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** scanAndConnect found no stand. */
    public static final int ERROR_NOT_FOUND = 1;
    /** A stand was found but the link to it could not be set up. */
    public static final int ERROR_CONNECT = 2;

    /** Result of writing one command. */
    public interface CommandCallback {
        void success();

        void fail();
    }

    private static DeviceCommander instance;

    /**
     * There is one link per process; every screen goes through this instance.
     */
    public static synchronized DeviceCommander getInstance() {
        if (instance == null) {
            instance = new DeviceCommander();
        }
        return instance;
    }

    /** The link is up and the stand's replies are switched on. */
    public boolean isConnected;
    /** A command still waits for (the rest of) its reply. */
    public boolean pending;

    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    ConnectCallback connectCallback;

    /**
     * The head of writes is the frame being written while writing is true. Waiters are kept in
     * send order so that replies reach them in that order.
     */
    private final LinkedList<Write> writes = new LinkedList<>();
    private boolean writing;
    private final LinkedList<Waiting> waiting = new LinkedList<>();

    static class Write {
        final byte[] frame;
        final CommandCallback callback;
        Waiting waiter;

        Write(byte[] frame, CommandCallback callback) {
            this.frame = frame;
            this.callback = callback;
        }
    }

    static class Waiting {
        final byte command;
        final ResponseCallback callback;

        Waiting(byte command, ResponseCallback callback) {
            this.command = command;
            this.callback = callback;
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Connects the first stand in UploadState.deviceList, scanning for one first when the list is
     * empty. Runs on its own thread; the callback is called from a background thread.
     */
    public void scanAndConnect(final ConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UploadState.deviceList.isEmpty()) {
                    // run is called instead of start, so the scan finishes on this thread before
                    // the list is checked again.
                    new ScanDestinationBleThread().run();
                }
                if (UploadState.deviceList.isEmpty()) {
                    callback.fail(ERROR_NOT_FOUND);
                    return;
                }
                BluetoothDevice device = UploadState.deviceList.get(0);
                // This is the same lock as the GATT callbacks, so a callback that fires right
                // after connectGatt already sees connectCallback set.
                synchronized (DeviceCommander.this) {
                    connectCallback = callback;
                    gatt = device.connectGatt(LienBaseApplication.getApplicationContext(), false, new StandGattCallback());
                    // connectGatt gave no client, so there is no callback to wait for and the
                    // failure is reported here.
                    if (gatt == null) {
                        connectCallback = null;
                        callback.fail(ERROR_CONNECT);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the command. Without a link only the CommandCallback hears of it (fail). The
     * ResponseCallback (may be null) gets the replies that carry this command's number, in the
     * order the commands were sent.
     */
    public synchronized void send(DeviceCommand command, CommandCallback commandCallback, ResponseCallback responseCallback) {
        // Nothing is queued without a link, and the ResponseCallback is dropped without being
        // called.
        if (!isConnected || gatt == null || characteristic == null) {
            if (commandCallback != null) {
                commandCallback.fail();
            }
            return;
        }
        Waiting waiter = null;
        // The waiter is registered before the write, so a reply that arrives ahead of
        // onCharacteristicWrite still finds it.
        if (responseCallback != null) {
            waiter = new Waiting(command.getCommand(), responseCallback);
            waiting.add(waiter);
            pending = true;
        }
        Write write = new Write(command.toBytes(), commandCallback);
        write.waiter = waiter;
        writes.add(write);
        writeNext();
    }

    /**
     * A write that never went out gets no reply, so its waiter is removed. pending stays true
     * while other commands still wait.
     */
    private void dropWaiter(Write w) {
        if (w.waiter != null) {
            waiting.remove(w.waiter);
            pending = !waiting.isEmpty();
        }
    }

    private synchronized void writeNext() {
        // Only one GATT write may be outstanding, and writing stays true until
        // onCharacteristicWrite. Writes the stack refuses at once are failed, and the loop moves
        // on to the next one. A null gatt after disconnect stops the loop.
        while (!writing && !writes.isEmpty() && gatt != null) {
            characteristic.setValue(writes.peek().frame);
            writing = gatt.writeCharacteristic(characteristic);
            if (!writing) {
                Write failed = writes.poll();
                dropWaiter(failed);
                if (failed.callback != null) {
                    failed.callback.fail();
                }
            }
        }
    }

    /**
     * Only one write is out at a time, so the head of the queue is the one that just finished.
     */
    synchronized void onWritten(boolean ok) {
        writing = false;
        Write done = writes.poll();
        // Only a failed write drops its waiter; a successful one keeps waiting for the stand's
        // reply.
        if (done != null && !ok) {
            dropWaiter(done);
        }
        if (done != null && done.callback != null) {
            if (ok) {
                done.callback.success();
            } else {
                done.callback.fail();
            }
        }
        writeNext();
    }

    void onReply(byte[] frame) {
        DeviceResponse response = DeviceResponse.parse(frame);
        if (response == null) {
            Log.w(TAG, "not a reply frame");
            return;
        }
        ResponseCallback callback = null;
        synchronized (this) {
            // The first waiter with the same command number takes the reply, so two commands of
            // one kind are answered in the order they were sent.
            Iterator<Waiting> it = waiting.iterator();
            while (it.hasNext()) {
                Waiting w = it.next();
                if (w.command == response.getCommand()) {
                    callback = w.callback;
                    // A waiter stays for further packets until the last one arrives, or until a
                    // failure reply ends it.
                    if (!response.isSuccess() || response.isLast()) {
                        it.remove();
                    }
                    break;
                }
            }
            pending = !waiting.isEmpty();
        }
        // The callback runs outside the lock, so its code does not hold up writes or GATT events
        // from other threads.
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.success(response);
        } else {
            callback.fail(response);
        }
    }

    synchronized void onReady() {
        isConnected = true;
        // Clearing connectCallback means success is reported once, even if onReady is reached
        // again.
        ConnectCallback callback = connectCallback;
        connectCallback = null;
        if (callback != null) {
            callback.success();
        }
    }

    /** Ends the link; a connect still in progress reports ERROR_CONNECT. */
    synchronized void onLinkLost() {
        // The callback is read before disconnect clears it, so a connect still in progress learns
        // of the failure.
        ConnectCallback callback = connectCallback;
        disconnect();
        if (callback != null) {
            callback.fail(ERROR_CONNECT);
        }
    }

    /**
     * Drops the link and everything that waits on it. The state is cleared first, so the
     * disconnection callback that BluetoothGatt.disconnect may trigger finds nothing left to end.
     */
    public synchronized void disconnect() {
        BluetoothGatt link = gatt;
        gatt = null;
        characteristic = null;
        connectCallback = null;
        isConnected = false;
        pending = false;
        writing = false;
        writes.clear();
        waiting.clear();
        // The client is closed as well, so the next scanAndConnect builds a new BluetoothGatt.
        if (link != null) {
            link.disconnect();
            link.close();
        }
    }

    /**
     * A network name of the stand's Wi-Fi list (the bytes before its 0x00), as UTF-8 text.
     */
    public String parseSsid(byte[] ssid) {
        return new String(ssid, StandardCharsets.UTF_8);
    }

    class StandGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Services are discovered only after a successful connect; a failure status or a
            // disconnection ends the link.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "link lost, status " + status);
                onLinkLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery, or a stand without the service or characteristic, ends the link
            // as a failed connect.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(STAND_SERVICE) : null;
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(STAND_CHARACTERISTIC);
            if (ch == null) {
                onLinkLost();
                return;
            }
            synchronized (DeviceCommander.this) {
                characteristic = ch;
            }
            // This turns on delivery inside Android; the stand itself starts sending only after
            // the descriptor write below.
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without the config descriptor, the link counts as ready at once.
            if (descriptor == null) {
                onReady();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // false means the write was never sent, so onDescriptorWrite would not arrive and the
            // connect would hang.
            if (!g.writeDescriptor(descriptor)) {
                onLinkLost();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onReady();
            } else {
                onLinkLost();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            onWritten(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onReply(ch.getValue());
        }
    }
}
