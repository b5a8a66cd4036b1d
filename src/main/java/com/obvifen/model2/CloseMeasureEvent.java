package com.obvifen.model2;

public class CloseMeasureEvent {

    public int size;
    public int offset;

    /**
     * offset is not set here and stays 0 unless assigned.
     */
    public CloseMeasureEvent(int size) {
        this.size = size;
    }
}
