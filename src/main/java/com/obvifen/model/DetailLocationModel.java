package com.obvifen.model;

/**
 * The answer of the map service's reverse geocoder.
 */
public class DetailLocationModel {
    private Result result;

    /**
     * result may be null; check it before calling getFormatted_address.
     */
    public Result getResult() {
        return result;
    }

    public static class Result {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
