/*
 * A completion callback for multipart uploads. The raw OSS callback methods cast the request and
 * result and forward them to typed handlers. Both handlers have empty bodies, so neither
 * completion nor failure has any effect here.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

class MultipartUploadCallback implements OSSCompletedCallback {
  final AsyncOssClient owner;

  MultipartUploadCallback(AsyncOssClient owner) {
    this.owner = owner;
  }

  public void onUploadSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
  }

  public void onUploadError(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {}

  @Override
  public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
    onUploadError((MultipartUploadRequest) request, clientException, serviceException);

  }

  @Override
  public void onSuccess(OSSRequest request, OSSResult result) {
    // The result is cast to CompleteMultipartUploadResult, the type OSS returns when a multipart
    // upload finishes.
    onUploadSuccess((MultipartUploadRequest) request, (CompleteMultipartUploadResult) result);
  }
}
