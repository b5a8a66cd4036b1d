package com.mivatia.ecg;

/**
 * Parameter blocks handed to the native analyser (libnative-lib). The native side reads these
 * fields by name, so names and types are part of its interface.
 */
public class EcgParameters {

    /**
     * Set-up for Ecg(InitParam). preAnalysisStep 1 marks the pre-analysis pass, during which Ecg
     * passes no callback on to handlers.
     */
    public static class InitParam {
        /**
         * The field names and types here are read by the native side. Renaming or retyping one
         * breaks that reader.
         */
        public int samplingRate;
        public short channelCount;
        /**
         * Any value other than 1 lets callbacks through to handlers.
         */
        public byte preAnalysisStep;
    }

    /**
     * Which arrhythmia groups are analysed; 1 turns a group on, 0 off.
     */
    public static class StrArrhythmiaEnable {
        /**
         * These are bytes, not booleans, because the native side reads bytes. Only 0 and 1 have a
         * meaning.
         */
        public byte bAF;
        public byte bST;
        public byte bPACE;
        public byte bAsys;
        public byte bSinus;
        public byte bVentricular;
        public byte bSupraVentricular;
        public byte bAll;
    }

    /**
     * Sinus event thresholds; nFs is the sampling rate they apply to.
     */
    public static class StrSinusEventSetting {
        public StrTH_TAC TH_TAC;
        public StrTH_BRD TH_BRD;
        public StrTH_IREG TH_IREG;
        /**
         * This should equal the samplingRate the analyser was set up with, since the thresholds
         * apply to it.
         */
        public short nFs;
    }

    /**
     * Tachycardia: heart rate above nMinHR for at least nMinNum beats.
     */
    public static class StrTH_TAC {
        /**
         * For example, nMinHR 100 and nMinNum 8 means at least eight beats above 100 bpm.
         */
        public short nMinHR;
        public short nMinNum;
    }

    /**
     * Bradycardia: heart rate below nMaxHR for at least nMinNum beats.
     */
    public static class StrTH_BRD {
        public short nMaxHR;
        public short nMinNum;
    }

    /**
     * Irregular rhythm: RR changes of at least nMinDRR milliseconds over nMinNum beats.
     */
    public static class StrTH_IREG {
        /**
         * For example, nMinDRR 120 and nMinNum 5 means RR changes of at least 120 ms over five
         * beats.
         */
        public short nMinDRR;
        public short nMinNum;
    }

    public static class StrEJSTpos {
    }

    public static class StrSTdetectPara {
    }

    public static class StrAFdetPara {
    }

    public static class StrTriggerEvent {
    }

    public static class StrSupraVentricularEventSetting {
    }

    public static class StrVentricularEventSetting {
    }

    public static class StrTH_Asys_Pas_Mis {
    }

    public static class StrTH_PACE_Event {
    }

    public static class StrBeatTempInput {
    }

    public static class StrRAinput {
    }
}
