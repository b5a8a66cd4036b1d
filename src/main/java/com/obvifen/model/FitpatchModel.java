package com.obvifen.model;

/**
 * The patch's settings as the server keeps them.
 */
public class FitpatchModel {
    public String name;
    public String mac;
    public String model;
    public String serialNumber;
    public String firmwareVersion;
    /**
     * Boxed types let an unset filter or account stay null rather than 0.
     */
    public Byte powerFrequencyFilter;
    public Byte highPassFilterValue;
    public Long accountId;
}
