/*
 * Checks StepDetector against Robolectric's shadow sensors: steady gravity alone must give no
 * steps, while a train of short vertical jolts must give about one step per jolt, each carrying
 * the orientation sensor's heading and a threshold within a fixed band. Events go through
 * ShadowSensorManager with real 20 ms sleeps between them, so the detector sees them spread over
 * wall-clock time.
 */
package com.baidu.location.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Feeds the accelerometer (0, 0, z) every 20 ms for the given time. */
    private void feed(long ms, float z) throws InterruptedException {
        // At one reading per 20 ms, 1500 ms is 75 readings and a 100 ms jolt is 5.
        for (long t = 0; t < ms; t += 20) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).build());
            Thread.sleep(20);
        }
    }

    @Test
    public void stepsGetTheCompassHeadingAndStandingStillGivesNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(accelerometer);
        sensors.addSensor(orientation);

        final List<double[]> steps = Collections.synchronizedList(new ArrayList<double[]>());
        StepDetector detector = new StepDetector(context, (threshold, heading) -> steps.add(new double[]{threshold, heading}));
        // Without the gyroscope heading the listener is told only when asked to report every step.
        detector.alwaysNotify = true;
        detector.start();
        try {
            // The orientation reading's first value, 90, is the heading each step is expected to
            // carry; it is sent before any step so it is known from the first one.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{90f, 0f, 0f}).build());

            // standing: gravity only
            feed(1500, 9.81f);
            assertEquals(0, steps.size());
            assertEquals(0, detector.getUpdateCount());

            // walking: a 100 ms jolt every 600 ms
            for (int i = 0; i < 5; i++) {
                feed(100, 9.81f + 8f);
                feed(500, 9.81f);
            }
        } finally {
            // Stopping in finally ends the detector even when an assertion inside fails.
            detector.stop();
        }
        assertTrue("steps: " + steps.size(), steps.size() >= 3 && steps.size() <= 5);
        // With alwaysNotify on, each step the detector counts must also have reached the listener.
        assertEquals(steps.size(), detector.getUpdateCount());
        for (double[] step : steps) {
            assertTrue(step[0] >= 0.5 && step[0] <= 0.85);
            assertEquals(90.0, step[1], 1e-6);
        }
        assertEquals(90.0, detector.getHeading(), 1e-6);
    }
}
