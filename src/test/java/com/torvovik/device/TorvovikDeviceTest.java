package com.torvovik.device;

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
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.device.callback.BloodPressureListener;
import com.torvovik.device.callback.OnAddPointListener;
import com.torvovik.device.data.BloodPressureData;
import com.torvovik.device.data.BloodPressureError;
import com.torvovik.jni.callback.HeatRateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
public class TorvovikDeviceTest {

    @Test
    public void stdStreamsPointsThroughItsConverterAndReadsItsBattery() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TorvovikBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        WeCardioHost std = new WeCardioHost("WeCardio STD", "C0:00:00:00:00:11", new byte[]{7})
                .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .addCharacteristic(0x180F, 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ);
        std.setValue(0x2A19, new byte[]{87});

        TorvovikDevice device = TorvovikDevice.create(new BleDevice(std.device()));
        assertEquals(200, device.getSampling());
        final List<Integer> points = new ArrayList<>();
        final List<Integer> rates = new ArrayList<>();
        device.setOnAddPointListener(new OnAddPointListener() {
            @Override
            public void onAddPoint(int point, int passageNumber) {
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
        assertEquals(300, std.streamStd(0xFFB2, 300, 75));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(std.sentPoints(), points);
        assertEquals(15f, progress[0], 0.01f);
        assertEquals(300 * 20, device.getRecordData().length);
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

        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!std.isConnected());
        TorvovikBleManager.getInstance().destroy();
    }

    @Test
    public void x3FiltersTheBaselineOutOfARecord() {
        TorvovikDevice x3 = TorvovikDevice.create("WeCardio X3");
        // 10 s at 320 Hz: a 0.2 Hz drift of 2000 under a 10 Hz wave of 100
        int[] record = new int[3200];
        for (int i = 0; i < record.length; i++) {
            double t = i / 320.0;
            record[i] = 5000 + (int) (2000 * Math.sin(2 * Math.PI * 0.2 * t) + 100 * Math.sin(2 * Math.PI * 10 * t));
        }
        int[] filtered = x3.ecgFragmentFilter(record);
        assertEquals(record.length, filtered.length);
        int max = 0;
        for (int i = 320; i < 2880; i++) max = Math.max(max, Math.abs(filtered[i]));
        // the drift of 2000 is down to a few percent, the 10 Hz wave stays
        assertTrue("max " + max, max > 90 && max < 200);
    }

    @Test
    public void eightLFiltersOnceItsFilterIsOpened() {
        DataProvider provider = new DataProvider();
        final List<Integer> points = new ArrayList<>();
        provider.setOnAddPointListener((point, passage) -> points.add(point));
        WeCardioEightLConverter converter = new WeCardioEightLConverter();
        converter.openFilter(true);
        int[][] leads = new int[12][300];
        for (int[] lead : leads) Arrays.fill(lead, 2048);
        converter.convert(provider, leads, 1, false);
        // the filter holds back its 200-sample delay and takes the flat baseline away
        assertEquals(12 * 100, points.size());
        assertEquals(0, points.get(0), 1);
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
}
