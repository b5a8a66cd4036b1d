/*
 * A multipart upload progress listener: it casts the request and logs bytes sent and the total
 * through OSSLog.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;

class MultipartProgressListener implements OSSProgressCallback {
  final AsyncOssClient owner;

  MultipartProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(Object request, long currentSize, long totalSize) {
    reportUploadProgress((MultipartUploadRequest) request, currentSize, totalSize);
  }

  public void reportUploadProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
    // Logged at error level; for example, 1024 of 4096 bytes gives "[testMultipartUpload] - 1024
    // 4096".
    OSSLog.logError("[testMultipartUpload] - " + currentSize + " " + totalSize, false);

  }
}
