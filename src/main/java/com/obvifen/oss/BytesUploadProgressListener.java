/*
 * Logs each progress report of an OSS put request at debug level under the tag PutObject, with the
 * bytes sent so far and the total size.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

class BytesUploadProgressListener implements OSSProgressCallback<PutObjectRequest> {
  final AsyncOssClient owner;

  BytesUploadProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
  }
}
