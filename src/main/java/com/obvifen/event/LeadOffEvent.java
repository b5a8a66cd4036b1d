package com.obvifen.event;

/**
 * Lead-off begin (true) or end (false); subscribers read the flag as leadOff or isBegin.
 */
public class LeadOffEvent {
    public LeadOffEvent(int code, boolean leadOff) {
        this.code = code;
        this.leadOff = leadOff;
        this.isBegin = leadOff;
    }

    public int code;
    public boolean leadOff;
    public boolean isBegin;
}
