package com.obvifen.oss;

import android.content.Context;
import android.os.Environment;

import com.obvifen.service.ws.BasicService;

import d.a.b.a.a.k.k0;
import d.a.b.a.a.k.l0;

import java.io.File;

public class EcgDataUploader {
  private AsyncOssClient storageClient;
  private Context context;
  String localDataDir;
  String testFileName = "file/115664oppo.dat";
  private String tokenCallbackUrl = BasicService.URL + "/api/app/token/callback";

  public EcgDataUploader(Context context) {
    // This path is fixed and differs from the per-device path used by uploadLocalFile.
    localDataDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "tiexinbao" + File.separator + "test" + File.separator + "ecgData_115178";
    this.context = context;
    d.a.b.a.a.h.i.b c = new d.a.b.a.a.h.i.b(OssConfig.CREDENTIAL_SOURCE);
    d.a.b.a.a.a conf = new d.a.b.a.a.a();
    conf.a(15000);
    conf.e(15000);
    conf.b(5);
    conf.c(2);
    d.a.b.a.a.d_2 oss = new d.a.b.a.a.d_2(context, "http://oss-cn-shenzhen.aliyuncs.com", c, conf);
    // The bucket given here is what most requests use. Appends and the callback variables use the
    // literal "lifeon" instead.
    storageClient = new AsyncOssClient(oss, "lifeon");
  }

  public void uploadTestFile(d.a.b.a.a.g.a<k0, l0> listener) {
    // The policy stays set on the client, so every later file or byte upload through it also
    // attaches callback parameters.
    storageClient.setCallbackPolicy(tokenCallbackUrl);
    storageClient.uploadFileAsync(localDataDir, testFileName, listener);
  }

  public void uploadEventInput(long deviceId, byte[] eventInput, d.a.b.a.a.g.a<k0, l0> listener) {
    // For device 42 the key is "data/42_event_in.dat".
    String fileName = "data/" + deviceId + "_event_in.dat";
    storageClient.uploadBytesAsync(eventInput, fileName, listener);
  }

  public void downloadOsaResult(long deviceId, d.a.b.a.a.g.a<d.a.b.a.a.k.s, d.a.b.a.a.k.t> listener) {
    String fileName = "data/" + deviceId + "_osa_out.txt";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  public void downloadHrvResult(long deviceId, d.a.b.a.a.g.a<d.a.b.a.a.k.s, d.a.b.a.a.k.t> listener) {
    String fileName = "data/" + deviceId + "_hrv_out.txt";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  public void uploadDataBytes(long deviceId, byte[] data, d.a.b.a.a.g.a<k0, l0> listener) {
    // uploadDataBytes, downloadData, uploadLocalFile and appendData all use the key
    // "data/<deviceId>.dat", so they act on one shared object.
    String fileName = "data/" + deviceId + ".dat";
    storageClient.uploadBytesAsync(data, fileName, listener);
  }

  public void downloadData(long deviceId, d.a.b.a.a.g.a<d.a.b.a.a.k.s, d.a.b.a.a.k.t> listener) {
    String fileName = "data/" + deviceId + ".dat";
    storageClient.downloadObjectWithCallback(fileName, listener);
  }

  public void uploadLocalFile(long deviceId, d.a.b.a.a.g.a<k0, l0> listener) {
    String fileName = "data/" + deviceId + ".dat";
    // For device 42 this is "<external storage>/ObviFen/test/ecgData_42".
    String localDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + deviceId;
    storageClient.uploadFileAsync(localDir, fileName, listener);
  }

  public void appendData(String deviceId, byte[] data, long position, d.a.b.a.a.g.a<d.a.b.a.a.k.c_2, d.a.b.a.a.k.d_2> listener) {
    String fileName = "data/" + deviceId + ".dat";
    storageClient.appendBytesAtPosition(fileName, data, position, listener);
  }
}
