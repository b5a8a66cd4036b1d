package com.mivatia.ecg;

import com.google.gson.Gson;

/**
 * Heart-rate trend of one interval, filled by the native analyser.
 */
public class TrendElement {
    public int nMeanHR;
    public int nMaxHR;
    public int nMinHR;

    /**
     * Gson writes the public fields by name, e.g. {"nMeanHR":72,"nMaxHR":90,"nMinHR":60}.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Heart-rate histogram: nHRhist[i] counts the beats whose rate fell in [i*10, i*10+10) bpm.
     */
    public static class StrHRhist {
        /**
         * For example, index 7 counts beats at 70–79 bpm.
         */
        public int[] nHRhist;
    }
}
