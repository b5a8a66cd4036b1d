package com.obvifen.oss;

import java.util.HashMap;

/**
 * Callback parameters of a bytes upload: OSS calls the client's callback policy URL with the
 * object's query string, and posts the callback variables (JSON) as the body.
 */
class BytesUploadCallbackParams extends HashMap<String, String> {
  final AsyncOssClient owner;

  BytesUploadCallbackParams(AsyncOssClient owner, String uri, String vars) {
    this.owner = owner;
    // callbackPolicy and uri are joined with no separator, so one of them must supply it. For
    // example, "P" + "?a=1" gives "P?a=1".
    put("callbackUrl", owner.callbackPolicy + uri);
    put("callbackBody", vars);
  }
}
