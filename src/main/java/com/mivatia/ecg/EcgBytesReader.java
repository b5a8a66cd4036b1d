/*
 * Decodes a packed ECG byte stream into OutPointsInfo samples, two bytes per channel per sample.
 * Callers use readAvailable to check that a whole multi-channel sample remains, then call
 * readEcgPoint, which reads the pairs in channel order through the inherited readByte.
 */
package com.mivatia.ecg;

import utils.BytesReader;

public class EcgBytesReader extends BytesReader {
    private int mChannels = 1;

    public EcgBytesReader(byte[] bytes, int channels) {
        super(bytes);
        mChannels = channels;
    }

    @Override
    public boolean readAvailable(Class c) {
        if (c.equals(OutPointsInfo.class)) {
            // True while at least two bytes per channel remain: with 3 channels and 10 bytes,
            // index 4 passes and index 6 fails.
            return index <= mBytes.length  - mChannels * 2;
        }

        return super.readAvailable(c);
    }

    public OutPointsInfo readEcgPoint() {
        OutPointsInfo currentEcgPoint = new OutPointsInfo();

        currentEcgPoint.ecgPoint = new short[mChannels];
        currentEcgPoint.pnSQA = new byte[mChannels];

        for (int i = 0; i < mChannels; i++) {
            byte HIGH_BYTE = readByte();
            byte LOW_BYTE = readByte();

            // HIGH_BYTE为2个字节中的第一个字节，包含：seq(1 bit)、IsPace(1 bit)及数据的高4位（最高位为符号位）；LOW_BYTE为数据的低位字节（8bit）
            byte N_SQA;		// 时序号
            if (128 == (HIGH_BYTE & (128))) {
                N_SQA = 1;
            } else {
                N_SQA = 0;
            }

            currentEcgPoint.pnSQA[i] = N_SQA;

            boolean isPACE;
            int temp = (byte) (HIGH_BYTE & 64);
            if (temp > 0) {
                isPACE = true;			// 起搏信号
            } else {
                isPACE = false;			// 非起搏信号
            }

            // Overwritten for each channel, so the returned flag is the last channel's pace bit.
            currentEcgPoint.nIsPACE = isPACE;

            short ECG;
            // The low nibble of HIGH_BYTE and LOW_BYTE form a 12-bit value whose sign is bit 3:
            // 0x0F,0xFF gives 4095, minus 4096 is -1, while 0x07,0xFF stays 2047.
            ECG = (short) (((HIGH_BYTE & 0x0F) << 8) + (LOW_BYTE & 0xFF));	// 取HIGH_BYTE的低4位
            if ((HIGH_BYTE & 0x8) == 8) {		// 负数
                ECG = (short) (ECG - 4096);
            }

            currentEcgPoint.ecgPoint[i] = ECG;
        }

        return currentEcgPoint;
    }

}
