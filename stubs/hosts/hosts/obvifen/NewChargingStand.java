package hosts.obvifen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.obvifen.device.DeviceCommander;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the new charging stand (the device can't be had here), which takes the home Wi-Fi
 * from the app over BLE, living in Robolectric's Bluetooth shadows. It advertises the stand's
 * service (DeviceCommander.STAND_SERVICE) and accepts GATT connections; the app writes commands to
 * the one characteristic (STAND_CHARACTERISTIC: A5, command, packet count, packet index, data
 * length, data of at most 15 bytes) and hears the replies as notifications of it, once it enabled
 * them (5A, command, status, packet count, packet index, data length, data of at most 14 bytes;
 * status 0 is success, otherwise the first data byte is the error code). Write results reach the
 * app a moment after the write, as over the air. Commands: 1 handshake; 2 the names of the
 * networks it sees, each ending with 0x00, in as many packets as they take; 3 one packet of the
 * settings "SSID:..,KEY:..,DOMAIN:..,PORT:.." (15-byte packets joined in index order, trailing
 * zeros dropped), answered once all packets are in (error 1 for settings it can't read); 4 the
 * connection test: it joins the network of the settings, failing with 3 when it doesn't see it and
 * 2 when the password is not that network's.
 */
public class NewChargingStand {

    public static final String NAME = "ChargingStand";
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte HEAD_IN = (byte) 0xA5, HEAD_OUT = 0x5A;
    static final int MAX_REPLY_DATA = 14;
    public static final byte ERROR_HARDWARE = 1, ERROR_PASSWORD = 2, ERROR_SSID = 3;
    static final Pattern SETTINGS = Pattern.compile("SSID:(.*),KEY:(.*),DOMAIN:(.*),PORT:(\\d+)", Pattern.DOTALL);

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, NAME + " air");
        t.setDaemon(true);
        return t;
    });

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /** Networks in its range: name -> password. */
    private final Map<String, String> networks = new LinkedHashMap<>();

    private byte[][] packets;
    private String ssid, key, domain;
    private int port;
    private String joined;

    public NewChargingStand(String mac) {
        service = new BluetoothGattService(DeviceCommander.STAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(DeviceCommander.STAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /** A Wi-Fi network in the stand's range. */
    public synchronized NewChargingStand addNetwork(String name, String password) {
        networks.put(name, password);
        return this;
    }

    /** Puts its advertisement (flags, its service, complete local name) on the air for the phone's LE scanner. */
    public void advertise(int rssi) {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        long uuid = DeviceCommander.STAND_SERVICE.getMostSignificantBits() >>> 32;
        byte[] adv = new byte[9 + name.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = 3;
        adv[4] = 0x03;
        adv[5] = (byte) uuid;
        adv[6] = (byte) (uuid >> 8);
        adv[7] = (byte) (name.length + 1);
        adv[8] = 0x09;
        System.arraycopy(name, 0, adv, 9, name.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime()));
    }

    /** The network it joined in the last successful connection test (null before one). */
    public synchronized String joined() {
        return joined;
    }

    /** The server the settings name (DOMAIN:PORT), null before settings. */
    public synchronized String server() {
        return domain == null ? null : domain + ":" + port;
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public void shutdown() {
        synchronized (this) {
            gatt = null;
        }
        air.shutdownNow();
    }

    private synchronized void accept(final BluetoothGatt newGatt) {
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(newGatt, appCallback));
        air.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (NewChargingStand.this) {
                    gatt = newGatt;
                    app = appCallback;
                }
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    private synchronized void receive(BluetoothGatt from, byte[] frame) {
        if (from != gatt || frame == null || frame.length < 5 || frame[0] != HEAD_IN
                || frame.length < 5 + (frame[4] & 0xFF)) {
            return;
        }
        byte command = frame[1];
        int count = frame[2] & 0xFF;
        int index = frame[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + (frame[4] & 0xFF));
        switch (command) {
            case 1:
                reply(command, 0, 1, 0, new byte[0]);
                break;
            case 2:
                ByteArrayOutputStream names = new ByteArrayOutputStream();
                for (String name : networks.keySet()) {
                    byte[] b = name.getBytes(StandardCharsets.UTF_8);
                    names.write(b, 0, b.length);
                    names.write(0);
                }
                byte[] all = names.toByteArray();
                int total = Math.max(1, (all.length + MAX_REPLY_DATA - 1) / MAX_REPLY_DATA);
                for (int i = 0; i < total; i++) {
                    reply(command, 0, total, i, Arrays.copyOfRange(all, i * MAX_REPLY_DATA,
                            Math.min(all.length, (i + 1) * MAX_REPLY_DATA)));
                }
                break;
            case 3:
                settingsPacket(count, index, data);
                break;
            case 4:
                if (ssid == null || !networks.containsKey(ssid)) {
                    reply(command, 1, 1, 0, new byte[]{ERROR_SSID});
                } else if (!networks.get(ssid).equals(key)) {
                    reply(command, 1, 1, 0, new byte[]{ERROR_PASSWORD});
                } else {
                    joined = ssid;
                    reply(command, 0, 1, 0, new byte[0]);
                }
                break;
            default:
                // a command the stand doesn't know goes unanswered
                break;
        }
    }

    private void settingsPacket(int count, int index, byte[] data) {
        if (packets == null || packets.length != count || index == 0) {
            packets = new byte[count][];
        }
        if (index >= count) {
            return;
        }
        packets[index] = data;
        ByteArrayOutputStream joinedPackets = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            if (p == null) {
                return;
            }
            joinedPackets.write(p, 0, p.length);
        }
        packets = null;
        byte[] text = joinedPackets.toByteArray();
        int end = text.length;
        while (end > 0 && text[end - 1] == 0) {
            end--;
        }
        Matcher m = SETTINGS.matcher(new String(text, 0, end, StandardCharsets.UTF_8));
        if (!m.matches()) {
            reply((byte) 3, 1, 1, 0, new byte[]{ERROR_HARDWARE});
            return;
        }
        ssid = m.group(1);
        key = m.group(2);
        domain = m.group(3);
        port = Integer.parseInt(m.group(4));
        reply((byte) 3, 0, 1, 0, new byte[0]);
    }

    /** Notifies one reply packet, if the link is up and the app enabled the stand's notifications. */
    private void reply(byte command, int status, int count, int index, byte[] data) {
        if (gatt == null || app == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        if (!Arrays.equals(characteristic.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] frame = new byte[6 + data.length];
        frame[0] = HEAD_OUT;
        frame[1] = command;
        frame[2] = (byte) status;
        frame[3] = (byte) count;
        frame[4] = (byte) index;
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        characteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, characteristic, frame);
    }

    /** The phone's side of the link: GATT events go to the app; writes reach the stand and are confirmed from the air. */
    final class Link extends BluetoothGattCallback {
        final BluetoothGatt link;
        final BluetoothGattCallback app;

        Link(BluetoothGatt link, BluetoothGattCallback app) {
            this.link = link;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // not under the stand's lock: the app may end the link from inside a reply
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue() == null ? null : c.getValue().clone();
            air.execute(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                    receive(link, value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }
    }
}
