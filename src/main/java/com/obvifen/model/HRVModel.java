/*
 * Holds one set of numeric measures: three int fields and fifteen float fields, each with a plain
 * getter and setter. All fields are primitives, so a value never set reads as 0 or 0.0 and cannot
 * be told apart from a real zero. Nothing checks ranges or ties the values to each other. toString
 * prints all eighteen fields in declaration order.
 */
package com.obvifen.model;

public class HRVModel {
    /**
     * ecgId is a primitive int, so it defaults to 0 and cannot hold null when no record is
     * attached.
     */
    private int ecgId;
    private int recordCount;
    private int number;

    private float pressureIndex;   //压力指数

    /**
     * A float keeps about seven significant digits, so a value computed as a double loses
     * precision when stored here.
     */
    private float NN_RR;
    private float AVNN;

    private float SDNN;
    private float SDANN;
    private float SDNNIDX;

    private float rMSSD;
    private float pNN20;
    private float pNN50;

    private float TOT_PWR;
    private float ULF_PWR;
    private float VLF_PWR;
    private float LF_PWR;
    private float HF_PWR;
    private float LF_HF;

    /**
     * Under java.beans naming, a name whose first two letters after get are capitals keeps its
     * case. getAVNN and getSDNN therefore give the properties AVNN and SDNN, which match the field
     * names.
     */
    public float getAVNN() {
        return AVNN;
    }

    public int getEcgId() {
        return ecgId;
    }

    public float getHF_PWR() {
        return HF_PWR;
    }

    public float getLF_HF() {
        return LF_HF;
    }

    public float getLF_PWR() {
        return LF_PWR;
    }

    public float getNN_RR() {
        return NN_RR;
    }

    public int getNumber() {
        return number;
    }

    public float getPressureIndex() {
        return pressureIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public float getSDANN() {
        return SDANN;
    }

    public float getSDNN() {
        return SDNN;
    }

    public float getSDNNIDX() {
        return SDNNIDX;
    }

    public float getTOT_PWR() {
        return TOT_PWR;
    }

    public float getULF_PWR() {
        return ULF_PWR;
    }

    public float getVLF_PWR() {
        return VLF_PWR;
    }

    /**
     * getpNN20, getpNN50 and getrMSSD keep the field's lowercase first letter, so java.beans maps
     * them to the properties pNN20, pNN50 and rMSSD. Renaming one to getPNN20 would change the
     * property to PNN20.
     */
    public float getpNN20() {
        return pNN20;
    }

    public float getpNN50() {
        return pNN50;
    }

    public float getrMSSD() {
        return rMSSD;
    }

    public void setAVNN(float AVNN) {
        this.AVNN = AVNN;
    }

    public void setEcgId(int ecgId) {
        this.ecgId = ecgId;
    }

    public void setHF_PWR(float HF_PWR) {
        this.HF_PWR = HF_PWR;
    }

    public void setLF_HF(float LF_HF) {
        this.LF_HF = LF_HF;
    }

    public void setLF_PWR(float LF_PWR) {
        this.LF_PWR = LF_PWR;
    }

    public void setNN_RR(float NN_RR) {
        this.NN_RR = NN_RR;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPressureIndex(float pressureIndex) {
        this.pressureIndex = pressureIndex;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setSDANN(float SDANN) {
        this.SDANN = SDANN;
    }

    public void setSDNN(float SDNN) {
        this.SDNN = SDNN;
    }

    public void setSDNNIDX(float SDNNIDX) {
        this.SDNNIDX = SDNNIDX;
    }

    public void setTOT_PWR(float TOT_PWR) {
        this.TOT_PWR = TOT_PWR;
    }

    public void setULF_PWR(float ULF_PWR) {
        this.ULF_PWR = ULF_PWR;
    }

    public void setVLF_PWR(float VLF_PWR) {
        this.VLF_PWR = VLF_PWR;
    }

    public void setpNN20(float pNN20) {
        this.pNN20 = pNN20;
    }

    public void setpNN50(float pNN50) {
        this.pNN50 = pNN50;
    }

    public void setrMSSD(float rMSSD) {
        this.rMSSD = rMSSD;
    }

    /**
     * Floats print through Float.toString, so an unset value shows as 0.0 and a NaN shows as NaN.
     */
    @Override
    public String toString() {
        return "HRVModel{" +
                "ecgId=" + ecgId +
                ", recordCount=" + recordCount +
                ", number=" + number +
                ", pressureIndex=" + pressureIndex +
                ", NN_RR=" + NN_RR +
                ", AVNN=" + AVNN +
                ", SDNN=" + SDNN +
                ", SDANN=" + SDANN +
                ", SDNNIDX=" + SDNNIDX +
                ", rMSSD=" + rMSSD +
                ", pNN20=" + pNN20 +
                ", pNN50=" + pNN50 +
                ", TOT_PWR=" + TOT_PWR +
                ", ULF_PWR=" + ULF_PWR +
                ", VLF_PWR=" + VLF_PWR +
                ", LF_PWR=" + LF_PWR +
                ", HF_PWR=" + HF_PWR +
                ", LF_HF=" + LF_HF +
                '}';
    }
}
