package com.obvifen.ecg.measure;

/**
 * Result of a measurement step (start, stop, close, upload).
 */
public interface EcgCallback {

    void onSuccess(EcgRecordResult result);

    void onFailure(EcgRecordResult result);

    /**
     * States: 0 started, 1 data uploaded, 2 patch command failed, 4 close or upload failed,
     * 5 sleep quality not chosen, 6 closed, 7 record not created, 8 cancelled or last record not
     * closed, 9 patch clock check failed. Callers read the value as code and as state.
     */
    class EcgRecordResult {
        public final int state;
        public final int code;

        public EcgRecordResult(int state) {
            this.state = state;
            // code always equals state; there is no state 3.
            this.code = state;
        }
    }
}
