/*
 * Tests BleManager, both directly and through TorvovikBleManager, against WeCardioHost
 * advertisers, with Robolectric's main looper driving time. setUp enables the adapter and inits
 * the singleton, and tearDown destroys it, so these steps bracket every test. The cases cover the
 * default scan rule and its timeout, a long write split into packets, and connect retries that end
 * in a timeout. Every callback only records what it gets, and the looper is idled or advanced
 * before each group of assertions.
 */
package com.torvovik.blecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.torvovik.ble.TorvovikBleManager;
import com.torvovik.ble.callback.TorvovikBleScanCallback;
import com.torvovik.blecore.callback.BleGattCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.TimeoutException;
import com.torvovik.blecore.scan.BleScanRuleConfig;
import com.torvovik.device.TorvovikDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * names gets every reported device's name; finished gets the result count of each
     * onScanFinished, so its size is the number of finished scans.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Integer> finished = new ArrayList<>();

    /**
     * One collector serves both scans of the first test, so names is cleared between them while
     * finished keeps counting.
     */
    private final TorvovikBleScanCallback collect = new TorvovikBleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
        }

        @Override
        public void onScanning(TorvovikDevice device) {
            names.add(device.getDeviceName());
        }

        @Override
        public void onScanFinished(List<TorvovikDevice> results) {
            finished.add(results.size());
        }
    };

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that leave a connection up or a scan running.
        TorvovikBleManager.getInstance().destroy();
    }

    @Test
    public void defaultRuleFindsEveryModelByFuzzyNameAndEndsAtTheTimeout() {
        // Of these three names, the assertions expect two to be reported under the default rule,
        // "WeCardio STD" among them.
        new WeCardioHost("WeCardio STD", "C0:00:00:00:01:01", new byte[]{1}).advertise(-50);
        new WeCardioHost("BeneCheck PLUS-3", "C0:00:00:00:01:02", new byte[]{1}).advertise(-50);
        new WeCardioHost("Mi Band 4", "C0:00:00:00:01:03", new byte[]{1}).advertise(-50);
        // No rule has been set yet, so the default applies; the 3000 here is the scan's duration
        // in ms.
        TorvovikBleManager.getInstance().scan(collect, 3000);
        // idle() does not move the clock: results arrive, but the 3000 ms timer has not fired, so
        // no scan has finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, names.size());
        assertTrue(names.contains("WeCardio STD"));
        assertTrue(finished.isEmpty());

        // Advancing by exactly the duration fires the timer, and the one finished scan hands over
        // both devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, finished.size());
        assertEquals(2, (int) finished.get(0));

        names.clear();
        // With false as the first argument, the partial name "WeCardio ST" matches none of the
        // hosts. Because TorvovikBleManager.scan below still obeys it and ends after the rule's
        // 1000 ms, a rule set on BleManager governs both managers.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setDeviceName(false, "WeCardio ST").setScanTimeOut(1000).build());
        TorvovikBleManager.getInstance().scan(collect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(names.isEmpty());
        assertEquals(2, finished.size());
    }

    @Test
    public void longWriteGoesOutInPacketsOfTheSplitSize() {
        // Service 0xFFF0 and characteristic 0xFFF1 are the 16-bit forms of the 128-bit UUIDs used
        // in the write below, which are built on the Bluetooth base UUID.
        WeCardioHost host = new WeCardioHost("WeCardio LTS", "C0:00:00:00:01:11", new byte[]{1})
                .addCharacteristic(0xFFF0, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BleDevice device = new BleDevice(host.device());
        // NoGattCallback throws on a connect failure during idle, so reaching the write means the
        // link came up.
        BleManager.getInstance().connect(device, new NoGattCallback());
        shadowOf(Looper.getMainLooper()).idle();

        // Bytes valued 0..44, so the pieces put back together can be compared byte for byte.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final List<String> counts = new ArrayList<>();
        // 45 bytes arriving as three packets whose last host write is 5 bytes fixes the split size
        // at 20: 20 + 20 + 5.
        BleManager.getInstance().write(device, "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb", data, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        counts.add(current + "/" + total);
                        written.write(justWrite, 0, justWrite.length);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        throw new AssertionError(exception.toString());
                    }
                });
        // The device counts as busy once the write is queued, before the looper has sent any
        // packet.
        assertTrue(BleManager.getInstance().isDeviceBusy(device));
        shadowOf(Looper.getMainLooper()).idle();

        // Packets are reported in order as current/total, their pieces rebuild the data exactly,
        // and the busy flag clears at the end.
        assertEquals("[1/3, 2/3, 3/3]", counts.toString());
        assertArrayEquals(data, written.toByteArray());
        assertEquals(5, host.lastWritten().length);
        assertTrue(!BleManager.getInstance().isDeviceBusy(device));
    }

    @Test
    public void silentDeviceFailsWithTimeoutAfterItsRetries() {
        // One retry 1000 ms after a failed attempt and 2000 ms per attempt; setReConnectCount
        // returns the manager, so the setters chain.
        BleManager.getInstance().setReConnectCount(1, 1000).setConnectOverTime(2000);
        final List<BleException> failures = new ArrayList<>();
        // No host serves this address, so every attempt runs to its timeout.
        BleDevice device = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:01:21"));
        BleManager.getInstance().connect(device, new NoGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                failures.add(exception);
            }
        });
        // First attempt (2000 ms) plus retry delay (1000 ms): a second GATT has been opened for
        // the retry, and nothing has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000 + 1000));
        assertTrue(failures.isEmpty());
        assertEquals(2, shadowOf(device.getDevice()).getBluetoothGatts().size());
        // 2000 ms more times out the retry; with its one retry spent, exactly one TimeoutException
        // reaches onConnectFail, for 5000 ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, failures.size());
        assertTrue(failures.get(0) instanceof TimeoutException);
        assertTrue(!BleManager.getInstance().isConnected(device));
    }

    /**
     * Ignores every event except a connect failure, which becomes an AssertionError with the
     * exception's text; the retry test overrides onConnectFail to collect failures instead.
     */
    private static class NoGattCallback extends BleGattCallback {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            throw new AssertionError(exception.toString());
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        }
    }
}
