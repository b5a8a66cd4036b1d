package com.obvifen.oss;

import android.content.Context;
import android.util.Log;

import d.a.b.a.a.k.c0;
import d.a.b.a.a.k.e0;
import d.a.b.a.a.k.f0;
import d.a.b.a.a.k.k0;
import d.a.b.a.a.k.l0;
import d.a.b.a.a.k.n0;
import d.a.b.a.a.k.y;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one client and a default bucket. Once callbackPolicy is set, it applies to every later
 * upload made through this wrapper.
 */
public class AsyncOssClient {
  private static String RESUMABLE_OBJECT_KEY = "resumableObject";
  private long lastPosition = 0;
  private String bucket;

  String callbackPolicy;
  public d.a.b.a.a.c_2 ossClient;

  public AsyncOssClient(d.a.b.a.a.c_2 ossClient, String bucket) {
    this.ossClient = ossClient;
    this.bucket = bucket;
  }

  public void setCallbackPolicy(String callbackPolicy) {
    this.callbackPolicy = callbackPolicy;
  }

  public void downloadObjectAsync(String ossFile) {
    long getObjectStart = System.currentTimeMillis();

    d.a.b.a.a.h.e_2.a("get start");
    // A null or empty key returns after logging, and no callback is invoked.
    if (ossFile == null || ossFile.equals("")) {
      Log.w("AsyncGetImage", "ObjectNull");
      return;
    }

    d.a.b.a.a.h.e_2.a("create GetObjectRequest");

    d.a.b.a.a.k.s get = new d.a.b.a.a.k.s(bucket, ossFile);
    get.a(e0.a.YES);
    get.a(new DownloadProgressListener(this));

    d.a.b.a.a.h.e_2.a("asyncGetObject");

    ossClient.a(get, new DownloadObjectCallback(this, getObjectStart));
  }

  public void downloadObjectWithCallback(String ossFile, final d.a.b.a.a.g.a<d.a.b.a.a.k.s, d.a.b.a.a.k.t> callbackSign) {
    long getObjectStart = System.currentTimeMillis();

    d.a.b.a.a.h.e_2.a("get start");
    // On a null or empty key the listener is never called, so callers must not wait on it.
    if (ossFile == null || ossFile.equals("")) {
      Log.w("AsyncGetImage", "ObjectNull");
      return;
    }

    d.a.b.a.a.h.e_2.a("create GetObjectRequest");

    d.a.b.a.a.k.s get = new d.a.b.a.a.k.s(bucket, ossFile);
    get.a(e0.a.NO);

    GetProgressListener progressListener = new GetProgressListener(this);
    get.a(progressListener);

    d.a.b.a.a.h.e_2.a("asyncGetObject");

    ossClient.a(get, callbackSign);
  }

  public void uploadFileAsync(String localFile, String ossTaskName, d.a.b.a.a.g.a<k0, l0> callbackSign) {
    long uploadStart = System.currentTimeMillis();

    d.a.b.a.a.h.e_2.a("upload start");
    // ossTaskName must not be null, since equals is called on it. An empty name returns without
    // calling back.
    if (ossTaskName.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      return;
    }

    d.a.b.a.a.h.e_2.a("create PutObjectRequest ");
    File file = new File(localFile);
    // A missing local file also returns silently, without calling back.
    if (!file.exists()) {
      Log.w("AsyncPutImage", "FileNotExist");
      Log.w("LocalFile", localFile);
      return;
    }

    // The putResult checks below run on the calling thread after the request is submitted.
    k0 put = new k0(bucket, ossTaskName, localFile);

    put.a(e0.a.YES);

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
    // Android's org.json escapes '/' as "\/". Undoing that keeps a key such as data/42.dat literal
    // in the callback variables.
    String vars = callbackVar.toString();
    vars = vars.replace("\\/", "/");
    // The key is inserted without URL encoding. For "data/42.dat" with 1024 bytes this gives
    // "?bucket=lifeon&object=data/42.dat&size=1024&mimeType=txt".
    String uri = "?bucket=lifeon&object=" + ossTaskName + "&size=" + file.length() + "&mimeType=txt";
    // Callback parameters are attached only after setCallbackPolicy has been called with a
    // non-null value.
    if (callbackPolicy != null) {
      put.a(new FileUploadCallbackParams(this, uri, vars));
    }

    // 设置进度回调
    put.a(new FileUploadProgressListener(this));

    d.a.b.a.a.h.e_2.a(" asyncPutObject ");
    d.a.b.a.a.j.h_2<l0> task = ossClient.a(put, callbackSign);
    try {
      f0 putResult = task.b();
      if (putResult.d().longValue() == putResult.a().longValue()) {
        Log.e("ErrorCode", "true");
      }
    } catch (d.a.b.a.a.b error) {
      error.printStackTrace();
    } catch (d.a.b.a.a.f_2 e) {
      e.printStackTrace();
    }
  }

  public void uploadBytesAsync(byte[] bytes, String ossTaskName, d.a.b.a.a.g.a<k0, l0> callbackSign) {
    long uploadStart = System.currentTimeMillis();

    d.a.b.a.a.h.e_2.a("upload start");
    // As in uploadFileAsync, a null name throws and an empty name returns without calling back.
    if (ossTaskName.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      return;
    }

    d.a.b.a.a.h.e_2.a("create PutObjectRequest ");

    k0 put = new k0(bucket, ossTaskName, bytes);

    put.a(e0.a.YES);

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
    // size here is the byte array length, matching the "size" value in the JSON variables.
    String uri = "?bucket=lifeon&object=" + ossTaskName + "&size=" + bytes.length + "&mimeType=txt";
    if (callbackPolicy != null) {
      put.a(new BytesUploadCallbackParams(this, uri, vars));
    }

    // 设置进度回调
    put.a(new BytesUploadProgressListener(this));

    d.a.b.a.a.h.e_2.a(" asyncPutObject ");
    d.a.b.a.a.j.h_2<l0> task = ossClient.a(put, callbackSign);
    try {
      f0 putResult = task.b();
      if (putResult.d().longValue() == putResult.a().longValue()) {
        Log.e("ErrorCode", "true");
      }
    } catch (d.a.b.a.a.b error) {
      error.printStackTrace();
    } catch (d.a.b.a.a.f_2 e) {
      e.printStackTrace();
    }
  }

  public void listObjectsAsync() {
    y list = new y(bucket);
    list.e("android");
    list.b("/");
    ossClient.a(list, new ListObjectsCallback(this));
  }
  public void headObjectAsync(String ossTaskName) {
    d.a.b.a.a.k.u head = new d.a.b.a.a.k.u(bucket, ossTaskName);
    ossClient.a(head, new HeadObjectCallback(this));
  }

  public void appendFileAtPosition(String ossName, String localFile, long position, d.a.b.a.a.g.a<d.a.b.a.a.k.c_2, d.a.b.a.a.k.d_2> callbackSign) {
    // The bucket is the literal "lifeon", so setBucket does not affect appends.
    d.a.b.a.a.k.c_2 append = new d.a.b.a.a.k.c_2("lifeon", ossName, localFile);
    append.a(position);

    // 设置进度回调
    append.a(new AppendFileProgressListener(this));

    ossClient.a(append, callbackSign);
  }

  public void appendBytesAtPosition(String ossName, byte[] bytes, long position, d.a.b.a.a.g.a<d.a.b.a.a.k.c_2, d.a.b.a.a.k.d_2> callbackSign) {
    d.a.b.a.a.k.c_2 append = new d.a.b.a.a.k.c_2("lifeon", ossName, bytes);
    // position is logged before it is set on the request, which helps match an append to its
    // offset.
    Log.d("AppendObject", "position: " + position);
    append.a(position);

    // 设置进度回调
    append.a(new AppendBytesProgressListener(this));

    ossClient.a(append, callbackSign);
  }

  public void uploadMultipartAsync(String objectKey, String filePath) {

    c0 multipartUploadRequest = new c0<>(bucket, objectKey, filePath);

    multipartUploadRequest.a(e0.a.YES);

    multipartUploadRequest.a(new MultipartProgressListener(this));

    ossClient.a(multipartUploadRequest, new MultipartUploadCallback(this));
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public void setOssClient(d.a.b.a.a.c_2 ossClient) {
    this.ossClient = ossClient;
  }

  //测示用例
  public void runBasicTest(String bucketName, String objectKey) {
    // A failure at each step is printed and the method carries on, so the listing still runs when
    // the create or put step fails.
    d.a.b.a.a.k.j_2 create = new d.a.b.a.a.k.j_2(bucketName);
    try {
      ossClient.a(create);
    } catch (d.a.b.a.a.b uploadError) {
      uploadError.printStackTrace();
    } catch (d.a.b.a.a.f_2 e) {
      e.printStackTrace();
    }

    // 创建上传请求
    k0 put = new k0(bucketName, "test-file", objectKey);
    try {
      ossClient.a(put);
    } catch (d.a.b.a.a.b uploadError) {
      uploadError.printStackTrace();
    } catch (d.a.b.a.a.f_2 e) {
      e.printStackTrace();
    }
    d.a.b.a.a.k.l list = new d.a.b.a.a.k.l(bucketName);
    ossClient.a(list, new BasicTestCallback(this, bucketName));
  }


  public void cancelResumableUploadAsync(String ossTaskName) {
    n0 resumableDelete = new n0(bucket, RESUMABLE_OBJECT_KEY, ossTaskName);

    resumableDelete.a(new ResumableProgressListener(this));
    ossClient.a(resumableDelete, new ResumableUploadCallback(this));
  }

  public void clearObjectState(String ossTaskName) {
  }

  public void downloadObjectInBackground(Context context, String ossTaskName) {
    AsyncOssClient me = this;
    new DownloadFileCallback(me);
    d.a.b.a.a.k.s submitDownLoadRequest =
            new d.a.b.a.a.k.s(bucket, ossTaskName);
    submitDownLoadRequest.a(e0.a.YES);
    submitDownLoadRequest.a(new BackgroundDownloadProgressListener(me));

    ossClient.a(submitDownLoadRequest, new BackgroundDownloadCallback(me));
  }

}
