/*
 * Fields of primitive type default to false or 0, while the Boolean ones default to null, so code
 * reading a Boolean must check for null before unboxing it.
 */
package com.obvifen.model;

/**
 * The account's alarm setting: which events raise an alarm, which of them sound, and the heart-rate
 * limits.
 */
public class AlarmSettingModel {
    public boolean asys;
    public boolean vfvta;
    public boolean tac;
    public boolean brd;
    public boolean vta;
    public boolean vbrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    /**
     * cpt alone among the alarm flags is a Boolean, so it can be null and throws
     * NullPointerException if unboxed while null.
     */
    public Boolean cpt;
    public boolean mti;
    public boolean bgm;
    public boolean tgm;
    public boolean vpb;
    public boolean ireg;
    public boolean af;
    public boolean pas;
    public boolean mis;
    public boolean pns;
    public boolean pnp;
    public boolean pnc;
    public boolean stealert;
    public boolean stdalert;
    public boolean etac;
    public boolean ebrd;
    public boolean svta;
    public boolean svcpt;
    public boolean svbgm;
    public boolean svtgm;
    public boolean svpb;
    public boolean pvcs;
    public boolean potront;

    /**
     * Each voice flag is a Boolean and starts as null; there are none for the flags from etac to
     * potront declared above.
     */
    public Boolean asysVoice;
    public Boolean vfvtaVoice;
    public Boolean tacVoice;
    public Boolean brdVoice;
    public Boolean vtaVoice;
    public Boolean vbrdVoice;
    public Boolean nsvtVoice;
    public Boolean vrtVoice;
    public Boolean runVoice;
    public Boolean cptVoice;
    public Boolean mtiVoice;
    public Boolean bgmVoice;
    public Boolean tgmVoice;
    public Boolean vpbVoice;
    public Boolean iregVoice;
    public Boolean afVoice;
    public Boolean pasVoice;
    public Boolean misVoice;
    public Boolean pnsVoice;
    public Boolean pnpVoice;
    public Boolean pncVoice;
    public Boolean stealertVoice;
    public Boolean stdalertVoice;

    /**
     * Both limits start at 0, and nothing here checks that the minimum is below the maximum.
     */
    public int heartRateLimitMax;
    public int heartRateLimitMin;
}
