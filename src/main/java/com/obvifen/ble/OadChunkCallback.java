/*
 * Sends a firmware image to the device in fixed 12-byte chunks, each chosen by the device's
 * previous reply. A reply either names the next chunk, or signals completion or an error. The
 * chunk is written into the shared packetBuffer after a two-byte big-endian chunk number, queued
 * on the current device, and reported as a percentage.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.device.ble.request.Request;
import com.obvifen.firmware.hex.HexParser;
import com.obvifen.service.FitPatchService;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.LogUtil;

/**
 * 固件升级分块请求的回调，每块12字节.
 */
class OadChunkCallback implements AsyncCallback {
    final BleManager2 device;
    final BleManager2.FirmwareUpdateCallback progressListener;
    /**
     * Reused for every chunk; it holds a two-byte chunk number followed by 12 image bytes, so it
     * needs at least 14 bytes.
     */
    final byte[] packetBuffer;
    final byte[] imageData;
    final HexParser imageInfo;

    OadChunkCallback(BleManager2 mTerminalMacAdr, BleManager2.FirmwareUpdateCallback progressListener, byte[] packetBuffer, byte[] imageData, HexParser imageInfo) {
        this.device = mTerminalMacAdr;
        this.progressListener = progressListener;
        this.packetBuffer = packetBuffer;
        this.imageData = imageData;
        this.imageInfo = imageInfo;
    }

    @Override
    public void onSuccess(Object pkt) {
        handleChunkResponse((Packet) pkt);
    }

    @Override
    public void onFailure(Throwable e) {
        String str = e.getMessage();
        LogUtil.saveLog(FitPatchService.class, null, "update firmware", "fail because of: " + str);
        Log.e("AskOADImage onFailure ", e.toString());
        // A transport failure maps to error code 1, separate from the device-signalled code 2.
        progressListener.onError(1);
    }

    public void handleChunkResponse(Packet pkt) {
        byte[] payload = pkt.getPayload();
        int chunk;

        // A zero status selects chunk 0 without reading the payload.
        if ((pkt.getStatus() == 0)) {
            chunk = 0;
        } else {
            // The first two payload bytes are big-endian, so 0x01 0x02 selects chunk 258.
            chunk = (payload[1] & 0xFF)+((payload[0] & 0xFF) << 8);
        }

        switch (chunk) {
            case 0xffff:
                progressListener.onComplete();// FFFF 传送数据成功
                break;
            case 0xfffe:
                // The codes 0xfffe and 0xfffd both report error code 2.
                progressListener.onError(2);
                break;
            case 0xfffd:
                progressListener.onError(2);
                break;
            default: {// 说明获取到了请求地址数值
                try {
                    packetBuffer[0] = (byte) (chunk >> 8);
                    packetBuffer[1] = (byte) chunk;
                    // For chunk 3, image bytes 36 to 47 go into packetBuffer[2..13], after the
                    // header bytes 0x00 0x03.
                    System.arraycopy(imageData, (chunk * (12)),
                            packetBuffer, 2, 12);
                    device.currentDevice.putRequest(new Request.DataRequest(packetBuffer));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // header.size counts 4-byte units, so size / 3 is the number of 12-byte chunks.
                int progress = (chunk + 1) * 100 / (imageInfo.header.size / 3);
                progressListener.onProgress(progress);
                break;
            }
        }
        Log.e("AskOADImage onSuccess ", EcgTextUtils.bytesToHex(pkt.getPayload()));
    }
}
