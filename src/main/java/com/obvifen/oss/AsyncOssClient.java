/*
 * Wraps an OSS client and a bucket name, and turns each upload, download, append, list, head and
 * test call into an OSS request with its own progress listener and completion callback. Puts
 * enable CRC64 checking. When a callback policy has been set, they also attach server-callback
 * parameters that describe the object. Each put then passes its task to a background thread that
 * waits for the result and compares CRCs. The client and bucket can be replaced through setters
 * and are read when each request is built. The append methods and the callback variables name the
 * bucket "lifeon" directly instead.
 */
package com.obvifen.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.CreateBucketRequest;
import com.alibaba.sdk.android.oss.model.DeleteBucketRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncOssClient {
  /**
   * A fixed key, so every resumable upload writes the same object in the current bucket.
   */
  private static String RESUMABLE_OBJECT_KEY = "resumableObject";
  private long lastPosition = 0;
  private String bucket;

  /**
   * Only whether this is null matters in this class: a non-null value turns on callback parameters
   * for puts.
   */
  String callbackPolicy;
  public OSS ossClient;

  public AsyncOssClient(OSS ossClient, String bucket) {
    this.ossClient = ossClient;
    this.bucket = bucket;
  }

  public void setCallbackPolicy(String callbackPolicy) {
    this.callbackPolicy = callbackPolicy;
  }

  /**
   * A null or empty key logs a warning and returns without sending a request. Otherwise progress
   * goes to this client's GetProgressListener and the result goes to DownloadObjectCallback, which
   * receives the start time.
   */
  public void downloadObjectAsync(String ossFile) {
    long getObjectStart = System.currentTimeMillis();

    OSSLog.logDebug("get start");
    if (ossFile == null || ossFile.equals("")) {
      Log.w("AsyncGetImage", "ObjectNull");
      return;
    }

    OSSLog.logDebug("create GetObjectRequest");

    GetObjectRequest get = new GetObjectRequest(bucket, ossFile);
    get.setCRC64(OSSRequest.CRC64Config.YES);
    get.setProgressListener(new GetProgressListener(this));

    OSSLog.logDebug("asyncGetObject");

    ossClient.asyncGetObject(get, new DownloadObjectCallback(this, getObjectStart));
  }

  /**
   * Same as downloadObjectAsync, except that CRC64 checking is off and the result goes to the
   * caller's callback. An empty key only logs, so that callback is never invoked.
   */
  public void downloadObjectWithCallback(String ossFile, final OSSCompletedCallback<GetObjectRequest, GetObjectResult> callbackSign) {
    long getObjectStart = System.currentTimeMillis();

    OSSLog.logDebug("get start");
    if (ossFile == null || ossFile.equals("")) {
      Log.w("AsyncGetImage", "ObjectNull");
      return;
    }

    OSSLog.logDebug("create GetObjectRequest");

    GetObjectRequest get = new GetObjectRequest(bucket, ossFile);
    get.setCRC64(OSSRequest.CRC64Config.NO);

    GetProgressListener progressListener = new GetProgressListener(this);
    get.setProgressListener(progressListener);

    OSSLog.logDebug("asyncGetObject");

    ossClient.asyncGetObject(get, callbackSign);
  }

  /**
   * ossTaskName must not be null, because equals is called on it. An empty key or a missing local
   * file only logs and returns, so callbackSign is never invoked in those cases.
   */
  public void uploadFileAsync(String localFile, String ossTaskName, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callbackSign) {
    long uploadStart = System.currentTimeMillis();

    OSSLog.logDebug("upload start");
    if (ossTaskName.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      return;
    }

    OSSLog.logDebug("create PutObjectRequest ");
    File file = new File(localFile);
    if (!file.exists()) {
      Log.w("AsyncPutImage", "FileNotExist");
      Log.w("LocalFile", localFile);
      return;
    }

    // checkCrcWhenDone waits for the upload on a thread of its own, not the caller's.
    PutObjectRequest put = new PutObjectRequest(bucket, ossTaskName, localFile);

    put.setCRC64(OSSRequest.CRC64Config.YES);

    // 回调变量，格式是json
    JSONObject callbackVar = new JSONObject();
    try {
      callbackVar.put("bucket", "lifeon");
      callbackVar.put("object", ossTaskName);
      callbackVar.put("size", file.length());
      callbackVar.put("mimeType", "txt");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String vars = callbackVar.toString();
    // JSONObject escapes slashes as \/; this restores plain slashes so a key such as data/42.dat
    // stays readable.
    vars = vars.replace("\\/", "/");
    // The same values as a query string. For key data/42.dat and a 100-byte file this gives
    // ?bucket=lifeon&object=data/42.dat&size=100&mimeType=txt.
    String uri = "?bucket=lifeon&object=" + ossTaskName + "&size=" + file.length() + "&mimeType=txt";
    // Parameters are attached only after setCallbackPolicy has stored a non-null value; otherwise
    // the put carries none.
    if (callbackPolicy != null) {
      put.setCallbackParam(new FileUploadCallbackParams(this, uri, vars));
    }

    // 设置进度回调
    put.setProgressCallback(new FileUploadProgressListener(this));

    OSSLog.logDebug(" asyncPutObject ");
    // The request is queued before the CRC thread starts waiting on its task; the caller's
    // callback runs independently of that thread.
    OSSAsyncTask<PutObjectResult> task = ossClient.asyncPutObject(put, callbackSign);
    checkCrcWhenDone(task);
  }

  /**
   * Same flow as uploadFileAsync, with the size taken from the array length; bytes must not be
   * null because its length is read.
   */
  public void uploadBytesAsync(byte[] bytes, String ossTaskName, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callbackSign) {
    long uploadStart = System.currentTimeMillis();

    OSSLog.logDebug("upload start");
    if (ossTaskName.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      return;
    }

    OSSLog.logDebug("create PutObjectRequest ");

    PutObjectRequest put = new PutObjectRequest(bucket, ossTaskName, bytes);

    put.setCRC64(OSSRequest.CRC64Config.YES);

    // 回调变量，格式是json
    JSONObject callbackVar = new JSONObject();
    try {
      callbackVar.put("bucket", "lifeon");
      callbackVar.put("object", ossTaskName);
      callbackVar.put("size", bytes.length);
      callbackVar.put("mimeType", "txt");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String vars = callbackVar.toString();
    vars = vars.replace("\\/", "/");
    String uri = "?bucket=lifeon&object=" + ossTaskName + "&size=" + bytes.length + "&mimeType=txt";
    if (callbackPolicy != null) {
      put.setCallbackParam(new BytesUploadCallbackParams(this, uri, vars));
    }

    // 设置进度回调
    put.setProgressCallback(new BytesUploadProgressListener(this));

    OSSLog.logDebug(" asyncPutObject ");
    OSSAsyncTask<PutObjectResult> task = ossClient.asyncPutObject(put, callbackSign);
    checkCrcWhenDone(task);
  }

  /**
   * Waits for the upload on a thread of its own, not the caller's, and logs when the server's and
   * the client's CRC match.
   */
  private void checkCrcWhenDone(final OSSAsyncTask<PutObjectResult> task) {
    // task.getResult() blocks until the put finishes, so it runs on a new thread, one per upload.
    // Matching CRCs are logged at error level under the tag ErrorCode. A mismatch logs nothing,
    // and exceptions only print stack traces.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          OSSResult putResult = task.getResult();
          if (putResult.getServerCRC().longValue() == putResult.getClientCRC().longValue()) {
            Log.e("ErrorCode", "true");
          }
        } catch (ClientException error) {
          error.printStackTrace();
        } catch (ServiceException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Lists keys under the prefix android, grouped by "/". ListObjectsCallback only logs the result.
   */
  public void listObjectsAsync() {
    ListObjectsRequest list = new ListObjectsRequest(bucket);
    list.setPrefix("android");
    list.setDelimiter("/");
    ossClient.asyncListObjects(list, new ListObjectsCallback(this));
  }
  public void headObjectAsync(String ossTaskName) {
    HeadObjectRequest head = new HeadObjectRequest(bucket, ossTaskName);
    ossClient.asyncHeadObject(head, new HeadObjectCallback(this));
  }

  /**
   * Appends go to bucket "lifeon" whatever setBucket has stored. OSS accepts an append only when
   * position equals the object's current length.
   */
  public void appendFileAtPosition(String ossName, String localFile, long position, OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callbackSign) {
    AppendObjectRequest append = new AppendObjectRequest("lifeon", ossName, localFile);
    append.setPosition(position);

    // 设置进度回调
    append.setProgressCallback(new AppendFileProgressListener(this));

    ossClient.asyncAppendObject(append, callbackSign);
  }

  public void appendBytesAtPosition(String ossName, byte[] bytes, long position, OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callbackSign) {
    AppendObjectRequest append = new AppendObjectRequest("lifeon", ossName, bytes);
    Log.d("AppendObject", "position: " + position);
    append.setPosition(position);

    // 设置进度回调
    append.setProgressCallback(new AppendBytesProgressListener(this));

    ossClient.asyncAppendObject(append, callbackSign);
  }

  /**
   * The outcome goes to MultipartUploadCallback; this method takes no caller callback.
   */
  public void uploadMultipartAsync(String objectKey, String filePath) {

    MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest<>(bucket, objectKey, filePath);

    multipartUploadRequest.setCRC64(OSSRequest.CRC64Config.YES);

    multipartUploadRequest.setProgressCallback(new MultipartProgressListener(this));

    ossClient.asyncMultipartUpload(multipartUploadRequest, new MultipartUploadCallback(this));
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public void setOssClient(OSS ossClient) {
    this.ossClient = ossClient;
  }

  //测示用例
  public void runBasicTest(String bucketName, String objectKey) {
    CreateBucketRequest create = new CreateBucketRequest(bucketName);
    try {
      ossClient.createBucket(create);
    } catch (ClientException uploadError) {
      uploadError.printStackTrace();
    } catch (ServiceException e) {
      e.printStackTrace();
    }

    // 创建上传请求
    PutObjectRequest put = new PutObjectRequest(bucketName, "test-file", objectKey);
    try {
      ossClient.putObject(put);
    } catch (ClientException uploadError) {
      uploadError.printStackTrace();
    } catch (ServiceException e) {
      e.printStackTrace();
    }
    DeleteBucketRequest list = new DeleteBucketRequest(bucketName);
    ossClient.asyncDeleteBucket(list, new BasicTestCallback(this, bucketName));
  }


  /**
   * The result goes to ResumableUploadCallback, and the object key is always RESUMABLE_OBJECT_KEY.
   */
  public void resumableUploadAsync(String localFile) {
    ResumableUploadRequest resumableUpload = new ResumableUploadRequest(bucket, RESUMABLE_OBJECT_KEY, localFile);

    resumableUpload.setProgressCallback(new ResumableProgressListener(this));
    ossClient.asyncResumableUpload(resumableUpload, new ResumableUploadCallback(this));
  }

  public void clearObjectState(String ossTaskName) {
  }

  /**
   * Starts a CRC-checked download whose progress and result go to the background listener and
   * callback; context is not read.
   */
  public void downloadObjectInBackground(Context context, String ossTaskName) {
    AsyncOssClient me = this;
    new DownloadFileCallback(me);
    GetObjectRequest submitDownLoadRequest =
            new GetObjectRequest(bucket, ossTaskName);
    submitDownLoadRequest.setCRC64(OSSRequest.CRC64Config.YES);
    submitDownLoadRequest.setProgressListener(new BackgroundDownloadProgressListener(me));

    ossClient.asyncGetObject(submitDownLoadRequest, new BackgroundDownloadCallback(me));
  }

}
