package com.torvovik.constant;

/**
 * 15 names, so passage indices run from 0 to 14.
 */
public class Constant {

    /**
     * Lead names of the ECGView passages, by passage index: the 12 standard leads, then the
     * posterior leads V7 to V9.
     */
    public static final String[] PASSAGE_NAME_ARRAY = new String[]{
            "I", "II", "III", "aVR", "aVL", "aVF",
            "V1", "V2", "V3", "V4", "V5", "V6",
            "V7", "V8", "V9"
    };
}
