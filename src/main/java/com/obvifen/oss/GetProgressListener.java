package com.obvifen.oss;

import android.util.Log;

class GetProgressListener implements d.a.b.a.a.g.b {
  final AsyncOssClient owner;

  GetProgressListener(AsyncOssClient owner) {
    this.owner = owner;
  }

  @Override
  public void a(Object request, long currentSize, long totalSize) {
    reportGetProgress((d.a.b.a.a.k.s) request, currentSize, totalSize);
  }

  public void reportGetProgress(d.a.b.a.a.k.s request, long currentSize, long totalSize) {
    Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
    // Integer percent computed in long: 512 of 2048 gives 25. Multiplying by 100L first keeps it
    // from overflowing int.
    long progress = currentSize * 100L / totalSize;
  }

}
