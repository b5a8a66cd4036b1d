package com.torvovik.device.callback;

/**
 * Called for each ECG point together with the heart rate worked out at that point.
 */
public interface OnAddPointListener {

    void onAddPoint(int point, int hrValue);
}
