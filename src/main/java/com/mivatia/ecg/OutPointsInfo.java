package com.mivatia.ecg;

/**
 * One ECG point with a value and a quality/sequence flag per channel.
 */
public class OutPointsInfo {
    /**
     * pnSQA and ecgPoint hold one entry per channel, indexed alike.
     */
    public byte[] pnSQA;
    public boolean nIsPACE;
    public short[] ecgPoint;
}
