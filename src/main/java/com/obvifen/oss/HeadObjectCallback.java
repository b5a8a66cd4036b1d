/*
 * A completion callback for head requests. The raw OSS callback methods cast the request and
 * result to head-object types and forward them to typed handlers. Success logs the object's
 * content length and content type from its metadata. Failure prints a local client error and logs
 * the service error code, request id, host id and raw message. Nothing is passed back to the
 * caller of headObjectAsync.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

class HeadObjectCallback implements OSSCompletedCallback {
  final AsyncOssClient owner;

  HeadObjectCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onHeadSuccess(HeadObjectRequest request, HeadObjectResult result) {
    OSSLog.logDebug("headObject", "object Size: " + result.getMetadata().getContentLength());
    OSSLog.logDebug("headObject", "object Content Type: " + result.getMetadata().getContentType());
  }

  /**
   * The cast assumes this callback is attached only to head requests, as headObjectAsync does.
   */
  @Override
  public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
    onHeadError((HeadObjectRequest) request, clientException, serviceException);
  }

  @Override
  public void onSuccess(OSSRequest request, OSSResult result) {
    onHeadSuccess((HeadObjectRequest) request, (HeadObjectResult) result);
  }

  public void onHeadError(HeadObjectRequest request, ClientException clientException,
                          ServiceException serviceException) {
    // Either exception may be null; each is checked on its own, so both are reported when both are
    // set.
    if (clientException != null) {
      // 本地异常
      clientException.printStackTrace();
    }
    if (serviceException != null) {
      // 服务异常
      OSSLog.logError("ErrorCode", serviceException.getErrorCode());
      OSSLog.logError("RequestId", serviceException.getRequestId());
      OSSLog.logError("HostId", serviceException.getHostId());
      OSSLog.logError("RawMessage", serviceException.getRawMessage());
    }
  }
}
