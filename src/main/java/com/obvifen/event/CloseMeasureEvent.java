package com.obvifen.event;

/**
 * Asks the measuring screens to stop; carries the test mode, which subscribers read as type or
 * code (one value).
 */
public class CloseMeasureEvent {
    public int type;
    public int code;

    public CloseMeasureEvent(int type) {
        this.type = type;
        this.code = type;
    }
}
