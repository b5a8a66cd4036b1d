package com.obvifen.model;

/**
 * One report row of a family member.
 */
public class FamillyItem {
    /**
     * All three fields are kept as text; fraction is not parsed here.
     */
    public String fraction;
    public String suggestion;
    public String date;
}
