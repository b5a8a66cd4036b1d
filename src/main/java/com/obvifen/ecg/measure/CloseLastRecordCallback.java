/*
 * Handles the server's reply to closing a leftover ECG record before a new measurement begins. On
 * failure it clears the application lock, reports result code 8 to the owner's callback and shows
 * a toast. On success it marks the local record closed and then calls startTest on the owner, so a
 * new test starts only after the old record has closed.
 */
package com.obvifen.ecg.measure;

import android.util.Log;
import android.widget.Toast;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LogUtil;

class CloseLastRecordCallback implements ResponseCallback {
   final long ecgId;
   final EcgTestBase owner;

   CloseLastRecordCallback(EcgTestBase ecgTestBase, long j) {
       this.owner = ecgTestBase;
       this.ecgId = j;
   }

   @Override
   public void onFailure(String str, Throwable th) {
       // The lock is cleared only on this failure path; the success path leaves the lock alone and
       // hands over to startTest.
       LienBaseApplication.getInstance().setLock(false);
       if (this.owner.callback != null) {
           this.owner.callback.onFailure(new EcgCallback.EcgRecordResult(8));
       }
       LogUtil.saveLog(EcgTestBase.class, String.valueOf(this.ecgId), "ECG Record Begin", "close record ecgId=" + this.ecgId + " fail");
       Log.e(this.owner.logTag, "结束测量失败，ecgId =" + this.ecgId);
       Toast.makeText(this.owner.context, "结束失败", 0).show();
   }

   @Override
   public void onSuccess(Object obj) {
       Log.d(this.owner.logTag, "结束测量成功，ecgId =" + this.ecgId);
       LogUtil.saveLog(CloseLastRecordCallback.class, String.valueOf(this.ecgId), "ECG Record Begin", "close last record ecgId=" + this.ecgId + " success");
       EcgRecord ecgRecordQueryEcgRecord = EcgRecordOp.queryEcgRecord(this.ecgId);
       if (ecgRecordQueryEcgRecord != null) {
           // A fresh EcgRecord carrying only the id, the stored position and isClose=true is
           // passed to updateEcgRecord; when no local row exists for the id, nothing is written.
           EcgRecord ecgRecord = new EcgRecord();
           ecgRecord.ecgId = String.valueOf(this.ecgId);
           ecgRecord.position = ecgRecordQueryEcgRecord.position;
           ecgRecord.isClose = true;
           EcgRecordOp.updateEcgRecord(ecgRecord);
       }
       // startTest receives the owner's current callback field, not a value captured when this
       // callback was built.
       this.owner.startTest(this.owner.callback);
   }
}
