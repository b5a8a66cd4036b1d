/*
 * Logs each progress report of an OSS append request at debug level under the tag AppendObject,
 * giving the bytes sent so far and the total size.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;

class AppendBytesProgressListener implements OSSProgressCallback<AppendObjectRequest> {
  final AsyncOssClient owner;

  AppendBytesProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(AppendObjectRequest request, long currentSize, long totalSize) {
    Log.d("AppendObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
  }
}
