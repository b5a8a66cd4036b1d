/*
 * Logs every progress report of an OSS append request at debug level under the tag AppendObject,
 * with the bytes sent so far and the total size.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;

class AppendFileProgressListener implements OSSProgressCallback<AppendObjectRequest> {
  final AsyncOssClient owner;

  AppendFileProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(AppendObjectRequest request, long currentSize, long totalSize) {
    Log.d("AppendObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
  }
}
