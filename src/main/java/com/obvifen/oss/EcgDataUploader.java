/*
 * Builds one OSS client and exposes device-specific transfers on top of AsyncOssClient. The client
 * gets credentials from OssConfig.CREDENTIAL_SOURCE, 15-second connection and socket timeouts, at
 * most five concurrent requests and two retries. Object keys come from the device id under data/:
 * raw data is <id>.dat, event input is <id>_event_in.dat, and analysis outputs are
 * <id>_osa_out.txt and <id>_hrv_out.txt. Results reach the caller through the listener passed to
 * each method.
 */
package com.obvifen.oss;

import android.content.Context;
import android.os.Environment;

import com.obvifen.service.ws.BasicService;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;

public class EcgDataUploader {
  private AsyncOssClient storageClient;
  private Context context;
  String localDataDir;
  String testFileName = "file/115664oppo.dat";
  private String tokenCallbackUrl = BasicService.URL + "/api/app/token/callback";

  public EcgDataUploader(Context context) {
    // The local source file used only by uploadTestFile.
    localDataDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "tiexinbao" + File.separator + "test" + File.separator + "ecgData_115178";
    this.context = context;
    OSSAuthCredentialsProvider c = new OSSAuthCredentialsProvider(OssConfig.CREDENTIAL_SOURCE);
    ClientConfiguration conf = new ClientConfiguration();
    conf.setConnectionTimeout(15000);
    conf.setSocketTimeout(15000);
    conf.setMaxConcurrentRequest(5);
    conf.setMaxErrorRetry(2);
    OSSClient oss = new OSSClient(context, OssConfig.ENDPOINT, c, conf);
    // Every transfer through this uploader starts in bucket lifeon.
    storageClient = new AsyncOssClient(oss, "lifeon");
  }

  public void uploadTestFile(OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
    // The policy stays set on the shared client, so every later put through this uploader also
    // carries callback parameters, including uploadEventInput and uploadDataBytes.
    storageClient.setCallbackPolicy(tokenCallbackUrl);
    storageClient.uploadFileAsync(localDataDir, testFileName, listener);
  }

  /**
   * Example: device 42 writes data/42_event_in.dat, and a put replaces any earlier object with
   * that key.
   */
  public void uploadEventInput(long deviceId, byte[] eventInput, OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
    String fileName = "data/" + deviceId + "_event_in.dat";
    storageClient.uploadBytesAsync(eventInput, fileName, listener);
  }

  public void downloadOsaResult(long deviceId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> listener) {
    String fileName = "data/" + deviceId + "_osa_out.txt";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  public void downloadHrvResult(long deviceId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> listener) {
    String fileName = "data/" + deviceId + "_hrv_out.txt";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  /**
   * Uses the same key as downloadData, so data uploaded here can be read back there.
   */
  public void uploadDataBytes(long deviceId, byte[] data, OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
    String fileName = "data/" + deviceId + ".dat";
    storageClient.uploadBytesAsync(data, fileName, listener);
  }

  public void downloadData(long deviceId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> listener) {
    String fileName = "data/" + deviceId + ".dat";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  public void uploadLocalFile(long deviceId, OSSCompletedCallback<PutObjectRequest, PutObjectResult> listener) {
    String fileName = "data/" + deviceId + ".dat";
    // For device 42 this is "<external storage>/ObviFen/test/ecgData_42".
    String localDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + deviceId;
    storageClient.uploadFileAsync(localDir, fileName, listener);
  }

  /**
   * deviceId is a String here, unlike the other methods, but it builds the same data/<id>.dat key.
   * Appends therefore extend the object that uploadDataBytes writes, and the caller must track
   * position.
   */
  public void appendData(String deviceId, byte[] data, long position, OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> listener) {
    String fileName = "data/" + deviceId + ".dat";
    storageClient.appendBytesAtPosition(fileName, data, position, listener);
  }
}
