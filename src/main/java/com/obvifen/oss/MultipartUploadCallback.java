package com.obvifen.oss;

import d.a.b.a.a.k.c0;
import d.a.b.a.a.k.e0;
import d.a.b.a.a.k.f0;

/**
 * The casts tie this callback to multipart requests and results. Pairing it with another request
 * type throws ClassCastException.
 */
class MultipartUploadCallback implements d.a.b.a.a.g.a {
  final AsyncOssClient owner;

  MultipartUploadCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onUploadSuccess(c0 request, d.a.b.a.a.k.g_2 result) {
  }

  public void onUploadError(c0 request, d.a.b.a.a.b clientException, d.a.b.a.a.f_2 serviceException) {}

  @Override
  public void onFailure(e0 request, d.a.b.a.a.b clientException, d.a.b.a.a.f_2 serviceException) {
    onUploadError((c0) request, clientException, serviceException);

  }

  @Override
  public void onSuccess(e0 request, f0 result) {
    onUploadSuccess((c0) request, (d.a.b.a.a.k.g_2) result);
  }
}
