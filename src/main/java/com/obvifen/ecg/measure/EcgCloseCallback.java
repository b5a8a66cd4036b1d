/*
 * Handles the server's reply to closing the current ECG measurement. Failure reports result code
 * 4. Success reports code 6 and marks the local record closed. A too-short test is then discarded;
 * a longer one may query the device's measuring state and, for test modes 1 and 2, notifies the
 * title bar.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;

class EcgCloseCallback implements ResponseCallback {
   final EcgCallback callback;
   final EcgDataModel ecgModel;
   final EcgTestBase owner;

   EcgCloseCallback(EcgTestBase ecgTestBase, EcgCallback ecgCallback, EcgDataModel ecgDataModel) {
       this.owner = ecgTestBase;
       this.callback = ecgCallback;
       this.ecgModel = ecgDataModel;
   }

   @Override
   public void onFailure(String str, Throwable th) {
       LogUtil.saveLog(EcgCloseCallback.class, String.valueOf(this.owner.ecgModel.id), "ECG Record End", "CloseEcgMeasure fail");
       if (this.callback != null) {
           this.callback.onFailure(new EcgCallback.EcgRecordResult(4));
       }
   }

   @Override
   public void onSuccess(Object obj) {
       if (this.callback != null) {
           this.callback.onSuccess(new EcgCallback.EcgRecordResult(6));
       }
       // The local row is looked up by the owner's current model id and rewritten with
       // isClose=true, keeping its stored position.
       EcgRecord ecgRecordQueryEcgRecord = EcgRecordOp.queryEcgRecord(this.owner.ecgModel.id.intValue());
       if (ecgRecordQueryEcgRecord != null) {
           EcgRecord ecgRecord = new EcgRecord();
           ecgRecord.ecgId = String.valueOf(this.owner.ecgModel.id);
           ecgRecord.position = ecgRecordQueryEcgRecord.position;
           ecgRecord.isClose = true;
           EcgRecordOp.updateEcgRecord(ecgRecord);
       }
       // A costTime below 30 (logged as under 30 seconds) shows the too-short dialog and deletes
       // the record; a value of 30 or more keeps it.
       if (this.owner.costTime < 30) {
           LogUtil.saveLog(EcgCloseCallback.class, String.valueOf(this.owner.ecgModel.id), "ECG Record End", "testTime < 30s");
           this.owner.showTooShortDialog();
           this.owner.deleteRecord();
       } else {
           // The device's measure state is queried only while the static stopped flag is set.
           if (EcgTestBase.stopped) {
               BleManager2.getInstance().queryMeasureState();
           }
           Log.d(this.owner.logTag, "Close test success mode " + this.owner.getTestMode());
           // OfflineEcgTest2 reports mode 2, so its records take this branch and notify the title
           // bar with the id of the model captured at construction.
           if (this.owner.getTestMode() == 1 || this.owner.getTestMode() == 2) {
               TitleBarUtils.notifyRecordClosed(this.ecgModel.id.intValue());
           }
       }
   }
}
