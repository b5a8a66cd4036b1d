package com.obvifen.model;

/**
 * The answer of a login.
 */
public class LoginResultModel {
    /** Seconds the token stays valid. */
    public long expired;
    /**
     * A long here, while LocationModel and LogModel hold accountId as a String.
     */
    public long accountId;
    public int limitUserNum;
    public String token;
    public int code;
}
