/*
 * A resumable upload progress listener: it casts the request and logs bytes sent and the total
 * under the tag GetObject, as the download listener does.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

class ResumableProgressListener implements OSSProgressCallback {
  final AsyncOssClient owner;

  ResumableProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(Object request, long currentSize, long totalSize) {
    reportResumableProgress((ResumableUploadRequest) request, currentSize, totalSize);
  }

  public void reportResumableProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
    Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
    // Integer percentage: 300 of 1200 bytes gives 30000 / 1200 = 25.
    long progress = currentSize * 100L / totalSize;
  }
}
