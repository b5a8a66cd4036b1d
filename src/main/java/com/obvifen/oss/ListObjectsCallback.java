/*
 * A completion callback for list requests. The raw OSS callback methods cast the request and
 * result to list types and forward them to typed handlers. Success builds a text line per object
 * from its key, ETag and last-modified time, and logs that text. Failure prints a local client
 * error and logs the service error code, request id, host id and raw message. Only the logs show
 * the outcome; no data reaches the caller of listObjectsAsync.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

class ListObjectsCallback implements OSSCompletedCallback {
  final AsyncOssClient owner;

  ListObjectsCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onListSuccess(ListObjectsRequest request, ListObjectsResult result) {
    // request成功
    OSSLog.logDebug("AyncListObjects", "Success!");

    // rt keeps growing and is logged after each object. With three objects the logs therefore hold
    // one, two and three lines, and each later entry repeats the earlier ones.
    String rt = "";
    // 遍历所有的object
    for (int i = 0; i < result.getObjectSummaries().size(); i++) {
      // Each field reads the summary list again; getLastModified must not be null, because
      // toString is called on it.
      rt = rt + "\n" + String.format("object: %s %s %s",
              ((OSSObjectSummary) result.getObjectSummaries().get(i)).getKey(), ((OSSObjectSummary) result.getObjectSummaries().get(i)).getETag(),
              ((OSSObjectSummary) result.getObjectSummaries().get(i)).getLastModified().toString());
      OSSLog.logDebug("AyncListObjects", rt);
    }
  }

  @Override
  public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
    onListError((ListObjectsRequest) request, clientException, serviceException);
  }

  @Override
  public void onSuccess(OSSRequest request, OSSResult result) {
    onListSuccess((ListObjectsRequest) request, (ListObjectsResult) result);
  }

  public void onListError(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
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
