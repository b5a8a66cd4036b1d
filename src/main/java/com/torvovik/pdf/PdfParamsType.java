package com.torvovik.pdf;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Keys of the patient parameters an ECG report can show (see ECGPdfCreator.Config hideParams and
 * showParams).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PdfParamsType {

    int NAME = 0;
    int SEX = 1;
    int AGE = 2;
    int ID_CARD = 3;
    /** Takes a whole row. */
    int ADDRESS = 4;
    int PHONE = 5;
    int DEVICE_NAME = 6;
    int MEDICATION = 7;
    int CHECK_TIME = 8;

    /**
     * Lists every key in value order. A new key belongs here and in PdfParamUtils.getPdfParamBean.
     */
    int[] SUMMARY = new int[]{NAME, SEX, AGE, ID_CARD, ADDRESS, PHONE, DEVICE_NAME, MEDICATION, CHECK_TIME};
}
