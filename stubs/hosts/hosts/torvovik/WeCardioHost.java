package hosts.torvovik;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a WeCardio BLE ECG device (the real hardware can't be had), living in Robolectric's
 * Bluetooth shadows. It advertises its name and serial number, accepts GATT connections and serves
 * the services it is given, streams an ECG it synthesises (P, QRS and T waves at a set heart rate)
 * as notifications once the app has enabled them through the 0x2902 descriptor, and answers reads,
 * e.g. its battery level.
 */
public class WeCardioHost {

    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final BluetoothDevice device;
    private final byte[] serial;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<Integer> sentPoints = new ArrayList<>();
    private BluetoothGatt gatt;
    private int sampleIndex;

    public WeCardioHost(String name, String mac, byte[] serial) {
        this.name = name;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Adds a characteristic (16-bit UUIDs) with the given properties to one of its services. */
    public WeCardioHost addCharacteristic(int service, int characteristic, int properties) {
        UUID serviceUuid = uuid(service);
        BluetoothGattService gattService = null;
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(serviceUuid)) gattService = s;
        }
        if (gattService == null) {
            gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(gattService);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattService.addCharacteristic(c);
        characteristics.put(characteristic, c);
        return this;
    }

    /** The value a read of the characteristic returns, e.g. the battery level. */
    public void setValue(int characteristic, byte[] value) {
        characteristics.get(characteristic).setValue(value);
    }

    /** Puts its advertisement (flags, complete local name, manufacturer data) on the air. */
    public void advertise(int rssi) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        // Android's ScanRecord reads the first two bytes of 0xFF data as a little-endian company
        // identifier and the rest as that company's data. So here the serial's first two bytes
        // become the key, and only the remaining bytes are the value.
        adv.write(serial.length + 1);
        adv.write(0xFF);
        adv.write(serial, 0, serial.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, rssi, System.nanoTime()));
    }

    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        for (BluetoothGattService s : services) {
            shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
        }
        // the link comes up a moment after the request, as over the air
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** True once the app enabled notifications of the characteristic. */
    public boolean isSubscribed(int characteristic) {
        BluetoothGattDescriptor d = characteristics.get(characteristic).getDescriptor(CCC);
        return isConnected() && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The bytes the app wrote last. */
    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends one notification, if the app subscribed to it. */
    public boolean notify(int characteristic, byte[] value) {
        if (!isSubscribed(characteristic)) return false;
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics.get(characteristic), value);
        return true;
    }

    /**
     * Samples the synthetic ECG: a beat every 60/heartRate s, made of Gaussian P, Q, R, S and T
     * waves (in mV) scaled by adUnit per mV over the baseline.
     */
    public int nextSample(int sampling, int heartRate, int adUnit, int baseline) {
        double beat = 60.0 / heartRate;
        double t = (sampleIndex++ / (double) sampling) % beat / beat;
        double mv = wave(t, 0.15, 0.12, 0.04) + wave(t, 0.33, -0.12, 0.012) + wave(t, 0.36, 1.2, 0.014)
                + wave(t, 0.39, -0.25, 0.012) + wave(t, 0.62, 0.3, 0.06);
        int sample = baseline + (int) Math.round(mv * adUnit);
        sentPoints.add(sample);
        return sample;
    }

    private static double wave(double t, double centre, double height, double width) {
        double d = (t - centre) / width;
        return height * Math.exp(-d * d / 2);
    }

    /** Every sample streamed so far. */
    public List<Integer> sentPoints() {
        return sentPoints;
    }

    /**
     * Streams packets of WeCardio STD: 10 samples at 200 Hz, each unsigned 16-bit little-endian.
     */
    public int streamStd(int characteristic, int packets, int heartRate) {
        int sent = 0;
        for (int p = 0; p < packets; p++) {
            byte[] packet = new byte[20];
            for (int i = 0; i < 10; i++) {
                int v = nextSample(200, heartRate, 840, 4096);
                packet[i * 2] = (byte) v;
                packet[i * 2 + 1] = (byte) (v >> 8);
            }
            if (notify(characteristic, packet)) sent++;
        }
        return sent;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
