/*
 * Handles the outcome of uploading data left over from an earlier record, then closes that record
 * on the server with closeServerTest. Success deletes the local row and closes with code 2. A
 * timeout also closes with code 2 but keeps the row, and a failure closes with code 11 and keeps
 * the row. Each method ignores its long argument and uses the id captured at construction.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PushDataUploader;

class UploadResultCallback implements PushDataUploader.UploadCallback {
   final long ecgId;
   final EcgRecord record;
   final EcgTestBase owner;

   UploadResultCallback(EcgTestBase ecgTestBase, EcgRecord ecgRecord, long j) {
       this.owner = ecgTestBase;
       this.record = ecgRecord;
       this.ecgId = j;
   }

   @Override // com.obvifen.utils.PushDataUploader.UploadCallback
   public void onFail(long j) {
       Log.e(this.owner.logTag, "上传数据失败，结束测量" + this.record.getEcgId());
       // The record's position is logged as the start offset of the upload.
       LogUtil.saveLog(EcgTestBase.class, String.valueOf(this.ecgId), "ECG Record End", "上传数据失败，结束上次测量,startOffset=" + this.record.position);
       this.owner.closeServerTest(this.ecgId, (short) 11, 2);
   }

   @Override // com.obvifen.utils.PushDataUploader.UploadCallback
   public void onSuccess(long j) {
       Log.e(this.owner.logTag, "上传数据成功，结束上次测量" + this.record.getEcgId());
       LogUtil.saveLog(EcgTestBase.class, String.valueOf(this.ecgId), "ECG Record End", "上传数据成功，结束上次测量 ,startOffset=" + this.record.position);
       EcgRecordOp.deleteByRecordId(this.ecgId);
       this.owner.closeServerTest(this.ecgId, (short) 2, 2);
   }

   @Override // com.obvifen.utils.PushDataUploader.UploadCallback
   public void onTimeOut(long j) {
       Log.e(this.owner.logTag, "上传数据超时，结束测量" + this.record.getEcgId());
       LogUtil.saveLog(EcgTestBase.class, String.valueOf(this.ecgId), "ECG Record End", "上传数据超时，结束上次测量,startOffset=" + this.record.position);
       this.owner.closeServerTest(this.ecgId, (short) 2, 2);
   }
}
