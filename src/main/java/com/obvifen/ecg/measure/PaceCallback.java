/*
 * Handles the device's reply to writing the pace setting in the offline start sequence. Failure
 * logs the error, reports result code 2 and deletes the record; success continues with
 * writePaceCmd using the same callback.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.utils.LogUtil;

class PaceCallback implements AsyncCallback {
   final EcgCallback callback;
   final OfflineEcgTest owner;

   PaceCallback(OfflineEcgTest offlineEcgTest, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       Log.e(this.owner.logTag, "writePACE   fail  " + th.getMessage());
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and SetPace fail");
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
   }

   @Override
   public void onSuccess(Object obj) {
       Log.d(this.owner.logTag, "writePACE   onSuccess  ");
       // Passing the same callback on lets the final result reach the original caller.
       this.owner.writePaceCmd(this.callback);
   }
}
