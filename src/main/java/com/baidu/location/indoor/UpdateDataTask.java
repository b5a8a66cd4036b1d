package com.baidu.location.indoor;

import java.util.TimerTask;

/**
 * StepDetector's periodic tick: one sample is processed per run.
 */
class UpdateDataTask extends TimerTask {
    private final StepDetector detector;

    UpdateDataTask(StepDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        // Runs on the Timer's thread, one sample per tick.
        detector.processSample();
    }
}
