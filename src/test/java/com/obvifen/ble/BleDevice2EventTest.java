/*
 * Feeds hand-built frames to BleDevice2.onDataReceived and catches the type-60 DeviceEventMessage
 * it posts on the default EventBus. The frame helper lays out the bytes and ends them with a
 * checksum byte. One test resets UploadState's index to restart a transfer and expects only the
 * second transfer's eight bytes. The other passes a reply that no request waits for and passes if
 * nothing throws. tearDown unregisters and resets the static UploadState counters.
 */
package com.obvifen.ble;

import static org.junit.Assert.assertArrayEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obvifen.common.UploadState;
import com.obvifen.event.DeviceEventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleDevice2EventTest {

    byte[] events;

    @Subscribe
    public void onEvent(DeviceEventMessage message) {
        if (message.type == 60) {
            events = message.data;
        }
    }

    /** An event-data frame (command 6): 2-byte index, then the data. */
    private static BluetoothGattCharacteristic frame(int index, int... data) {
        // Eight extra bytes: five header bytes with byte 3 left at 0, two index bytes and a
        // checksum; four data bytes give a 12-byte frame with f[1] equal to 6.
        byte[] f = new byte[data.length + 8];
        f[0] = (byte) 0xFF;
        f[1] = (byte) (data.length + 2);
        f[2] = 0x01;
        f[4] = 0x06;
        f[5] = (byte) (index >> 8);
        f[6] = (byte) index;
        for (int i = 0; i < data.length; i++) {
            f[7 + i] = (byte) data[i];
        }
        // The checksum is the byte sum of every earlier byte, wrapping modulo 256, and is stored
        // in the last byte.
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] += f[i];
        }
        // 0x10 is the notify property; a random UUID is used because only the value is read here.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), 0x10, 0);
        ch.setValue(f);
        return ch;
    }

    @Test
    public void restartedEventTransferPostsOnlyItsOwnData() {
        EventBus.getDefault().register(this);
        BleDevice2 device = new BleDevice2();
        UploadState.ECG_PACKAGE_INDEX = 0L;
        UploadState.ECG_TOTAL = 4L;
        device.onDataReceived(frame(0, 9, 9, 9, 9));
        // the transfer is asked for again from the start
        UploadState.ECG_PACKAGE_INDEX = 0L;
        device.onDataReceived(frame(0, 1, 2, 3, 4));
        // The second frame carries index 2 and must be appended to the restarted transfer's first
        // four bytes.
        device.onDataReceived(frame(2, 5, 6, 7, 8));

        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, events);
    }

    @Test
    public void aReplyWithNoRequestWaitingIsDropped() {
        BluetoothGattCharacteristic reply = frame(0, 1, 2, 3, 4);
        byte[] f = reply.getValue();
        // a valid reply (type 0x31) that no request waits for, e.g. one that came after its time-out
        f[2] = 0x31;
        // Zeroed first because the loop adds into the existing last byte; without this the old
        // checksum would be counted again.
        f[f.length - 1] = 0;
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] += f[i];
        }
        reply.setValue(f);
        // There is no assertion: the test passes as long as the unmatched reply does not throw.
        new BleDevice2().onDataReceived(reply);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // UploadState's counters are static, so they are reset to keep the next test from
        // inheriting them.
        UploadState.ECG_PACKAGE_INDEX = 0L;
        UploadState.ECG_TOTAL = 0L;
    }
}
