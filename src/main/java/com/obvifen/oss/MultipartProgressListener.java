package com.obvifen.oss;

import d.a.b.a.a.k.c0;

class MultipartProgressListener implements d.a.b.a.a.g.b {
  final AsyncOssClient owner;

  MultipartProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void a(Object request, long currentSize, long totalSize) {
    // The cast ties this listener to multipart requests only.
    reportUploadProgress((c0) request, currentSize, totalSize);
  }

  public void reportUploadProgress(c0 request, long currentSize, long totalSize) {
    // Only the raw sizes are logged here, with no percentage.
    d.a.b.a.a.h.e_2.b("[testMultipartUpload] - " + currentSize + " " + totalSize, false);

  }
}
