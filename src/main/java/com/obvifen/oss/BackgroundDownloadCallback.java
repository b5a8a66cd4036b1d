/*
 * Receives the end of an OSS object download: success logs the object key and its content length,
 * and failure hands both exception arguments to OssErrors.log.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

class BackgroundDownloadCallback implements OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
  final AsyncOssClient owner;

  BackgroundDownloadCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(GetObjectRequest request, GetObjectResult result) {
    Log.d("GetObject", "downloaded " + request.getObjectKey() + ": " + result.getContentLength() + " bytes");
  }

  @Override
  public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
    // The OSS SDK reports local or network errors through clientException and error replies from
    // the server through serviceException, so either may be null.
    OssErrors.log(clientException, serviceException);
  }
}
