package com.obvifen.model;

/**
 * A user activated with a service card.
 */
public class ActivateUserModel {
    /**
     * All fields are text, activeTime included; parse it before comparing times.
     */
    public String fullName;
    public String phone;
    public String activeTime;
    public String remark;
    public String imagepath;
}
