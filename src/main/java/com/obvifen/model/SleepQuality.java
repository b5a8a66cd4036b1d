package com.obvifen.model;

/**
 * A sleep quality of the server's dictionary.
 */
public class SleepQuality {
    /**
     * Only the key is kept, so compare entries by key.
     */
    public String key;
}
