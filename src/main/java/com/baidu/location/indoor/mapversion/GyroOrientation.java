package com.baidu.location.indoor.mapversion;

import java.util.Arrays;

/**
 * Heading integrated from the gyroscope: index 0 is the azimuth in degrees, NaN while unknown.
 * Nothing in the app feeds it gyroscope samples, so it stays disabled.
 */
public class GyroOrientation {
    /**
     * NaN means unknown. All access to the array goes through the synchronized methods.
     */
    private static final double[] orientation = {Double.NaN, Double.NaN, Double.NaN};
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized double[] getOrientation() {
        // Returns a copy, so callers cannot change the shared array.
        return orientation.clone();
    }

    public static synchronized void reset() {
        Arrays.fill(orientation, Double.NaN);
    }
}
