package com.soltenor.daishu.utils;

/**
 * The events sent to Dart through "onListener"; the name of each is the "type" Dart receives.
 */
public enum BleActionType {
    /**
     * Dart matches these names, so renaming a constant changes the type Dart receives.
     */
    SCAN_START,
    PROCESSING,
    ONLESCAN,
    SCAN_SUCCESS,
    CONNECT_START,
    CONNECT_SUCCESS,
    CONNECT_FAIL,
    DISCONNECT,
    FAIL,
    SUCCESS,
    READ_SUCCESS,
    WRITE_SUCCESS,
    ON_ECG_SCAN_STARTED,
    ON_ECG_SCANNING,
    ON_ECG_SCAN_FINISHED,
    ON_ECG_PDF,
    ON_ECG_DATA_DISPLAY,
    ON_LIEN_CALLBACK
}
