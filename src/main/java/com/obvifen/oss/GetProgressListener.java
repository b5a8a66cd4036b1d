/*
 * A download progress listener: it casts each request to GetObjectRequest and logs bytes received
 * against the total.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;

class GetProgressListener implements OSSProgressCallback {
  final AsyncOssClient owner;

  GetProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(Object request, long currentSize, long totalSize) {
    reportGetProgress((GetObjectRequest) request, currentSize, totalSize);
  }

  public void reportGetProgress(GetObjectRequest request, long currentSize, long totalSize) {
    Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
    // Integer percentage: 512 of 2048 bytes gives 51200 / 2048 = 25.
    long progress = currentSize * 100L / totalSize;
  }

}
