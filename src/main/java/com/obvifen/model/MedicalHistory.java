package com.obvifen.model;

/**
 * One allergy of the dictionary, and whether the user has it.
 */
public class MedicalHistory {
    public String name;
    public String key;
    /**
     * isSelect is primitive, so a new entry starts unselected.
     */
    public boolean isSelect;
}
