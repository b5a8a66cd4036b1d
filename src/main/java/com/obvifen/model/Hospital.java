package com.obvifen.model;

import java.io.Serializable;

/**
 * A service organization the user can choose.
 */
public class Hospital implements Serializable {
    /**
     * Nested in UserModel as organization, so its fields must stay serializable.
     */
    public String id;
    public String name;
}
