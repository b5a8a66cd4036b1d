/*
 * Receives the end of an OSS bucket deletion; the bucket name given to the constructor serves only
 * the success log line, and a failure goes to OssErrors.log with both exception arguments.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.DeleteBucketRequest;
import com.alibaba.sdk.android.oss.model.DeleteBucketResult;

class BasicTestCallback implements OSSCompletedCallback<DeleteBucketRequest, DeleteBucketResult> {
  final AsyncOssClient owner;
  /**
   * Stored at construction, since the log line uses this name rather than one read from the
   * request.
   */
  final String bucketName;

  BasicTestCallback(AsyncOssClient owner, String bucketName) {
    this.owner = owner;
    this.bucketName = bucketName;
  }

  @Override
  public void onSuccess(DeleteBucketRequest request, DeleteBucketResult result) {
    Log.d("BasicTest", "bucket " + bucketName + " deleted");
  }

  @Override
  public void onFailure(DeleteBucketRequest request, ClientException clientException, ServiceException serviceException) {
    OssErrors.log(clientException, serviceException);
  }
}
