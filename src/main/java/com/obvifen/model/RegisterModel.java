/*
 * Public fields with no logic; an unset String stays null and locked stays false.
 */
package com.obvifen.model;

/**
 * The body of a registration.
 */
public class RegisterModel {
    public String name;
    public String phone;
    public String password;
    public String code;
    public String source;
    public String expirationTime;
    public boolean locked;
}
