package com.obvifen.model;

import java.io.Serializable;

/**
 * The account's user as the server sends and takes it; passed between screens in Intents.
 */
public class UserModel implements Serializable {
    public Long id;
    public String fullName;
    public String phone;
    public String imagepath;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String expirationTime;
    public int limitUserNum;
    public String agentCode;

    /**
     * Boxed profile fields use null for "not filled in", which is distinct from 0 or false; check
     * before unboxing.
     */
    public Integer gender;
    public String dateOfBirth;
    public Integer height;
    public Integer weight;
    public Boolean smoke;
    public Boolean drink;
    /** Key of the sport level. */
    public String sport;
    public String allergy;
    public Boolean isPaceMaker;

    public String country;
    public String province;
    public String city;
    public String address;
    public String emergencyContacts;
    public String emergencyContactsPhone;

    public String organizationId;
    public String organizationUserId;
    /**
     * organization and organizationUser must stay Serializable, or passing a UserModel in an
     * Intent fails.
     */
    public Hospital organization;
    public Doctor organizationUser;
}
