/*
 * Passes accelerometer and orientation sensor readings into fields of the shared StepDetector,
 * which reads them elsewhere; only the sample counter is changed under the detector's lock.
 */
package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Feeds StepDetector: accelerometer samples as linear acceleration (gravity removed), orientation
 * sensor samples as angles.
 */
class StepSensorListener implements SensorEventListener {
    private final StepDetector detector;

    StepSensorListener(StepDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Each accelerometer reading replaces sensorValues with the gravity-free result,
                // so only the latest sample is kept until the detector reads it.
                float[] values = detector.removeGravity(event.values[0], event.values[1], event.values[2]);
                detector.sensorValues = values;
                // Only the counter update is guarded by the detector's monitor; sensorValues and
                // angles are assigned outside it.
                synchronized (detector) {
                    detector.sampleCount++;
                }
                break;
            case Sensor.TYPE_ORIENTATION:
                // The three orientation values are copied into a new double array rather than
                // keeping a reference to event.values.
                detector.angles = new double[]{event.values[0], event.values[1], event.values[2]};
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
