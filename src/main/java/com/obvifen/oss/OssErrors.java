/*
 * Turns the two failure values that the OSS SDK hands to a completion callback into log output. A
 * client-side exception prints its stack trace, and a service error logs its code, request id,
 * host id and raw message.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.OSSLog;

/**
 * Logs a failed request the way HeadObjectCallback does; either exception may be null.
 */
class OssErrors {
  static void log(ClientException clientException, ServiceException serviceException) {
    if (clientException != null) {
      clientException.printStackTrace();
    }
    if (serviceException != null) {
      OSSLog.logError("ErrorCode", serviceException.getErrorCode());
      OSSLog.logError("RequestId", serviceException.getRequestId());
      OSSLog.logError("HostId", serviceException.getHostId());
      OSSLog.logError("RawMessage", serviceException.getRawMessage());
    }
  }
}
