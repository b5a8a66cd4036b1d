package com.obvifen.model;

import java.io.Serializable;

/**
 * A service card (activation code) of the user.
 */
public class ServiceCardModel implements Serializable {
    /**
     * Serializable: any added field must be serializable as well.
     */
    public String authCode;
    /** Numeric text; 1 is a time-limited card. */
    public String type;
    /** Milliseconds. */
    public long activateTime;
    public long expireTime;
}
