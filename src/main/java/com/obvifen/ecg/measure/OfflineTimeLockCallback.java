/*
 * Checks the device's echo of a time-lock command against the bytes that were sent. A matching
 * echo moves the start sequence on to clearOfflineData. A mismatch retries syncOfflineTime until
 * the owner's shared counter reaches 3. At that point the start fails with result code 9, the
 * record is deleted and the counter is reset.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class OfflineTimeLockCallback implements AsyncCallback {
   final EcgCallback callback;
   final byte[] sentBytes;
   final OfflineEcgTest owner;

   OfflineTimeLockCallback(OfflineEcgTest offlineEcgTest, byte[] sentBytes, EcgCallback ecgCallback) {
       this.owner = offlineEcgTest;
       this.sentBytes = sentBytes;
       this.callback = ecgCallback;
   }

   @Override
   public void onFailure(Throwable th) {
       this.callback.onFailure(new EcgCallback.EcgRecordResult(2));
       this.owner.deleteRecord();
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", "startOffline and SetOfflineTimeLock fail");
       Log.e(this.owner.logTag, "SysSetOfflineTimeLock onFailure" + th.getMessage());
   }

   @Override
   public void onSuccess(Object obj) {
       Packet packet = (Packet) obj;
       Log.d(this.owner.logTag, "SysSetOfflineTimeLock onSuccess " + this.owner.counter);
       byte[] payload = packet.getPayload();
       // This log line reads payload bytes 0 to 5, so the reply is expected to hold at least six
       // bytes.
       LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", " SysSetOfflineTimeLock return data:" + payload[0] + ":" + payload[1] + ":" + payload[2] + ":" + payload[3] + ":" + payload[4] + ":" + payload[5]);
       // On a differing byte, counter rises by one and, while it stays below 3, a resend begins
       // and this reply is abandoned. For example, the first mismatch takes counter from 0 to 1
       // and retries. The third takes it to 3, and the loop keeps scanning instead of returning.
       for (int i = 0; i < payload.length; i++) {
           if (payload[i] != this.sentBytes[i]) {
               Log.e(this.owner.logTag, "同步时间校验不通过 data1[" + i + "]=" + ((int) payload[i]) + ",datSend[" + i + "]=" + ((int) this.sentBytes[i]));
               this.owner.counter++;
               // resend the time lock until three mismatches have been counted
               if (this.owner.counter < 3) {
                   this.owner.syncOfflineTime(this.callback);
                   return;
               }
           }
       }
       if (this.owner.counter >= 3) {
           Log.e(this.owner.logTag, this.owner.counter + "次同步时间校验不通过,开始测量失败，重启蓝牙 ");
           LogUtil.saveLog(this.owner.logClass2, String.valueOf(this.owner.ecgModel.id), "ECG Record Begin", this.owner.counter + " Check TimeClock fail");
           if (this.callback != null) {
               this.callback.onFailure(new EcgCallback.EcgRecordResult(9));
           }
           this.owner.deleteRecord();
           // Resetting gives the next start attempt three tries again; a passing check leaves
           // counter unchanged here.
           this.owner.counter = 0;
           return;
       }
       Log.i(this.owner.logTag, "同步时间校验通过，去设置工作模式");
       this.owner.clearOfflineData(this.callback);
   }
}
