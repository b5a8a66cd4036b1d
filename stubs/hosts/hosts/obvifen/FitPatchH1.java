package hosts.obvifen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.obvifen.ble.GattAttributes;
import com.obvifen.ble.device.request.BleRequest;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import utils.DataCoder;

/**
 * Stand-in for the ECG patch "FitPatch-H1" (the device can't be had here), living in Robolectric's
 * Bluetooth shadows. It advertises its name under the MAC it is given, accepts GATT connections
 * (the link comes up a moment after the request, as over the air) and serves the services and
 * characteristics that com.obvifen.ble.GattAttributes names. Every frame written to it is passed
 * through utils.DataCoder.Decode, checked (Packet's layout: FF, length, type, sequence, command,
 * data, byte-sum checksum) and answered by BleRequest's command table with a frame of the same
 * layout, sequence and command, passed through DataCoder.Encode and notified on the notify
 * characteristic (OAD answers on the OAD characteristic written to), only while the app has
 * notifications of it enabled.
 *
 * Its state: battery, model, serial number, firmware version, work mode (0 live, 1 quick, 2
 * offline), pacemaker flag, configuration (high-pass filter, LED), clock. While measuring it
 * synthesises an ECG at 125 Hz (P, QRS and T waves at a set heart rate; 12-bit samples of
 * 4.8828 uV, two bytes each, big-endian, sign in bit 3 of the first byte; while its leads are off,
 * each sample is the top of the range with the lead-off flag, bit 7 of the first byte): in the live
 * and quick modes it streams it (command 1), in the offline mode it records it. Recorded data is
 * pulled with RecordedDataCommand: the patch answers with the record id and the number of samples
 * and streams the ECG (command 3: 4-byte sample index, samples); once the app acknowledged all of
 * it, the next pull gives the event data (command 6: 2-byte index, events of 8 bytes: type,
 * sample index, duration in samples). After each stream it asks for the app's index (command 4),
 * which the app answers with EcgIndexAckCommand. Firmware (OAD): after the start command it asks
 * for block 0, reads the image length from the image header (bytes 6-7, little-endian, in 4-byte
 * words), asks for each block in turn, and at the end checks the image CRC (CRC-16, polynomial
 * 0x1021, over the image from byte 4 and two zero bytes, against bytes 0-1) and answers FFFF
 * (done) or FFFE (bad image); FFFD for a header it can't use.
 */
public class FitPatchH1 {

    public static final String NAME = "FitPatch-H1";
    public static final int SAMPLE_RATE = 125;
    /** ECG units per mV (4.8828 uV each). */
    static final double UNITS_PER_MV = 1000 / 4.8828;
    static final int DEFAULT_MTU = 23;
    static final byte FLAG_ACK = (byte) 0x80, FLAG_NOTIFY = 0x40;
    static final byte DATA_LIVE = 1, DATA_OFFLINE = 3, DATA_INDEX_QUERY = 4, DATA_EVENT = 6;
    public static final byte EVENT_MARK = 1;

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattService[] services;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, NAME + " air");
        t.setDaemon(true);
        return t;
    });

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;
    private int connections;
    private int mtu = DEFAULT_MTU;
    private byte sequence;

    int battery = 80;
    String model = NAME;
    String serial;
    String firmware = "1.0.0";
    int workMode;
    int offlineTimeMode;
    boolean pacemaker;
    int highPass = 1;
    int led = 1;
    byte[] clock = new byte[6];
    boolean clockFault;

    int heartRate = 72;
    boolean leadOff;
    private long synthIndex;
    private boolean measuring;
    private int recordId;
    private ScheduledFuture<?> liveStream;

    private final ByteArrayOutputStream offlineEcg = new ByteArrayOutputStream();
    private final ByteArrayOutputStream offlineEvents = new ByteArrayOutputStream();
    private int offlineRecordId;
    private boolean ecgDelivered, eventsDelivered;
    /** The part the last pull streamed: DATA_OFFLINE or DATA_EVENT. */
    private byte pulling;

    private byte[] image;
    private int imageLength;
    private int nextBlock;

    public FitPatchH1(String mac, String serial) {
        this.serial = serial;
        BluetoothGattService patch = new BluetoothGattService(UUID.fromString(GattAttributes.PATCH_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(patch, GattAttributes.DEFAULT_CHARACTERISTIC_UUID.toString(),
                BluetoothGattCharacteristic.PROPERTY_WRITE);
        notify = characteristic(patch, GattAttributes.NOTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService oad = new BluetoothGattService(UUID.fromString(GattAttributes.OAD_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int oadProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        characteristic(oad, GattAttributes.START_CHARACTERISTIC, oadProperties);
        characteristic(oad, GattAttributes.SECONDARY_CHARACTERISTIC, oadProperties);
        characteristic(oad, GattAttributes.EXTRA_CHARACTERISTIC_1,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(oad, GattAttributes.EXTRA_CHARACTERISTIC_2,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        services = new BluetoothGattService[]{patch, oad};

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Puts its advertisement (flags, complete local name) on the air for the phone's LE scanner. */
    public void advertise(int rssi) {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09;
        System.arraycopy(name, 0, adv, 5, name.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime()));
    }

    private synchronized void accept(final BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        for (BluetoothGattService s : services) {
            shadowOf(newGatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
        }
        // The patch hears what the app writes through the link's callback.
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(this, newGatt, appCallback));
        air.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (FitPatchH1.this) {
                    // a link the app closed while it was coming up never comes up (no callbacks after close)
                    if (!inRange || shadowOf(newGatt).isClosed()) {
                        return;
                    }
                    gatt = newGatt;
                    app = appCallback;
                    mtu = DEFAULT_MTU;
                    connections++;
                }
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Links that came up so far. */
    public synchronized int connections() {
        return connections;
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /**
     * The patch leaves the phone's range: its link is lost without the phone hearing of it (writes
     * go unanswered) and it accepts no connection until it is back.
     */
    public synchronized void outOfRange() {
        inRange = false;
        gatt = null;
        app = null;
    }

    public synchronized void backInRange() {
        inRange = true;
    }

    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    public synchronized void setFirmware(String version) {
        firmware = version;
    }

    public synchronized void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    /** A clock that no longer takes the time it is set to: the time lock is answered with the old time. */
    /** The electrodes come off the skin (true) or go back on. */
    public synchronized void setLeadOff(boolean off) {
        leadOff = off;
    }

    public synchronized void setClockFault(boolean fault) {
        clockFault = fault;
    }

    public synchronized boolean isMeasuring() {
        return measuring;
    }

    /**
     * The patch worn away from the phone in the offline mode: it records seconds of ECG for the
     * record and a patient mark at each of the given seconds.
     */
    public synchronized void recordOffline(int recordId, int seconds, int... markSeconds) {
        offlineRecordId = recordId;
        ecgDelivered = false;
        eventsDelivered = false;
        long start = offlineEcg.size() / 2;
        for (int i = 0; i < seconds * SAMPLE_RATE; i++) {
            writeSample(offlineEcg, nextSample());
        }
        for (int mark : markSeconds) {
            // type, sample index, duration (one second)
            byte[] event = new byte[8];
            event[1] = EVENT_MARK;
            putInt(event, 2, (int) start + mark * SAMPLE_RATE);
            event[6] = (byte) (SAMPLE_RATE >> 8);
            event[7] = (byte) SAMPLE_RATE;
            offlineEvents.write(event, 0, event.length);
        }
    }

    /** The ECG bytes it holds (two per sample). */
    public synchronized byte[] offlineEcg() {
        return offlineEcg.toByteArray();
    }

    public synchronized byte[] offlineEvents() {
        return offlineEvents.toByteArray();
    }

    /** The firmware image the last update wrote (null before one). */
    public synchronized byte[] firmwareImage() {
        return image == null ? null : Arrays.copyOf(image, imageLength);
    }

    /** Switches the patch off: no more air, no more connections. */
    public synchronized void shutdown() {
        inRange = false;
        gatt = null;
        air.shutdownNow();
    }

    // ---- the link ----

    final void onWritten(final BluetoothGatt from, final BluetoothGattCharacteristic c, byte[] value) {
        if (value == null) {
            return;
        }
        final byte[] bytes = value.clone();
        air.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (FitPatchH1.this) {
                    if (from == gatt) {
                        receive(c, bytes);
                    }
                }
            }
        });
    }

    final synchronized void onMtu(BluetoothGatt from, int newMtu) {
        if (from == gatt) {
            mtu = newMtu;
        }
    }

    private void receive(BluetoothGattCharacteristic c, byte[] bytes) {
        byte[] frame = DataCoder.Decode(bytes);
        if (frame.length < 6 || (frame[0] & 0xFF) != 0xFF) {
            return;
        }
        int length = frame[1] & 0xFF;
        if (frame.length < length + 6) {
            return;
        }
        byte sum = 0;
        for (int i = 0; i < length + 5; i++) {
            sum += frame[i];
        }
        if (sum != frame[length + 5]) {
            return;
        }
        byte type = (byte) (frame[2] & 0x3F);
        byte seq = frame[3];
        byte command = frame[4];
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + length);
        if (type == BleRequest.TYPE_OAD) {
            oad(c, seq, command, data);
        } else if (type == BleRequest.TYPE_COMMAND) {
            command(seq, command, data);
        }
    }

    private void command(byte seq, byte command, byte[] data) {
        switch (command) {
            case BleRequest.CMD_BATTERY:
                reply(seq, command, new byte[]{(byte) battery});
                break;
            case BleRequest.CMD_DEVICE_INFO:
                reply(seq, command, serial.getBytes(StandardCharsets.US_ASCII));
                break;
            case BleRequest.CMD_FITPATCH_INFO:
                reply(seq, command, model.getBytes(StandardCharsets.US_ASCII));
                break;
            case BleRequest.CMD_VERSION:
            case BleRequest.CMD_FIRMWARE_QUERY:
            case BleRequest.CMD_FIRMWARE_VERSION:
                reply(seq, command, firmware.getBytes(StandardCharsets.US_ASCII));
                break;
            case BleRequest.CMD_MEASURE_STATE:
            case BleRequest.CMD_GET_ECG_POWER:
                reply(seq, command, new byte[]{(byte) (measuring ? 1 : 0)});
                break;
            case BleRequest.CMD_STATUS:
                reply(seq, command, new byte[]{(byte) workMode, (byte) (offlineSize() > 0 ? 1 : 0)});
                break;
            case BleRequest.CMD_DEVICE_CONFIG:
                reply(seq, command, new byte[]{(byte) highPass, (byte) led});
                break;
            case BleRequest.CMD_BYTE:
            case BleRequest.CMD_CONTROL:
                reply(seq, command, data);
                break;
            case BleRequest.CMD_START_MEASURE:
                setMeasuring(data.length > 0 && data[0] == 1, recordId);
                reply(seq, command, data);
                break;
            case BleRequest.CMD_PACE:
                pacemaker = data.length > 0 && data[0] == 1;
                reply(seq, command, data);
                break;
            case BleRequest.CMD_POWER:
                // with an empty battery it doesn't power on and answers nothing
                if (data.length >= 5 && (data[0] != 1 || battery > 0)) {
                    setMeasuring(data[0] == 1, getInt(data, 1));
                    reply(seq, command, new byte[]{data[0]});
                }
                break;
            case BleRequest.CMD_POWER_OFF:
                setMeasuring(false, recordId);
                reply(seq, command, new byte[0]);
                break;
            case BleRequest.CMD_GET_WORK_MODE:
                reply(seq, command, new byte[]{(byte) workMode});
                break;
            case BleRequest.CMD_GET_OFFLINE_SIZE:
                byte[] size = new byte[4];
                putInt(size, 0, offlineSize());
                reply(seq, command, size);
                break;
            case BleRequest.CMD_OFFLINE:
                if (data.length == 0) {
                    deleteOffline();
                    workMode = 2;
                } else {
                    workMode = data[0];
                }
                reply(seq, command, new byte[]{(byte) workMode});
                break;
            case BleRequest.CMD_OFFLINE_TIME:
                if (data.length > 0) {
                    offlineTimeMode = data[0];
                }
                reply(seq, command, new byte[]{(byte) offlineTimeMode});
                break;
            case BleRequest.CMD_OFFLINE_TIME_LOCK:
                if (data.length == 6) {
                    if (!clockFault) {
                        clock = data.clone();
                    }
                    reply(seq, command, clock);
                }
                break;
            case BleRequest.CMD_DELETE_OFFLINE:
                deleteOffline();
                reply(seq, command, new byte[0]);
                break;
            case BleRequest.CMD_RECORDED_DATA:
                if (data.length >= 4) {
                    pull(seq, command, getInt(data, 0));
                }
                break;
            case BleRequest.CMD_ECG_INDEX_ACK:
                if (data.length >= 4) {
                    long index = getInt(data, 0) & 0xFFFFFFFFL;
                    if (pulling == DATA_OFFLINE && index >= offlineEcg.size() / 2) {
                        ecgDelivered = true;
                    } else if (pulling == DATA_EVENT && index >= offlineEvents.size() / 2) {
                        eventsDelivered = true;
                    }
                }
                break;
            default:
                // a command the patch doesn't know goes unanswered
                break;
        }
    }

    private int offlineSize() {
        return (ecgDelivered ? 0 : offlineEcg.size()) + (eventsDelivered ? 0 : offlineEvents.size());
    }

    private void deleteOffline() {
        offlineEcg.reset();
        offlineEvents.reset();
        ecgDelivered = false;
        eventsDelivered = false;
    }

    /**
     * Answers a pull with the record id and the number of units to come, then streams them from the
     * start index: the ECG until the app acknowledged all of it, then the events.
     */
    private void pull(byte seq, byte command, int start) {
        final byte[] part;
        final int unit;
        if (!ecgDelivered && offlineEcg.size() > 0) {
            pulling = DATA_OFFLINE;
            part = offlineEcg.toByteArray();
            unit = 4;
        } else if (!eventsDelivered && offlineEvents.size() > 0) {
            pulling = DATA_EVENT;
            part = offlineEvents.toByteArray();
            unit = 2;
        } else {
            reply(seq, command, new byte[0]);
            return;
        }
        final byte kind = pulling;
        byte[] answer = new byte[8];
        putInt(answer, 0, offlineRecordId);
        putInt(answer, 4, part.length / 2);
        reply(seq, command, answer);

        // bytes of samples or events per frame: the ATT payload less the frame header, checksum and
        // index, in whole 2-byte units
        final int chunk = (Math.min(mtu - 3, 255) - 6 - unit) & ~1;
        final BluetoothGatt link = gatt;
        int delay = 20;
        for (int offset = start * 2; offset < part.length; offset += chunk, delay += 2) {
            final int from = offset;
            air.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (FitPatchH1.this) {
                        if (gatt != link) {
                            return;
                        }
                        int n = Math.min(chunk, part.length - from);
                        byte[] data = new byte[unit + n];
                        if (unit == 4) {
                            putInt(data, 0, from / 2);
                        } else {
                            data[0] = (byte) (from / 2 >> 8);
                            data[1] = (byte) (from / 2);
                        }
                        System.arraycopy(part, from, data, unit, n);
                        send(notify, (byte) (BleRequest.TYPE_COMMAND | FLAG_NOTIFY), sequence++, kind, data);
                        if (from + n >= part.length) {
                            byte[] index = new byte[4];
                            putInt(index, 0, part.length / 2);
                            send(notify, (byte) (BleRequest.TYPE_COMMAND | FLAG_NOTIFY), sequence++, DATA_INDEX_QUERY, index);
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void setMeasuring(boolean on, int record) {
        recordId = record;
        if (on == measuring) {
            return;
        }
        measuring = on;
        if (liveStream != null) {
            liveStream.cancel(false);
            liveStream = null;
        }
        if (!on) {
            return;
        }
        if (workMode == 2) {
            offlineRecordId = record;
            ecgDelivered = false;
            eventsDelivered = false;
        }
        final int perFrame = 10;
        liveStream = air.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (FitPatchH1.this) {
                    ByteArrayOutputStream samples = new ByteArrayOutputStream();
                    for (int i = 0; i < perFrame; i++) {
                        writeSample(samples, nextSample());
                    }
                    if (workMode == 2) {
                        offlineEcg.write(samples.toByteArray(), 0, samples.size());
                    } else {
                        send(notify, (byte) (BleRequest.TYPE_COMMAND | FLAG_NOTIFY), sequence++, DATA_LIVE, samples.toByteArray());
                    }
                }
            }
        }, 0, perFrame * 1000 / SAMPLE_RATE, TimeUnit.MILLISECONDS);
    }

    // ---- firmware update ----

    private void oad(BluetoothGattCharacteristic c, byte seq, byte command, byte[] data) {
        if (command == BleRequest.CMD_OAD_START) {
            image = new byte[128 * 1024];
            imageLength = 0;
            nextBlock = 0;
            // status 0: block 0 wanted
            send(c, (byte) (BleRequest.TYPE_OAD | FLAG_ACK), seq, BleRequest.CMD_OAD_START, new byte[]{0, 0});
        } else if (command == BleRequest.CMD_OAD_BLOCK && image != null && data.length > 2) {
            int number = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            int size = data.length - 2;
            int want = nextBlock;
            if (number == nextBlock && (number + 1) * size <= image.length) {
                System.arraycopy(data, 2, image, number * size, size);
                if (number == 0) {
                    imageLength = ((data[2 + 7] & 0xFF) << 8 | data[2 + 6] & 0xFF) * 4;
                }
                want = ++nextBlock;
            }
            if (imageLength < 16 || imageLength > image.length) {
                want = 0xFFFD;
            } else if (nextBlock * size >= imageLength) {
                want = crcOk() ? 0xFFFF : 0xFFFE;
            }
            send(c, (byte) (BleRequest.TYPE_OAD | FLAG_ACK), seq, BleRequest.CMD_OAD_BLOCK,
                    new byte[]{(byte) (want >> 8), (byte) want});
        }
    }

    private boolean crcOk() {
        int crc = 0;
        for (int i = 4; i < imageLength; i++) {
            crc = crc16(crc, image[i]);
        }
        crc = crc16(crc16(crc, (byte) 0), (byte) 0);
        return crc == ((image[1] & 0xFF) << 8 | image[0] & 0xFF);
    }

    static int crc16(int crc, byte data) {
        for (int bit = 7; bit >= 0; bit--) {
            boolean top = (crc & 0x8000) != 0;
            crc = (crc << 1 | (data >> bit & 1)) & 0xFFFF;
            if (top) {
                crc ^= 0x1021;
            }
        }
        return crc;
    }

    /**
     * A firmware file for this patch as its maker's build would give it: Intel HEX of the image, which
     * is a 12-byte header (CRC, CRC shadow FFFF, version, length in 4-byte words, "FPH1") and the code,
     * padded with FF to whole 12-byte blocks.
     */
    public static byte[] firmwareHex(int version, byte[] code) {
        int length = (12 + code.length + 11) / 12 * 12;
        byte[] img = new byte[length];
        Arrays.fill(img, (byte) 0xFF);
        img[4] = (byte) version;
        img[5] = (byte) (version >> 8);
        img[6] = (byte) (length / 4);
        img[7] = (byte) (length / 4 >> 8);
        System.arraycopy("FPH1".getBytes(StandardCharsets.US_ASCII), 0, img, 8, 4);
        System.arraycopy(code, 0, img, 12, code.length);
        int crc = 0;
        for (int i = 4; i < length; i++) {
            crc = crc16(crc, img[i]);
        }
        crc = crc16(crc16(crc, (byte) 0), (byte) 0);
        img[0] = (byte) crc;
        img[1] = (byte) (crc >> 8);
        StringBuilder hex = new StringBuilder();
        for (int at = 0; at < length; at += 16) {
            int n = Math.min(16, length - at);
            int sum = n + (at >> 8) + at;
            hex.append(String.format(":%02X%04X00", n, at));
            for (int i = 0; i < n; i++) {
                hex.append(String.format("%02X", img[at + i] & 0xFF));
                sum += img[at + i] & 0xFF;
            }
            hex.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        hex.append(":00000001FF\r\n");
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- frames ----

    private void reply(byte seq, byte command, byte[] data) {
        send(notify, (byte) (BleRequest.TYPE_COMMAND | FLAG_ACK), seq, command, data);
    }

    /** Sends one frame, if the link is up and the app enabled notifications of the characteristic. */
    private void send(BluetoothGattCharacteristic c, byte type, byte seq, byte command, byte[] data) {
        if (gatt == null || app == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        BluetoothGattDescriptor config = c.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] frame = new byte[Math.max(16, data.length + 6)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) data.length;
        frame[2] = type;
        frame[3] = seq;
        frame[4] = command;
        System.arraycopy(data, 0, frame, 5, data.length);
        byte sum = 0;
        for (int i = 0; i < data.length + 5; i++) {
            sum += frame[i];
        }
        frame[data.length + 5] = sum;
        byte[] value = DataCoder.Encode(frame);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    // ---- the synthetic ECG ----

    /** The next sample in ECG units: Gaussian P, Q, R, S and T waves of a beat every 60/heartRate s. */
    private int nextSample() {
        double beat = 60.0 / heartRate;
        double t = (synthIndex++ / (double) SAMPLE_RATE) % beat / beat;
        double mv = wave(t, 0.15, 0.12, 0.04) + wave(t, 0.33, -0.12, 0.012) + wave(t, 0.36, 1.2, 0.014)
                + wave(t, 0.39, -0.25, 0.012) + wave(t, 0.62, 0.3, 0.06);
        return (int) Math.max(-2048, Math.min(2047, Math.round(mv * UNITS_PER_MV)));
    }

    private static double wave(double t, double centre, double height, double width) {
        double d = (t - centre) / width;
        return height * Math.exp(-d * d / 2);
    }

    private void writeSample(ByteArrayOutputStream out, int sample) {
        if (leadOff) {
            out.write(0x80 | 0x07);
            out.write(0xFF);
            return;
        }
        out.write(sample >> 8 & 0x0F);
        out.write(sample & 0xFF);
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (3 - i) * 8);
        }
    }

    private static int getInt(byte[] bytes, int at) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | bytes[at + i] & 0xFF;
        }
        return value;
    }

    /** The phone's side of the link: every GATT event goes to the app; writes and MTU also reach the patch. */
    static final class Link extends BluetoothGattCallback {
        final FitPatchH1 patch;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(FitPatchH1 patch, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.patch = patch;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            patch.onWritten(gatt, c, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            patch.onMtu(gatt, mtu);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
