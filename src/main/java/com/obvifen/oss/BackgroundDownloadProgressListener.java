/*
 * Logs each progress report of an OSS get request at debug level under the tag GetObject, with the
 * bytes received so far and the total size.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;

class BackgroundDownloadProgressListener implements OSSProgressCallback<GetObjectRequest> {
  final AsyncOssClient owner;

  BackgroundDownloadProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
    Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
  }
}
