/*
 * Handles the device's reply to setting the offline time during the start of an offline test.
 * Failure reports result code 2 and deletes the record. Success logs the returned mode byte and
 * moves on to updatePaceMode with the same callback.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

import utils.BytesReader;

class OfflineTimeCallback implements AsyncCallback {
   final EcgCallback callback;
   final OfflineEcgTest owner;

   OfflineTimeCallback(OfflineEcgTest offlineEcgTest, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and SetOfflineTime fail");
       Log.e(this.owner.logTag, "SysSetOfflineTime onFailure" + th.getMessage());
   }

   @Override
   public void onSuccess(Object obj) {
       Packet packet = (Packet) obj;
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", " SysSetOfflineTime return time mode:" + packet.getPayload()[0]);
       // The first payload byte is read as unsigned (0 to 255) here, while the saved log above
       // prints it signed. A byte of 200, for example, appears as 200 here and as -56 there.
       Log.d(this.owner.logTag, "SysSetOfflineTime   onSuccess  " + (new BytesReader(packet.getPayload()).readByte() & 255));
       this.owner.updatePaceMode(this.callback);
   }
}
