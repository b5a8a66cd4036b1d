package com.torvovik.util;

import java.util.List;

public class PointUtil {

    /** Average of the first count points (all of them when count is larger); 0 when none. */
    public static int getAverage(List<Integer> points, int count) {
        int n = Math.min(count, points.size());
        if (n <= 0) return 0;
        // A long sum keeps many large points from overflowing int.
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += points.get(i);
        }
        // Truncates: points 1 and 2 average to 1.
        return (int) (sum / n);
    }
}
