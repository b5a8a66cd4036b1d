/*
 * Handles each finished pack on the batch executor thread. It records the send time and appends
 * the bytes to the record's local file. Then it sends them over the static MQ client with a
 * SendPackCallback.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;

class PackSendListener implements PackListener {
    final MqService service;

    PackSendListener(MqService service) {
        this.service = service;
    }

    public void onPackComplete(final String ecgId, final long uid, final long recordId, int streamIndex, byte[] data) {
        PrefsHelper.setSendPackTime(System.currentTimeMillis());
        try{
            // A failed write is logged and the send still goes ahead.
            EcgFileUtils.writeFileToSDCard(service.context, recordId, data);
        }catch(Exception e){
            Log.e("MqService","packComplete4Send writeFileToSDCard fail");
            LogUtil.saveLog(PackSendListener.class, null, "APIError", "packComplete4Send  writeFileToSDCard exception");
            e.printStackTrace();
        }
        // With no client the pack is not sent and the miss is only logged; the local file write
        // above still happened.
        if(MqService.messageClient != null) {
            try {

                Log.e("MqService", "SendDataPack Begin: uid = " + uid + " packIndex = " + streamIndex);

                MqService.messageClient.sendEcgDataPack(recordId,
                        streamIndex,
                        data,
                        new SendPackCallback(this, uid, streamIndex));

            } catch (Exception e) {
                // Send exceptions are printed only; nothing retries the pack.
                e.printStackTrace();
            }
        }else{
            LogUtil.saveLog(PackSendListener.class, null, "APIError", "sendEcgDataPack fail because of: messageClient is null");
            Log.d("MqService","SendDataPack 上传MQ失败断网--"+streamIndex);
        }
    }

}
