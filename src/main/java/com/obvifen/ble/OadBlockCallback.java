/*
 * Sends a firmware image to the device one block at a time, driven by the device's replies. Each
 * reply names the block it wants next, or signals completion or an error. The callback copies that
 * block from imageData into the shared packetBuffer behind a two-byte big-endian block number,
 * queues the buffer on the current device, and reports progress. All six fields stay fixed for the
 * whole transfer.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.device.ble.request.Request;
import com.obvifen.firmware.hex.HexParser;
import com.obvifen.service.FitPatchService;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.LogUtil;

/**
 * 固件升级数据块请求的回调.
 */
class OadBlockCallback implements AsyncCallback {

    final BleManager2 device;
    final BleManager2.FirmwareUpdateCallback progressListener;
    /**
     * Reused for every block; it must hold at least blockSize bytes, because image bytes are
     * written from index 2 onward.
     */
    final byte[] packetBuffer;
    final byte[] imageData;
    /**
     * Bytes per outgoing block, counting the two-byte block number, so each block carries
     * blockSize - 2 image bytes.
     */
    final int blockSize;
    final HexParser imageInfo;


    OadBlockCallback(BleManager2 device,
                     BleManager2.FirmwareUpdateCallback progressListener,
                     byte[] packetBuffer, 
                     byte[] imageData, 
                     int blockSize, 
                     HexParser imageInfo) {
        this.device = device;
        this.progressListener = progressListener;
        this.packetBuffer = packetBuffer;
        this.imageData = imageData;
        this.blockSize = blockSize;
        this.imageInfo = imageInfo;
    }


    @Override
    public void onSuccess(Object pkt) {
        handleBlockResponse((Packet) pkt);
    }

    @Override
    public void onFailure(Throwable e) {

        String str = e.getMessage();
        LogUtil.saveLog(FitPatchService.class, null, "update firmware", "fail because of: " + str);
        Log.e("AskOADImage onFailure ", "------------" + e.toString());
        // A transport failure is reported as error code 1, while errors signalled by the device
        // use code 2.
        progressListener.onError(1);
    }

    public void handleBlockResponse(Packet pkt) {
        byte[] payload = pkt.getPayload();
        int value;

        // A zero status means the reply carries no block number, so block 0 is sent and the
        // payload is never read.
        if ((pkt.getStatus() == 0)) {
            value = 0;
        } else {
            // Otherwise the first two payload bytes form a big-endian number: 0x00 0x05 gives
            // block 5, and 0xFF 0xFF gives 0xffff.
            value = ((payload[1] & 0xFF)+ ((payload[0] & 0xFF) << 8));
        }

        switch (value) {
            case 0xffff:
                progressListener.onComplete();// FFFF 传送数据成功
                break;
            case 0xfffe:
                // The codes 0xfffe and 0xfffd both end in error code 2.
                progressListener.onError(2);
                break;
            case 0xfffd:
                progressListener.onError(2);
                break;
            default: {// 说明获取到了请求地址数值
                try {
                    packetBuffer[0] = (byte) (value >> 8);
                    packetBuffer[1] = (byte) value;
                    // With blockSize 18, block 5 takes the 16 image bytes starting at offset 80.
                    System.arraycopy(imageData, (value * (blockSize - 2)),
                            packetBuffer, 2, (blockSize - 2));
                    device.currentDevice.putRequest(new Request.DataRequest(packetBuffer));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Progress assumes header.size / 3 blocks; if size is under 3 this divides
                // by zero.
                int progress = (value + 1) * 100 / (imageInfo.header.size / 3);
                Log.e("BleManagement", " ------------------data length = " + imageData.length + "  state = " + value + " progress = " + progress + " len = " + imageInfo.header.size);
                progressListener.onProgress(progress);
                break;
            }
        }

        Log.e("AskOADImage onSuccess ", "------------" + EcgTextUtils.bytesToHex(pkt.getPayload()));
    }
}
