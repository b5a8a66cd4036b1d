/*
 * Runs TorvovikBleManager through one whole session under Robolectric: enable the adapter, init
 * the singleton, advertise a matching and a non-matching WeCardioHost, scan with a name rule,
 * cancel, connect to the found device, then destroy the manager. The callbacks only record into
 * local lists and arrays. Each step that needs queued main-thread work is followed by idling the
 * main looper, so the assertions read state only after that work has run.
 */
package com.torvovik.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.ble.callback.TorvovikBleScanCallback;
import com.torvovik.blecore.data.BleScanState;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.scan.BleScanRuleConfig;
import com.torvovik.device.TorvovikDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
public class TorvovikBleManagerTest {

    @Test
    public void scanFindsTheNamedDeviceWhichConnectsAndDestroyDropsTheLink() {
        // The adapter's shadow is switched on before init, so the manager starts against a
        // powered-on adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager manager = TorvovikBleManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // init is expected to leave the defaults of 10 reconnect attempts and a 15000 ms connect
        // timeout.
        assertEquals(10, manager.getReConnectCount());
        assertEquals(15000L, manager.getConnectOverTime());

        // The assertions below expect the bytes 0x12, 0x34, 0x56 to come back as the serial
        // "123456"; the host also offers one notifying characteristic.
        WeCardioHost patch = new WeCardioHost("WeCardio UN+", "C0:00:00:00:00:01", new byte[]{0x12, 0x34, 0x56})
                .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // This host's name is outside the rule and its signal (-40) is stronger, yet it must not
        // be reported.
        new WeCardioHost("Mi Band 4", "C0:00:00:00:00:02", new byte[]{1}).advertise(-40);
        patch.advertise(-61);
        // The rule keeps only hosts named "WeCardio UN+" and ends the scan after 5000 ms; the
        // clock is never advanced in this test, so that timeout never fires.
        manager.initScanRule(new BleScanRuleConfig.Builder().setDeviceName(true, "WeCardio UN+").setScanTimeOut(5000).build());

        final List<TorvovikDevice> seen = new ArrayList<>();
        final List<TorvovikDevice> found = new ArrayList<>();
        manager.scan(new TorvovikBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                assertTrue(success);
            }

            @Override
            public void onScanning(TorvovikDevice device) {
                seen.add(device);
            }

            @Override
            public void onScanFinished(List<TorvovikDevice> results) {
                found.addAll(results);
            }
        });
        // idle() runs only what is due now, so the advertisement is reported while the 5000 ms
        // timeout is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleScanState.STATE_SCANNING, manager.getScanSate());
        assertEquals(1, seen.size());
        assertEquals("WeCardio UN+", seen.get(0).getName());
        assertEquals("C0:00:00:00:00:01", seen.get(0).getAddress());
        assertEquals("123456", seen.get(0).getDeviceSerialNumber());
        assertEquals(-61, seen.get(0).getBleDevice().getRssi());

        // No idle follows cancelScan, so ending the scan must be synchronous: the state is already
        // idle and onScanFinished has been handed the same devices onScanning reported.
        manager.cancelScan();
        assertEquals(BleScanState.STATE_IDLE, manager.getScanSate());
        assertEquals(seen, found);

        // Index 0 marks onConnectSuccess and index 1 onDisConnected; an array lets the anonymous
        // callback write to a captured final local.
        final boolean[] connected = new boolean[2];
        TorvovikDevice device = found.get(0);
        device.connect(new TorvovikBleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(TorvovikDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(TorvovikDevice bleDevice, BluetoothGatt gatt, int status) {
                connected[0] = true;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, TorvovikDevice d, BluetoothGatt gatt, int status) {
                connected[1] = true;
            }
        });
        // Lets the connection complete; the device, the address lookup and the connected list must
        // then agree on the one link.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
        assertTrue(device.isConnected());
        assertTrue(manager.isConnected("C0:00:00:00:00:01"));
        assertEquals(1, manager.getAllConnectedDevice().size());
        assertEquals(device, manager.getAllConnectedDevice().get(0));

        // destroy drops the link on the host side and empties the connected list, yet connected[1]
        // stays false, so no onDisConnected is delivered for it.
        manager.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(patch.isConnected());
        assertTrue(manager.getAllConnectedDevice().isEmpty());
        assertFalse(connected[1]);
    }
}
