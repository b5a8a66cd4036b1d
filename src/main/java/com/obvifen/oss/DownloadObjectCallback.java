/*
 * Logs a finished OSS get with its key, byte count and elapsed time, and hands failures to
 * OssErrors.log.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

class DownloadObjectCallback implements OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
  final AsyncOssClient owner;
  /**
   * Must be a System.currentTimeMillis reading, since onSuccess subtracts it from the same clock.
   */
  final long startMillis;

  DownloadObjectCallback(AsyncOssClient owner, long startMillis) {
    this.owner = owner;
    this.startMillis = startMillis;
  }

  @Override
  public void onSuccess(GetObjectRequest request, GetObjectResult result) {
    // Elapsed time is now minus startMillis, e.g. a start of 1000 and completion at 1350 logs "in
    // 350 ms".
    Log.d("GetObject", "get " + request.getObjectKey() + ": " + result.getContentLength() + " bytes in " + (System.currentTimeMillis() - startMillis) + " ms");
  }

  @Override
  public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
    OssErrors.log(clientException, serviceException);
  }
}
