package com.obvifen.model;

import java.io.Serializable;

/**
 * A doctor of an organization (the user's organizationUser).
 */
public class Doctor implements Serializable {
    /**
     * Nested in UserModel, so it must stay Serializable for UserModel to travel in Intents.
     */
    public String id;
    public String organizationUserName;
    public String firstName;
    public String lastName;
}
