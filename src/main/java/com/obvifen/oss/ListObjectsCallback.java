package com.obvifen.oss;

import d.a.b.a.a.k.d0;
import d.a.b.a.a.k.e0;
import d.a.b.a.a.k.f0;
import d.a.b.a.a.k.y;
import d.a.b.a.a.k.z;

/**
 * The casts tie this callback to list requests and results. Any other request type throws
 * ClassCastException.
 */
class ListObjectsCallback implements d.a.b.a.a.g.a {
  final AsyncOssClient owner;

  ListObjectsCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onListSuccess(y request, z result) {
    // request成功
    d.a.b.a.a.h.e_2.a("AyncListObjects", "Success!");

    String rt = "";
    // 遍历所有的object
    for (int i = 0; i < result.o().size(); i++) {
      // rt keeps growing, so the log for entry i repeats entries 0 through i.
      rt = rt + "\n" + String.format("object: %s %s %s",
              ((d0) result.o().get(i)).c(), ((d0) result.o().get(i)).b(),
              ((d0) result.o().get(i)).d().toString());
      d.a.b.a.a.h.e_2.a("AyncListObjects", rt);
    }
  }

  @Override
  public void onFailure(e0 request, d.a.b.a.a.b clientException, d.a.b.a.a.f_2 serviceException) {
    onListError((y) request, clientException, serviceException);
  }

  @Override
  public void onSuccess(e0 request, f0 result) {
    onListSuccess((y) request, (z) result);
  }

  /**
   * Either exception may be null. Each one is logged on its own, and both may be present.
   */
  public void onListError(y request, d.a.b.a.a.b clientException, d.a.b.a.a.f_2 serviceException) {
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
