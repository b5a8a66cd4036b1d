/*
 * Checks the device layer across several heart, pressure and oxygen models. In the BLE tests, a
 * TorvovikDevice is created from a named host whose GATT characteristics and values the test sets,
 * connected through the connect helper and fed notifications, with the main looper idled after
 * each step so that queued BLE callbacks run. Each of those tests enables the shadow Bluetooth
 * adapter, initialises TorvovikBleManager first and destroys it at the end. The other tests call
 * converters, HolterTask and model classes directly with hand-built byte frames or sample arrays
 * and check the points, codes, files or records that come out.
 */
package com.torvovik.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.torvovik.ble.TorvovikBleManager;
import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.device.callback.BloodPressureListener;
import com.torvovik.device.callback.OnAddPointListener;
import com.torvovik.device.data.BloodPressureData;
import com.torvovik.device.data.BloodPressureError;
import com.torvovik.jni.callback.HeatRateListener;
import com.torvovik.util.MD5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
public class TorvovikDeviceTest {

    @Test
    public void stdStreamsPointsThroughItsConverterAndReadsItsBattery() {
        // Bluetooth is switched on in the shadow adapter before the manager is initialised with
        // the application.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        // The host has a notify characteristic 0xFFB2 for the stream and the standard battery
        // level 0x2A19, whose value is set to 87.
        WeCardioHost std = new WeCardioHost("WeCardio STD", "C0:00:00:00:00:11", new byte[]{7})
                .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .addCharacteristic(0x180F, 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ);
        std.setValue(0x2A19, new byte[]{87});

        TorvovikDevice device = TorvovikDevice.create(new BleDevice(std.device()));
        // For this host, create yields a device sampling at 200.
        assertEquals(200, device.getSampling());
        final List<Integer> points = new ArrayList<>();
        final List<Integer> rates = new ArrayList<>();
        device.setOnAddPointListener(new OnAddPointListener() {
            @Override
            public void onAddPoint(int point, int passageNumber) {
                // Every point must report passage 1.
                assertEquals(1, passageNumber);
                points.add(point);
            }
        });
        device.setHeatRateListener(new HeatRateListener() {
            @Override
            public void onReceiver(int heartRate) {
                rates.add(heartRate);
            }
        });
        // Connection runs to completion here; isConnected must then hold.
        connect(device);
        assertTrue(device.isConnected());

        final float[] progress = new float[1];
        TorvovikBleDataCallback dataCallback = new TorvovikBleDataCallback() {
            @Override
            public void onDataChanged(byte[] data) {
            }

            @Override
            public void onDataFailure(BleException exception) {
                throw new AssertionError(exception.toString());
            }

            @Override
            public void onDataSuccess() {
            }

            @Override
            public void onDataProgress(float p) {
                progress[0] = p;
            }
        };
        device.getData(dataCallback);
        shadowOf(Looper.getMainLooper()).idle();
        // streamStd sends 300 packets at 75 and must return 300; idling afterwards delivers them
        // to the device.
        assertEquals(300, std.streamStd(0xFFB2, 300, 75));
        shadowOf(Looper.getMainLooper()).idle();

        // Points must match what the host sent, in order; progress reaches 15 after 300 packets,
        // and the record holds 20 bytes per packet, 6000.
        assertEquals(std.sentPoints(), points);
        assertEquals(15f, progress[0], 0.01f);
        assertEquals(300 * 20, device.getRecordData().length);
        // Heart rate must be reported several times and settle within 3 of the streamed 75.
        assertTrue(rates.size() > 5);
        assertEquals(75, rates.get(rates.size() - 1), 3);
        // a section asked to keep its progress carries the clock on
        device.getData(dataCallback, true, 1);
        shadowOf(Looper.getMainLooper()).idle();
        std.streamStd(0xFFB2, 20, 75);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16f, progress[0], 0.01f);

        final int[] battery = new int[1];
        device.getBattery(new BatteryCallback() {
            @Override
            public void onSuccess(int level) {
                battery[0] = level;
            }

            @Override
            public void onError(BleException exception) {
                throw new AssertionError(exception.toString());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(87, battery[0]);

        // Closing must drop the host's connection.
        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!std.isConnected());
        // destroy tears down the shared manager that the next test initialises again.
        TorvovikBleManager.getInstance().destroy();
    }

    @Test
    public void sixLTakesItsHeartRateFromTheDecodedSamples() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        WeCardioHost sixL = new WeCardioHost("WeCardio 6L", "C0:00:00:00:00:61", new byte[]{7})
                .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        TorvovikDevice device = TorvovikDevice.create(new BleDevice(sixL.device()));
        final List<Integer> rates = new ArrayList<>();
        device.setHeatRateListener(new HeatRateListener() {
            @Override
            public void onReceiver(int heartRate) {
                rates.add(heartRate);
            }
        });
        connect(device);
        device.getData(new TorvovikBleDataCallback() {
            @Override
            public void onDataChanged(byte[] data) {
            }

            @Override
            public void onDataFailure(BleException exception) {
                throw new AssertionError(exception.toString());
            }

            @Override
            public void onDataSuccess() {
            }

            @Override
            public void onDataProgress(float p) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // 12 samples of 13 bits a packet: the top bits in bytes 0 and 1 after the counter, then for
        // each pair a low byte, a byte of both high nibbles and a low byte; a battery packet between
        for (int p = 0; p < 300; p++) {
            byte[] packet = new byte[20];
            // The packet counter sits in the high nibble of byte 0 and cycles from 0 to 7.
            packet[0] = (byte) ((p % 8) << 4);
            for (int n = 0; n < 12; n++) {
                int v = sixL.nextSample(200, 75, 840, 4096);
                // Bit 12 of sample n lands at overall bit n + 4, counted from the top bit of byte
                // 0: sample 0 at byte 0 bit 3, sample 4 at byte 1 bit 7, sample 11 at byte 1 bit
                // 0.
                packet[(n + 4) / 8] |= (byte) ((v >> 12 & 1) << (7 - (n + 4) % 8));
                // The low byte of sample n goes to 2 + n/2*3 + n%2*2: samples 0 and 1 at bytes 2
                // and 4, sample 11 at byte 19.
                packet[2 + n / 2 * 3 + n % 2 * 2] = (byte) v;
                // Bits 8 to 11 of an even sample fill the high nibble and an odd sample's fill the
                // low nibble of byte 3 + n/2*3, so samples 0 and 1 share byte 3 and samples 10 and
                // 11 share byte 18.
                packet[3 + n / 2 * 3] |= (byte) ((v >> 8 & 0x0F) << (n % 2 == 0 ? 4 : 0));
            }
            sixL.notify(0xFFB2, packet);
            // A battery packet follows packets 0, 50, ..., 250, so six of them are mixed in among
            // the 300 sample packets.
            if (p % 50 == 0) {
                sixL.notify(0xFFB2, new byte[]{(byte) 0xB2, 0x30, (byte) 0xFF, 0x7F, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The rate must settle within 3 of the 75 that nextSample was given.
        assertTrue(rates.size() > 5);
        assertEquals(75, rates.get(rates.size() - 1), 3);
        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        TorvovikBleManager.getInstance().destroy();
    }

    @Test
    public void ksOximeterStartedWhileTheLinkIsBusyStillReads() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        WeCardioHost ks = new WeCardioHost("KS M6100P", "C0:00:00:00:00:31", new byte[]{1})
                .addCharacteristic(0xFFF0, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_READ)
                .addCharacteristic(0xFFF0, 0xFFF2, BluetoothGattCharacteristic.PROPERTY_WRITE)
                .addCharacteristic(0xFFF0, 0xFFF3, BluetoothGattCharacteristic.PROPERTY_READ)
                .addCharacteristic(0x180F, 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ);
        // Both readable characteristics get values, so reads of them return data.
        ks.setValue(0xFFF1, new byte[]{3, 2, 0});
        ks.setValue(0xFFF3, new byte[]{3, 3, 0});
        ks.setValue(0x2A19, new byte[]{87});
        TorvovikDevice device = TorvovikDevice.create(new BleDevice(ks.device()));
        connect(device);
        // a battery read still waits for its answer when the polling starts
        BleManager.getInstance().read(device.getBleDevice(), "0000180f-0000-1000-8000-00805f9b34fb",
                "00002a19-0000-1000-8000-00805f9b34fb", new BleReadCallback() {
                    public void onReadSuccess(byte[] data) {
                    }

                    public void onReadFailure(BleException exception) {
                    }
                });
        assertTrue(BleManager.getInstance().isDeviceBusy(device.getBleDevice()));
        // read answers come on the main looper, which this thread idles
        final List<byte[]> read = new ArrayList<>();
        device.getData(new TorvovikBleDataCallback() {
            public void onDataChanged(byte[] data) {
                read.add(data);
            }

            public void onDataFailure(BleException exception) {
            }

            public void onDataSuccess() {
            }

            public void onDataProgress(float p) {
            }
        });
        // Polls up to 100 times 20 ms, idling the main looper each time so that queued reads and
        // their answers run.
        for (int i = 0; i < 100 && read.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        TorvovikBleManager.getInstance().destroy();
        // Asserted only after close and destroy, so cleanup runs even when nothing was read.
        assertTrue(!read.isEmpty());
    }

    @Test
    public void lostPacketsAreFilledOneForOneUpToTheBatteryCount() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        // The same loss pattern runs against three models, each on its own address.
        String[] names = {"WeCardio UN", "WeCardio UN+", "WeCardio X3"};
        for (int d = 0; d < names.length; d++) {
            WeCardioHost host = new WeCardioHost(names[d], "C0:00:00:00:00:3" + d, new byte[]{7})
                    .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            TorvovikDevice device = TorvovikDevice.create(new BleDevice(host.device()));
            connect(device);
            final List<byte[]> blocks = new ArrayList<>();
            device.getData(new TorvovikBleDataCallback() {
                @Override
                public void onDataChanged(byte[] data) {
                    blocks.add(data);
                }

                @Override
                public void onDataFailure(BleException exception) {
                    throw new AssertionError(exception.toString());
                }

                @Override
                public void onDataSuccess() {
                }

                @Override
                public void onDataProgress(float p) {
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            host.notify(0xFFB2, new byte[]{(byte) 0xB2, (byte) 254});
            // 46 packets numbered 0, 1, 2, 5, 6, 7, 0, ...: packets 3 and 4 are lost
            for (int p = 0; p < 46; p++) {
                // p < 3 gives 0, 1, 2, and then (p + 2) % 8 gives 5, 6, 7, 0, ...; with the two
                // missing numbers, the 46 packets span 48 slots, six full cycles of 8.
                host.notify(0xFFB2, ecgPacket(p < 3 ? p : (p + 2) % 8));
            }
            host.notify(0xFFB2, new byte[]{(byte) 0xB2, (byte) 255});
            // the battery packet numbered 0 is lost: 96 ECG packets until the one numbered 1
            for (int p = 0; p < 96; p++) {
                // 96 packets are twelve full cycles of the counter, with no numbers missing.
                host.notify(0xFFB2, ecgPacket(p % 8));
            }
            host.notify(0xFFB2, new byte[]{(byte) 0xB2, (byte) 1});
            shadowOf(Looper.getMainLooper()).idle();

            int zeros = 0;
            for (byte[] block : blocks) {
                // Received packets begin with num << 4 | 1, which is never zero, so a block
                // starting with zero is counted as a filled one.
                if (block[0] == 0) zeros++;
            }
            // 48 blocks from the first run (46 plus 2 filled) and 96 from the second: the skipped
            // battery number adds no blocks, and only the two lost ECG packets are filled.
            assertEquals(names[d], 48 + 96, blocks.size());
            assertEquals(names[d], 2, zeros);
            device.close();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TorvovikBleManager.getInstance().destroy();
    }

    /** An ECG packet numbered num whose 12 samples are all non-zero. */
    /** Connects to the stand-in device; a failed connection fails the test. */
    private static void connect(TorvovikDevice device) {
        // The callback fails the test on a connect failure; the idle afterwards lets the
        // connection complete before the helper returns.
        device.connect(new TorvovikBleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(TorvovikDevice d, BleException exception) {
                throw new AssertionError(exception.toString());
            }

            @Override
            public void onConnectSuccess(TorvovikDevice d, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, TorvovikDevice d, BluetoothGatt gatt, int status) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] ecgPacket(int num) {
        byte[] packet = new byte[20];
        Arrays.fill(packet, (byte) 0x11);
        // The number takes the high nibble and the low nibble is 1, so byte 0 is never zero; the
        // other 19 bytes are 0x11.
        packet[0] = (byte) (num << 4 | 0x01);
        return packet;
    }

    @Test
    public void x3FiltersTheBaselineOutOfARecord() {
        // Built from a name alone, with no BLE device, to reach its filter directly.
        TorvovikDevice x3 = TorvovikDevice.create("WeCardio X3");
        // 10 s at 320 Hz: a 0.2 Hz drift of 2000 under a 10 Hz wave of 100
        int[] record = new int[3200];
        for (int i = 0; i < record.length; i++) {
            double t = i / 320.0;
            // Every sample rides on an offset of 5000; over 10 s the 0.2 Hz drift completes two
            // full cycles.
            record[i] = 5000 + (int) (2000 * Math.sin(2 * Math.PI * 0.2 * t) + 100 * Math.sin(2 * Math.PI * 10 * t));
        }
        int[] filtered = x3.ecgFragmentFilter(record);
        assertEquals(record.length, filtered.length);
        int max = 0;
        // The first and last 320 samples, one second at each end, are left out of the measurement.
        for (int i = 320; i < 2880; i++) max = Math.max(max, Math.abs(filtered[i]));
        // the drift of 2000 is down to a few percent, the 10 Hz wave stays
        assertTrue("max " + max, max > 90 && max < 200);
    }

    @Test
    public void oxygenResultFrameCutShortIsSkipped() {
        // a waveform frame of 26 bytes, a result frame of only 8 bytes, then the next header
        byte[] chunk = new byte[37];
        // Only the header bytes are filled in; the rest of the 26-byte waveform frame stays zero.
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFE, 24, 0, 0, (byte) 0x96}, 0, chunk, 0, 6);
        // The result frame starts at 26 and is cut off by the next header at 34, leaving 8 bytes;
        // the chunk ends three bytes into that next frame.
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFE, 6, 0, 0, (byte) 0x95, 97, 72, (byte) 0xFF, (byte) 0xFE, 3}, 0, chunk, 26, 11);
        // There is no assertion: the test passes as long as convert throws nothing on the short
        // frame and the truncated one after it.
        new BloodOxygenConverter().convert(new DataProvider(), chunk, 0, false);
    }

    @Test
    public void eightLFiltersOnceItsFilterIsOpened() {
        DataProvider provider = new DataProvider();
        final List<Integer> points = new ArrayList<>();
        provider.setOnAddPointListener((point, passage) -> points.add(point));
        WeCardioEightLConverter converter = new WeCardioEightLConverter();
        // Filtering is switched on before any data is converted.
        converter.openFilter(true);
        int[][] leads = new int[12][300];
        for (int[] lead : leads) Arrays.fill(lead, 2048);
        // Twelve leads of 300 equal samples at 2048 go in as a single call.
        converter.convert(provider, leads, 1, false);
        // the filter holds back its 200-sample delay and takes the flat baseline away
        assertEquals(12 * 100, points.size());
        // Per lead, 300 - 200 = 100 points come out, 1200 for twelve leads, and the first is
        // within 1 of zero.
        assertEquals(0, points.get(0), 1);
    }

    @Test
    public void holterWritesEveryChunkAndAsksACodeForEachMinutesFirst100Bytes() throws Exception {
        // getDataCode is overridden only to record each code. A concurrent list is used because
        // the task writes asynchronously, as the polling on the file length below shows.
        final List<String> codes = new CopyOnWriteArrayList<>();
        WeCardioUN un = new WeCardioUN() {
            @Override
            public void getDataCode(BleDevice bleDevice, String dataCode, TorvovikBleDataCallback callback) {
                codes.add(dataCode);
            }
        };
        File file = File.createTempFile("holter", ".dat");
        HolterTask task = HolterTask.getInstance();
        // HolterTask is a single shared instance; init gives it the output file and the model
        // whose getDataCode it calls.
        task.init(file, null, un);
        // One minute of data is sampling × 2 × 60 bytes; the three pieces add up to 100 + (minute
        // - 100) + 100 = minute + 100.
        int minute = un.getSampling() * 2 * 60;
        byte[] first = new byte[100];
        Arrays.fill(first, (byte) 1);
        byte[] second = new byte[100];
        Arrays.fill(second, (byte) 2);
        task.add(first);
        task.add(new byte[minute - 100]);
        task.add(second);
        // Waits up to 100 × 20 ms, two seconds, for every byte to reach the file before the task
        // is stopped.
        for (int i = 0; i < 100 && file.length() < minute + 100; i++) Thread.sleep(20);
        task.quit();
        assertEquals(minute + 100, file.length());
        // A code is asked for over the first 100 bytes of each minute: the ones that open the
        // first minute and the twos that open the second.
        assertEquals(Arrays.asList(MD5Utils.getMd5TempFile(first), MD5Utils.getMd5TempFile(second)), codes);
    }

    @Test
    public void unAskedForACodeWithNothingToDigestIsToldItFailed() {
        final List<BleException> failures = new ArrayList<>();
        // A null device and an empty code: the callback must be failed exactly once.
        new WeCardioUN().getDataCode(null, "", new TorvovikBleDataCallback() {
            public void onDataChanged(byte[] data) {
            }

            public void onDataFailure(BleException exception) {
                failures.add(exception);
            }

            public void onDataSuccess() {
            }

            public void onDataProgress(float p) {
            }
        });
        assertEquals(1, failures.size());
    }

    @Test
    public void holterWhoseFileCannotOpenDropsItsData() {
        HolterTask task = HolterTask.getInstance();
        // The parent directory does not exist, so the file cannot be opened.
        task.init(new File("/nonexistent/holter.dat"), null, new WeCardioUN());
        task.add(new byte[10]);
        // After data is added to a task whose file never opened, the task is not looping.
        assertTrue(!task.isLoop());
    }

    @Test
    public void ltsKeepsAMultiByteParameterChunkInItsBlock() {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // 7 characters, 21 bytes in UTF-8 (Android's default charset)
        params.put("apn", "中国移动物联网");
        byte[] bytes = new WeCardioLTS().paramsToBytes(0x33, params);
        // The 21-byte value must not push the output past one 20-byte block, and bytes 2 and 3 are
        // each expected to be 7.
        assertEquals(20, bytes.length);
        assertEquals(7, bytes[2]);
        assertEquals(7, bytes[3]);
    }

    @Test
    public void pressureWhileMeasuringReachesTheListenerInItsSlots() {
        DataProvider provider = new DataProvider();
        final int[] got = new int[2];
        provider.setBloodPressureListener(new BloodPressureListener() {
            @Override
            public void onBloodPressureChanged(int diastolic, int systolic) {
                got[0] = diastolic;
                got[1] = systolic;
            }

            @Override
            public void onDeviceReady() {
            }

            @Override
            public void onDeviceStop() {
            }

            @Override
            public void onDeviceRequestStart() {
            }

            @Override
            public void onDeviceStart() {
            }

            @Override
            public void onBloodPressureResult(BloodPressureData result) {
            }

            @Override
            public void onError(BloodPressureError error) {
            }
        });
        new BloodPressureConverter().convert(provider,
                new byte[]{(byte) 0xFF, (byte) 0xFA, 0, 0, 0, 0x54, 0, (byte) 131, 84, 0}, 0, false);
        assertEquals(84, got[0]);
        assertEquals(131, got[1]);
    }

    @Test
    public void pressureResultKeepsAPulseAbove127() {
        DataProvider provider = new DataProvider();
        BloodPressureConverter converter = new BloodPressureConverter();
        // Bytes 7, 9 and 10 carry 150, 95 and 130. As a signed byte 130 is -126, so the record
        // must read it unsigned to keep the pulse at 130.
        converter.convert(provider, new byte[]{(byte) 0xFF, (byte) 0xFA, 0, 0, 0, 0x55, 0, (byte) 150, 0, 95, (byte) 130, 0}, 0, false);
        // hr, diastolic, systolic, each 16-bit little-endian
        assertArrayEquals(new byte[]{(byte) 130, 0, 95, 0, (byte) 150, 0}, converter.getRecordData(provider));
    }

    @Test
    public void eightLWritesNoParametersWhenTheyAreNotNumbers() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        WeCardioHost host = new WeCardioHost("WeCardio 8L", "C0:00:00:00:00:41", new byte[]{7})
                .addCharacteristic(0xFFA1, 0xFFA2, BluetoothGattCharacteristic.PROPERTY_WRITE);
        TorvovikDevice device = TorvovikDevice.create(new BleDevice(host.device()));
        connect(device);
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // day is not a number while time is, and one bad value is enough for the whole write to be
        // refused.
        params.put("day", "seven");
        params.put("time", "1700000000000");
        final List<String> results = new ArrayList<>();
        device.setDeviceParameter(params, recordWrites(results));
        shadowOf(Looper.getMainLooper()).idle();
        // the failure is reported and nothing reaches the device
        assertEquals(Arrays.asList("failed"), results);
        org.junit.Assert.assertNull(host.lastWritten());
        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        TorvovikBleManager.getInstance().destroy();
    }

    /**
     * Each outcome appends a word to results, so the list shows the order of successes and
     * failures across several writes.
     */
    private static com.torvovik.ble.callback.TorvovikBleWriteCallback recordWrites(final List<String> results) {
        return new com.torvovik.ble.callback.TorvovikBleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] data) {
                results.add("written");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                results.add("failed");
            }
        };
    }

    @Test
    public void x3TellsTheCallerWhetherItsCommandsWereWritten() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        WeCardioHost host = new WeCardioHost("WeCardio X3", "C0:00:00:00:00:42", new byte[]{7})
                .addCharacteristic(0xFFC1, 0xFFC2, BluetoothGattCharacteristic.PROPERTY_WRITE);
        TorvovikDevice device = TorvovikDevice.create(new BleDevice(host.device()));
        connect(device);
        final List<String> results = new ArrayList<>();
        // Command 1 must be written to the host and reported as written.
        device.write(1, recordWrites(results));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("written"), results);
        // parameter index 1 has no payload, and the caller is told that the write failed
        device.setDeviceParameter(new java.util.HashMap<String, String>(), 1, recordWrites(results));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("written", "failed"), results);
        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        TorvovikBleManager.getInstance().destroy();
    }
}
