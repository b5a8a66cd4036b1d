package com.obvifen.model;

/**
 * The phone's location, uploaded for the account.
 */
public class LocationModel {
    /**
     * accountId is text here but a long in LoginResultModel; convert it when filling this in.
     */
    public String accountId;
    public double latitude;
    public double longitude;
}
