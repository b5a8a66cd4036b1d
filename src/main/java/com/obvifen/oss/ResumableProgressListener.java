package com.obvifen.oss;

import android.util.Log;

import d.a.b.a.a.k.n0;

class ResumableProgressListener implements d.a.b.a.a.g.b {
  final AsyncOssClient owner;

  ResumableProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void a(Object request, long currentSize, long totalSize) {
    // The cast ties this listener to resumable requests only.
    reportResumableProgress((n0) request, currentSize, totalSize);
  }

  public void reportResumableProgress(n0 request, long currentSize, long totalSize) {
    // Uses the same "GetObject" tag as GetProgressListener, so the two log lines look alike.
    Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
    // Integer percent computed in long: 300 of 1200 gives 25.
    long progress = currentSize * 100L / totalSize;
  }
}
