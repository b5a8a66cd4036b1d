/*
 * Counts steps from accelerometer magnitude and reports a heading with each step. Sensor events
 * reach the detector through StepSensorListener, and start() runs an UpdateDataTask on a Timer
 * every 30 ms. processSample does the work for each tick. It keeps a 31-sample window of
 * magnitudes to judge motion and a 6-slot ring of magnitudes to find drops. When a drop larger
 * than stepThreshold comes more than minStepIntervalMs after the last step, it counts a step,
 * picks a heading from the orientation angles or from GyroOrientation, shifts and wraps it, and
 * may notify the HeadingListener. The expected order is construct, start, optionally
 * setLocked(true) to add the gyroscope, then stop.
 */
package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.baidu.location.indoor.mapversion.GyroOrientation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class StepDetector {
    SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor gyroscopeSensor;
    Sensor orientationSensor;
    boolean sensorAvailable = true;
    private final long updateIntervalMs = 30L;
    Timer updateTimer;
    private int sensorDelay;
    private boolean running;
    private HeadingListener listener;
    private boolean locked = false;
    private boolean lockApplied = false;
    /**
     * 1 while moving and 0 while still, as set from the window variance; volatile so that a write
     * from one thread is seen by readers on another.
     */
    volatile int motionState = 1;
    /**
     * Warm-up gate: until it reaches 20, processSample does nothing, getState returns 1 and
     * getUpdateCount returns -1.
     */
    int sampleCount;
    /**
     * Bit flags OR-ed in by addStatusFlag and cleared to 0 by resetStatus, so getState reports
     * what has built up since the last reset.
     */
    private int status = 1;
    private float[] gravity = new float[3];
    float[] sensorValues = new float[]{0.0F, 0.0F, 0.0F};
    double[] angles = new double[]{0.0D, 0.0D, 0.0D};
    int historySize;
    int historyPos;
    /**
     * Fixed 20-slot buffer; hasHistory counts any slot above 1e-7 as holding data.
     */
    double[] stepHistory;
    boolean alwaysNotify;
    int unusedCount;
    private double heading;
    private int windowSize;
    /**
     * Holds the last windowSize (31) magnitudes; a full pass of windowIndex triggers one variance
     * check.
     */
    private double[] magnitudeWindow;
    private int windowIndex;
    /**
     * Ring of the 6 newest magnitudes, written by addHistory and scanned by hasRecentPeak.
     */
    private double[] historyBuffer;
    private int historyIndex;
    private long lastUpdateTime;
    private int updateCount;
    private int sampleCounter;
    private double unusedPeak;
    /**
     * Range of magnitudes since the last step; min starts at 100 so that the first real reading
     * replaces it.
     */
    private double maxMagnitude;
    private double minMagnitude;
    /**
     * The adaptive threshold is clamped to [minThreshold, maxThreshold] = [0.5, 0.85] and scaled
     * by thresholdFactor.
     */
    private double minThreshold;
    private double threshold;
    private double maxThreshold;
    private double thresholdFactor;
    private int lastStep;
    /**
     * Added to every step heading before it is wrapped into range.
     */
    private float headingOffset;
    private String sensorSignature;
    public SensorEventListener sensorListener;
    /**
     * A step needs a drop of more than 1.6 between an earlier and the newest magnitude, at least
     * 440 ms after the previous step.
     */
    private double stepThreshold;
    private int minStepIntervalMs;

    public StepDetector(Context context, HeadingListener headingListener) {
        this(context, 1);
        this.listener = headingListener;
    }

    /**
     * All fields are set before the sensor lookup, so if the try block throws, the default
     * thresholds still stand; the exception is swallowed and the sensors stay null, in which case
     * start() registers nothing.
     */
    private StepDetector(Context context, int sensorDelayHn) {
        this.status = 1;
        this.heading = -1.0D;
        this.windowSize = 31;
        this.magnitudeWindow = new double[this.windowSize];
        this.windowIndex = 0;
        this.historyBuffer = new double[6];
        this.historyIndex = 0;
        this.lastUpdateTime = 0L;
        this.updateCount = 0;
        this.sampleCounter = 0;
        this.unusedPeak = 0.0D;
        this.maxMagnitude = 0.0D;
        this.minMagnitude = 100.0D;
        this.minThreshold = 0.5D;
        this.threshold = this.minThreshold;
        this.maxThreshold = 0.85D;
        this.thresholdFactor = 0.42D;
        this.lastStep = -1;
        this.headingOffset = 0.0F;
        this.historySize = 20;
        this.historyPos = 0;
        this.stepHistory = new double[this.historySize];
        this.alwaysNotify = false;
        this.sensorSignature = null;
        this.sensorListener = new StepSensorListener(this);
        this.stepThreshold = 1.6D;
        this.minStepIntervalMs = 440;

        try {
            this.sensorManager = (SensorManager) context.getSystemService("sensor");
            this.sensorDelay = sensorDelayHn;
            // Types 1, 3 and 4 are Android's accelerometer, orientation and gyroscope constants.
            this.accelerometerSensor = this.sensorManager.getDefaultSensor(1);
            this.orientationSensor = this.sensorManager.getDefaultSensor(3);
            // The gyroscope is looked up only when GyroOrientation is enabled; otherwise
            // gyroscopeSensor stays null.
            if (GyroOrientation.isEnabled()) {
                this.gyroscopeSensor = this.sensorManager.getDefaultSensor(4);
            }

            this.detectSensors();
        } catch (Exception e) {
        }

    }

    /**
     * Moves from baseAngle toward targetAngle the short way round the circle; e.g. base 350,
     * target 10: diff -340 becomes 20, and with t 0.5 the result is 360, which is not wrapped
     * back.
     */
    private double interpolateAngle(double baseAngle, double targetAngle, double t) {
        double angleDiff = targetAngle - baseAngle;
        if (angleDiff < -180.0D) {
            angleDiff += 360.0D;
        } else if (angleDiff > 180.0D) {
            angleDiff -= 360.0D;
        }

        return baseAngle + angleDiff * t;
    }

    /**
     * Sample variance, dividing by n-1; for the 31-slot window the squared deviations are divided
     * by 30.
     */
    private double variance(double[] values) {
        int length = values.length;
        double sum = 0.0D;

        int varianceSum;
        for (varianceSum = 0; varianceSum < length; ++varianceSum) {
            sum += values[varianceSum];
        }

        double mean = sum / (double) length;
        double variance = 0.0D;

        for (varianceSum = 0; varianceSum < length; ++varianceSum) {
            variance += (values[varianceSum] - mean) * (values[varianceSum] - mean);
        }

        return variance / (double) (length - 1);
    }

    /**
     * historyIndex stays in 0..5 and points at the slot to write next, so the newest value is at
     * (historyIndex+5)%6.
     */
    private void addHistory(double magnitude) {
        this.historyBuffer[this.historyIndex % 6] = magnitude;
        ++this.historyIndex;
        this.historyIndex %= 6;
    }

    /**
     * Synchronized like getState and resetStatus, so an OR cannot interleave with a read or reset.
     */
    private synchronized void addStatusFlag(int flag) {
        this.status |= flag;
    }

    // Low-pass filter estimates gravity; the remainder is linear acceleration.
    float[] removeGravity(float rawX, float rawY, float rawZ) {
        float[] result = new float[3];
        // Exponential low-pass with weight 0.8 on the old estimate; e.g. from gravity 0 with rawZ
        // 9.8, gravity[2] becomes 1.96 and the result is 7.84, which falls toward 0 as the
        // estimate settles on a steady reading.
        this.gravity[0] = this.gravity[0] * 0.8F + 0.19999999F * rawX;
        this.gravity[1] = this.gravity[1] * 0.8F + 0.19999999F * rawY;
        this.gravity[2] = this.gravity[2] * 0.8F + 0.19999999F * rawZ;
        result[0] = rawX - this.gravity[0];
        result[1] = rawY - this.gravity[1];
        result[2] = rawZ - this.gravity[2];
        return result;
    }

    /**
     * Compares the newest ring value with each of the 5 before it and returns true if any earlier
     * one is higher by more than thresholdValue; e.g. historyIndex 2 puts the newest at slot 1 and
     * checks slots 0, 5, 4, 3, 2.
     */
    private boolean hasRecentPeak(double thresholdValue) {
        for(int i = 1; i <= 5; ++i) {
            double prevPeak = this.historyBuffer[(this.historyIndex - 1 - i + 6) % 6];
            double currPeak = this.historyBuffer[(this.historyIndex - 1 + 6) % 6];
            if (prevPeak - currPeak > thresholdValue) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any of the historySize slots exceeds 1e-7; all zeros gives false.
     */
    final boolean hasHistory() {
        boolean hasHistory = false;

        for(int i = 0; i < this.historySize; ++i) {
            if (this.stepHistory[i] > 1.0E-7D) {
                hasHistory = true;
                break;
            }
        }

        return hasHistory;
    }

    // Builds a string with one '0'/'1' flag per known sensor type.
    private void detectSensors() {
        try {
            // Type -1 asks for every sensor on the device.
            List<Sensor> sensorList = this.sensorManager.getSensorList(-1);
            HashMap<Integer, Integer> sensorTypeMap = new HashMap();
            // Maps an Android sensor type constant to its character position: accelerometer,
            // linear acceleration, gravity, gyroscope, magnetic field, rotation vector and
            // pressure.
            sensorTypeMap.put(1, 0);
            sensorTypeMap.put(10, 1);
            sensorTypeMap.put(9, 2);
            sensorTypeMap.put(4, 3);
            sensorTypeMap.put(2, 4);
            sensorTypeMap.put(11, 5);
            sensorTypeMap.put(6, 6);
            // The two uncalibrated types are added only from API level 18, so the signature is 7
            // characters long below that level and 9 at or above it.
            if (Build.VERSION.SDK_INT >= 18) {
                sensorTypeMap.put(14, 7);
                sensorTypeMap.put(16, 8);
            }

            int signatureLength = sensorTypeMap.size();
            char[] signatureChars = new char[signatureLength];

            int sensorType;
            for(sensorType = 0; sensorType < signatureLength; ++sensorType) {
                signatureChars[sensorType] = 48;
            }

            Iterator<Sensor> sensorIterator = sensorList.iterator();

            // Sensors whose type is not in the map are skipped, and a repeated type only sets the
            // same character again; the string is stored when the iterator runs out, and if an
            // exception is thrown sensorSignature stays null.
            while(true) {
                int index;
                do {
                    do {
                        if (!sensorIterator.hasNext()) {
                            this.sensorSignature = new String(signatureChars);
                            return;
                        }

                        Sensor sensor = (Sensor)sensorIterator.next();
                        sensorType = sensor.getType();
                    } while(sensorTypeMap.get(sensorType) == null);

                    index = (Integer)sensorTypeMap.get(sensorType);
                } while(index >= signatureLength);

                signatureChars[index] = 49;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With sensorAvailable false, processSample no longer reads headings from GyroOrientation.
     */
    private void disableSensor() {
        this.sensorAvailable = false;
    }

    /**
     * Runs once per timer tick; each call feeds one magnitude into both buffers and at most one
     * step is counted per call.
     */
    final void processSample() {
        if (this.sampleCount >= 20) {
            long currentTime = System.currentTimeMillis();
            float[] currentSensorValues = new float[3];
            double[] currentAngles = new double[3];
            // Works on local copies, so the rest of the call uses one fixed set of values even if
            // the fields change meanwhile.
            System.arraycopy(this.sensorValues, 0, currentSensorValues, 0, 3);
            System.arraycopy(this.angles, 0, currentAngles, 0, 3);
            double magnitude = Math.sqrt(currentSensorValues[0] * currentSensorValues[0] + currentSensorValues[1] * currentSensorValues[1] + currentSensorValues[2] * currentSensorValues[2]);
            this.magnitudeWindow[this.windowIndex] = magnitude;
            this.addHistory(magnitude);
            ++this.sampleCounter;
            // The else-if lets a sample update only max or min, never both.
            if (magnitude > this.maxMagnitude) {
                this.maxMagnitude = magnitude;
            } else if (magnitude < this.minMagnitude) {
                this.minMagnitude = magnitude;
            }

            ++this.windowIndex;
            double heading;
            // Once every 31 samples: the state stays 0 only if it was already 0 and the variance
            // is below 0.3; any other case sets it to 1.
            if (this.windowIndex == this.windowSize) {
                this.windowIndex = 0;
                heading = this.variance(this.magnitudeWindow);
                if (this.motionState == 0 && heading < 0.3D) {
                    this.addStatusFlag(0);
                    this.motionState = 0;
                } else {
                    this.addStatusFlag(1);
                    this.motionState = 1;
                }
            }

            // The 440 ms gap keeps a single stride's drop from being counted twice.
            if (currentTime - this.lastUpdateTime > (long)this.minStepIntervalMs && this.hasRecentPeak(this.stepThreshold)) {
                ++this.updateCount;
                this.lastUpdateTime = currentTime;
                boolean fromGyro = false;
                heading = currentAngles[0];
                double relativeHeading = currentAngles[0];
                // The gyro heading is used only when sensors are available, the detector is locked
                // and GyroOrientation is enabled; a NaN or negative gyro value falls back to the
                // orientation angle, but fromGyro is still set.
                if (this.sensorAvailable && this.locked && GyroOrientation.isEnabled()) {
                    heading = GyroOrientation.getOrientation()[0];
                    if (Double.isNaN(heading) || heading < 0.0D) {
                        heading = currentAngles[0];
                    }

                    fromGyro = true;
                }

                // Adaptive only if the previous step was 1 to 39 samples ago; e.g. a range of 16
                // gives sqrt(sqrt(16)) × 0.42 = 0.84, kept as is, while a range of 81 gives 1.26,
                // which is clamped to 0.85.
                if (this.sampleCounter < 40 && this.sampleCounter > 0) {
                    this.threshold = Math.sqrt(Math.sqrt(this.maxMagnitude - this.minMagnitude)) * this.thresholdFactor;
                    if (this.threshold > this.maxThreshold) {
                        this.threshold = this.maxThreshold;
                    } else if (this.threshold < this.minThreshold) {
                        this.threshold = this.minThreshold;
                    }
                } else {
                    this.threshold = this.minThreshold;
                }

                // The heading is wrapped once in each direction; e.g. 350 plus an offset of 20
                // gives 370, which becomes 10.
                heading = heading + (double)this.headingOffset;
                if (heading > 360.0D) {
                    heading -= 360.0D;
                }

                if (heading < 0.0D) {
                    heading += 360.0D;
                }

                // Starts a new measuring period at this sample, so the next threshold uses the
                // range seen since this step.
                this.sampleCounter = 1;
                this.minMagnitude = magnitude;
                this.maxMagnitude = magnitude;
                this.heading = heading;
                // Without alwaysNotify, only steps taken while the gyro path is active reach the
                // listener, though heading is stored either way.
                if (this.alwaysNotify || fromGyro) {
                    this.listener.onHeading(this.threshold, heading);
                }
            }

        }
    }

    public void start() {
        if (!this.running) {
            Sensor sensor;
            if (this.accelerometerSensor != null) {
                sensor = this.accelerometerSensor;

                try {
                    this.sensorManager.registerListener(this.sensorListener, sensor, this.sensorDelay);
                } catch (Exception e) {
                    this.disableSensor();
                }

                // A non-daemon timer: the first run is after 500 ms, then one every 30 ms. running
                // becomes true only when the accelerometer exists.
                this.updateTimer = new Timer("UpdateData", false);
                UpdateDataTask updateTask = new UpdateDataTask(this);
                this.updateTimer.schedule(updateTask, 500L, 30L);
                this.running = true;
            }

            // The orientation sensor shares the same listener; a failed registration clears
            // sensorAvailable but does not stop the timer.
            if (this.orientationSensor != null) {
                sensor = this.orientationSensor;

                try {
                    this.sensorManager.registerListener(this.sensorListener, sensor, this.sensorDelay);
                } catch (Exception e) {
                    this.disableSensor();
                }
            }
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Registers the gyroscope only on the first lock after each start; stop() clears
        // lockApplied so this happens again in the next session.
        if (locked && !this.lockApplied) {
            try {
                this.sensorManager.registerListener(this.sensorListener, this.gyroscopeSensor, this.sensorDelay);
            } catch (Exception e) {
                // A failure still sets lockApplied, so no new attempt is made until stop() clears
                // it.
                this.disableSensor();
            }
            this.lockApplied = true;
        }

    }

    /**
     * Does nothing unless start() set running; a single unregisterListener call removes the
     * listener from every sensor it was registered with.
     */
    public void stop() {
        if (this.running) {
            try {
                this.sensorManager.unregisterListener(this.sensorListener);
            } catch (Exception e) {
            }

            if (GyroOrientation.isEnabled()) {
                GyroOrientation.reset();
            }

            // The timer is dropped so that the next start() builds a fresh one.
            this.updateTimer.cancel();
            this.updateTimer.purge();
            this.updateTimer = null;
            this.running = false;
            this.lockApplied = false;
        }
    }

    /**
     * Returns 1 during warm-up; afterwards it returns the flags OR-ed in since the last
     * resetStatus.
     */
    public synchronized int getState() {
        return this.sampleCount < 20 ? 1 : this.status;
    }

    public synchronized int getUpdateCount() {
        return this.sampleCount < 20 ? -1 : this.updateCount;
    }

    /**
     * -1 until the first step is counted; afterwards the last wrapped step heading.
     */
    public double getHeading() {
        return this.heading;
    }

    public synchronized void resetStatus() {
        this.status = 0;
    }

    public boolean isLocked() {
        return this.locked;
    }

    protected String getSensorSignature() {
        return this.sensorSignature;
    }

    public interface HeadingListener {
        /**
         * Called on the sensing thread with the threshold in effect and the wrapped heading of the
         * step.
         */
        void onHeading(double threshold, double heading);
    }
}
