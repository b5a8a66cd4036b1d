package com.obvifen.ble;

import android.util.Log;

import com.obvifen.common.UploadState;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.utils.ByteUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The patch's answer before it streams its recorded data: the record id (4 bytes) and the number
 * of 2-byte units to come (4 bytes): the ECG samples BleDevice2 saves in the record's file, or,
 * once those were acknowledged, the event data. Event 40: data to transfer.
 */
class RecordedDataCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    RecordedDataCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        byte[] payload = packet.getPayload();
        // With fewer than 8 bytes the upload state is left untouched and no event is posted.
        if (payload == null || payload.length < 8) {
            Log.e("BleManagement", "RecordedData: no record");
            return;
        }
        byte[] id = new byte[4];
        byte[] total = new byte[4];
        // Bytes 0–3 are the id and bytes 4–7 the total. Extra bytes are ignored. The byte order is
        // ByteUtils.bytesToLong's.
        System.arraycopy(payload, 0, id, 0, 4);
        System.arraycopy(payload, 4, total, 0, 4);
        UploadState.ECG_ID = ByteUtils.bytesToLong(id);
        // Counted in 2-byte units: a total of 1000 means 2000 bytes to come.
        UploadState.ECG_TOTAL = ByteUtils.bytesToLong(total);
        // Set before event 40 is posted, so subscribers already see the upload as running.
        UploadState.isUploading = true;
        Log.i("BleManagement", "RecordedData id=" + UploadState.ECG_ID + " total=" + UploadState.ECG_TOTAL);
        EventBus.getDefault().post(new DeviceEventMessage(40));
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "RecordedData onFailure " + e);
    }
}
