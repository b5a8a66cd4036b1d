/*
 * Handles the sleep-quality request made when a test ends. A failed request still proceeds to
 * closeTest. A successful one closes the test only when the body text is non-empty; an empty body
 * reports result code 5, and the test is not closed here.
 */
package com.obvifen.ecg.measure;

import android.text.TextUtils;
import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;

class SleepQualityCallback implements ResponseCallback {
   final EcgCallback callback;
   final EcgTestBase owner;

   SleepQualityCallback(EcgTestBase ecgTestBase, EcgCallback ecgCallback) {
       this.owner = ecgTestBase;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(String str, Throwable th) {
       LogUtil.saveLog(this.owner.logClass, String.valueOf(this.owner.ecgModel.id), "ECG Record End", "getUserSleepQuality fail");
       Log.e(this.owner.logTag, "获取睡眠质量失败");
       this.owner.closeTest(this.callback);
   }

   @Override
   public void onSuccess(Object obj) {
       AsynClient.HttpResponse httpResponse = (AsynClient.HttpResponse) obj;
       // Emptiness is judged on the string form of the body, so a body whose toString is empty
       // counts as no result.
       if (!TextUtils.isEmpty(httpResponse.body.toString())) {
           this.owner.closeTest(this.callback);
       } else {
           Log.e(this.owner.logTag, "获取的睡眠质量为空");
           if (this.callback != null) {
               this.callback.onFailure(new EcgCallback.EcgRecordResult(5));
           }
       }
   }
}
