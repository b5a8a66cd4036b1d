/*
 * Completion callback of an OSS resumable upload. On success it writes the uploaded object key to
 * the debug log and does not read the result object. On failure it passes both exceptions to
 * OssErrors.log, which checks each one for null.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

class ResumableUploadCallback implements OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
  final AsyncOssClient owner;

  ResumableUploadCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
    Log.d("ResumableUpload", "uploaded " + request.getObjectKey());
  }

  @Override
  public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
    OssErrors.log(clientException, serviceException);
  }
}
