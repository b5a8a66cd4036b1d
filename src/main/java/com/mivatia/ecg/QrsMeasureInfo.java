package com.mivatia.ecg;

/**
 * Measurements of one beat on one channel (see QrsInfo.dataChannel).
 */
public class QrsMeasureInfo {
    /**
     * The quality flag of this channel, as pnSQA holds per channel in OutPointsInfo.
     */
    public byte nSQA;
    public short qrsAmp;
    public short stAmp;
}
