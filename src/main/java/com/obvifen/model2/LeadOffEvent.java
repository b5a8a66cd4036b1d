package com.obvifen.model2;

/**
 * The constructor never sets message, so it stays null until assigned.
 */
public class LeadOffEvent {

    public LeadOffEvent(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    public int code;
    public boolean success;
    public String message;
}
