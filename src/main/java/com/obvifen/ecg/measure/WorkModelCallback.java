/*
 * Handles the device's reply to writing the work model in the offline start sequence. Failure
 * reports result code 2 and deletes the record, while success continues with writePaceCmd, the
 * same next step PaceCallback takes.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.utils.LogUtil;

class WorkModelCallback implements AsyncCallback {
   final EcgCallback callback;
   final OfflineEcgTest owner;

   WorkModelCallback(OfflineEcgTest offlineEcgTest, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       Log.e(this.owner.logTag, "writeWorkModel   fail  " + th.getMessage());
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and Set work model fail");
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
   }

   @Override
   public void onSuccess(Object obj) {
       Log.d(this.owner.logTag, "writeWorkModel   onSuccess  ");
       this.owner.writePaceCmd(this.callback);
   }
}
