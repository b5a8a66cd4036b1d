package com.torvovik.device.callback;

/**
 * Called for each ECG point together with its channel (1-based, as ECGView.addPoint takes it).
 */
public interface OnAddPointListener {

    void onAddPoint(int point, int passageNumber);
}
