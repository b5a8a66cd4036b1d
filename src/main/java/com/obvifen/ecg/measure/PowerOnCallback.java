/*
 * Handles the device's reply to the command that begins an offline test. Failure reports result
 * code 2 and deletes the record. Success sets the owner's measuring flag and reports result code 0
 * to the caller.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.utils.LogUtil;

class PowerOnCallback implements AsyncCallback {
   final EcgCallback callback;
   final OfflineEcgTest owner;

   PowerOnCallback(OfflineEcgTest offlineEcgTest, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       Log.e(this.owner.logTag, "PowerOn   fail  " + th.getMessage());
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and Set power fail");
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
   }

   @Override
   public void onSuccess(Object obj) {
       Log.d(this.owner.logTag, "PowerOn   onSuccess  ");
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "SendCmdToBeginTest success");
       // measuring is set before the caller is told, so code that reacts to result 0 already sees
       // the test as running.
       this.owner.measuring = true;
       this.callback.onSuccess(new EcgCallback.EcgRecordResult(0));
   }
}
