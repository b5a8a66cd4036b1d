package com.obvifen.model;

import java.io.Serializable;

/**
 * A request to bind another account as family, and the records of such requests.
 */
public class AddUserModel implements Serializable {
    /**
     * Serializable: every added field must be serializable too, or writing it fails.
     */
    public String id;
    public String accountId;
    public String targetAccountId;
    public String fullName;
    public String phone;
    public String imagepath;
    public String verificationInfo;
    /** Numeric text; 1 means waiting for an answer. */
    public String status;
    public boolean isRead;
}
