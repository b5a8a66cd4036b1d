package com.obvifen.oss;

import d.a.b.a.a.k.e0;
import d.a.b.a.a.k.f0;

/**
 * Meant only for head requests. The casts throw ClassCastException for any other type.
 */
class HeadObjectCallback implements d.a.b.a.a.g.a {
  final AsyncOssClient owner;

  HeadObjectCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onHeadSuccess(d.a.b.a.a.k.u request, d.a.b.a.a.k.v result) {
    d.a.b.a.a.h.e_2.a("headObject", "object Size: " + result.f().d());
    d.a.b.a.a.h.e_2.a("headObject", "object Content Type: " + result.f().f());
  }

  @Override
  public void onFailure(e0 request, d.a.b.a.a.b clientException, d.a.b.a.a.f_2 serviceException) {
    onHeadError((d.a.b.a.a.k.u) request, clientException, serviceException);
  }

  @Override
  public void onSuccess(e0 request, f0 result) {
    onHeadSuccess((d.a.b.a.a.k.u) request, (d.a.b.a.a.k.v) result);
  }

  /**
   * Either exception may be null, and they are checked independently.
   */
  public void onHeadError(d.a.b.a.a.k.u request, d.a.b.a.a.b clientException,
                          d.a.b.a.a.f_2 serviceException) {
    if (clientException != null) {
      // 本地异常
      clientException.printStackTrace();
    }
    if (serviceException != null) {
      // 服务异常
      d.a.b.a.a.h.e_2.b("ErrorCode", serviceException.a());
      d.a.b.a.a.h.e_2.b("RequestId", serviceException.d());
      d.a.b.a.a.h.e_2.b("HostId", serviceException.b());
      d.a.b.a.a.h.e_2.b("RawMessage", serviceException.c());
    }
  }
}
