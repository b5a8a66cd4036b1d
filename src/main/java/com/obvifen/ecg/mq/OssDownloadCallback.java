/*
 * Resets a record's upload position to the size of its OSS object after a failed append. The
 * object is downloaded and its bytes are counted. The count is stored as the record's position,
 * and isClose is kept. A failed download changes nothing.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

import java.io.InputStream;

class OssDownloadCallback implements OSSCompletedCallback {
    final MqService service;
    final EcgRecord record;

    OssDownloadCallback(MqService service, EcgRecord record) {
        this.service = service;
        this.record = record;
    }

    public void onDownloaded(GetObjectRequest request, GetObjectResult result) {
        InputStream is = result.getObjectContent();
        // The stream is read in 2048-byte chunks only to count bytes; the content is discarded.
        byte[] buffer = new byte[2048];
        int len = 0;
        int fileSize = 0;
        try {
            // read returns -1 at end of stream; the greater-than-zero test also stops on a zero
            // return.
            while ((len = is.read(buffer)) > 0) {
                fileSize += len;
            }
            Log.d("MqService", record.getEcgId() + " OSS 上文件大小" + fileSize);

            EcgRecord updateRecord = new EcgRecord();
            updateRecord.ecgId = record.getEcgId();
            // An object of 5000 bytes sets position 5000, so the next append starts right after
            // the stored data.
            updateRecord.position = fileSize;
            updateRecord.isClose = record.isClose;
            EcgRecordOp.updateEcgRecord(updateRecord);

            is.close();
        } catch (Exception e) {
            // Any read or database error is only logged, and the stored position stays as it was.
            Log.e("MqService", record.getEcgId() + " 读取大小失败" + e.getMessage());
        }
    }

    public void onDownloadFailed(GetObjectRequest request, ClientException error, ServiceException exception) {
    }
    @Override
    public void onFailure(OSSRequest request, ClientException error, ServiceException exception) {
        onDownloadFailed((GetObjectRequest)request, error, exception);

    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        // Delegates to onDownloaded after casting to the get-object types this callback is
        // registered for.
        onDownloaded((GetObjectRequest)request, (GetObjectResult)result);

    }
}
