package com.obvifen.model;

/**
 * The last location a family member uploaded.
 */
public class FamilyLoactionModel {
    /**
     * Primitive doubles start at 0.0, so an unset location reads as 0,0 and not as null.
     */
    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return "FamilyLoactionModel{latitude=" + latitude + ", longitude=" + longitude + '}';
    }
}
