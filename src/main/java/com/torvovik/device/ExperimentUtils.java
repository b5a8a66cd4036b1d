/*
 * Checks whether recorded signal values stay close to their average, which the methods report as a
 * possible straight line. Each method gathers values and compares every value with an average. It
 * counts the values at least 0.02 × 9333 (about 186.7) away and answers true when no more than 1%
 * of values are that far. A static switch turns both checks off, and then they always return
 * false.
 */
package com.torvovik.device;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;
import com.torvovik.util.PointUtil;

import java.util.ArrayList;
import java.util.List;

public class ExperimentUtils {
    /**
     * Global and mutable; it starts as true, and setEXPERIMENT changes it for every caller.
     */
    private static boolean EXPERIMENT = true;

    /**
     * 查看是否有一条直线的可能
     *
     * @return true 可能是直线
     */
    public static boolean isStraightForLTS(@NonNull SparseArray<byte[]> dataForPart) {
        if (EXPERIMENT) {
            List<Integer> list = new ArrayList<>();
            for (int index = 0; index < dataForPart.size(); index++) {
                int keyAt = dataForPart.keyAt(index);
                byte[] bytes = dataForPart.get(keyAt);
                // Reads the first three bytes of every six-byte group, visiting arrays in
                // ascending part key order because SparseArray keeps keys sorted. Each array
                // length must leave three bytes at every multiple of 6, or bytes[i + 1] or bytes[i
                // + 2] throws.
                for (int i = 0; i < bytes.length; i += 6) {
                    list.add(ByteUtil.getPointForBE(bytes[i], bytes[i + 1], bytes[i + 2]));
                }
            }

            float average = PointUtil.getAverage(list, list.size() * 2 / 3);
            int result = 0;
            for (int i = 0; i < list.size(); i++) {
                final Integer integer = list.get(i);
                final double v = Math.abs(integer - average) / 9333f;
                if (v >= 0.02f) {
                    result = result + 1;
                }
            }
            // Example: 600 values allow up to 6 distant values; a seventh makes this false.
            return !(result > list.size() * 0.01f);
        }
        return false;
    }

    /**
     * 查看是否有一条直线的可能
     *
     * @return true 可能是直线
     */
    public static boolean isStraightForPlus(@NonNull DataProvider dataProvider) {
        if (EXPERIMENT) {
            // Reads the saved mode-2 points; if none were saved the list is null and the loop
            // throws, so they must have been stored through a saving addPoints call first.
            List<int[]> ints = dataProvider.getPoints().get(2);
            float sum = 0;
            for (int i1 = 0; i1 < ints.size(); i1++) {
                int[] ints2 = ints.get(i1);
                for (int i : ints2) {
                    sum += i;
                }
            }
            // Divides by three values per stored array, so it equals the true mean only when every
            // array holds exactly three values.
            float average = sum / (ints.size() * 3);

            int result = 0;
            for (int i1 = 0; i1 < ints.size(); i1++) {
                int[] ints2 = ints.get(i1);
                for (int i : ints2) {
                    final double v = Math.abs(i - average) / 9333f;
                    if (v >= 0.02f) {
                        result = result + 1;
                    }
                }
            }
            // Example: 200 stored arrays give 600 values, so up to 6 may be distant.
            return !(result > ints.size() * 3 * 0.01f);
        }
        return false;
    }

    public static boolean isEXPERIMENT() {
        return EXPERIMENT;
    }

    public static void setEXPERIMENT(boolean EXPERIMENT) {
        ExperimentUtils.EXPERIMENT = EXPERIMENT;
    }
}
