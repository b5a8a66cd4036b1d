package com.mivatia.ecg;

/**
 * An arrhythmia event reported by the native analyser. Offsets count points from the start of
 * the record.
 */
public class EventInfo {
    public int eventType;
    /**
     * termOffset minus initOffset is the event's length in points. Dividing by the sampling rate
     * gives seconds.
     */
    public int initOffset;
    public int termOffset;
}
