/*
 * Handles the device's reply to setting the work mode. Failure reports result code 2 and deletes
 * the record. Success reads the returned mode as an unsigned byte and continues with
 * setOfflineTime only when that mode equals 2.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

import utils.BytesReader;

class WorkModeCallback implements AsyncCallback {
   final EcgCallback callback;
   final OfflineEcgTest owner;

   WorkModeCallback(OfflineEcgTest offlineEcgTest, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and SetWorkMode fail");
       Log.e(this.owner.logTag, "SysSetWorkMode onFailure" + th.getMessage());
   }

   @Override
   public void onSuccess(Object obj) {
       int readByte = new BytesReader(((Packet) obj).getPayload()).readByte() & 255;
       Log.d(this.owner.logTag, "SysSetWorkMode onSuccess  " + readByte);
       // Any other returned mode, for example 1, ends processing here, and the callback is not
       // called from this method.
       if (readByte == 2) {
           this.owner.setOfflineTime(this.callback);
       }
   }
}
