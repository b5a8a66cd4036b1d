package com.obvifen.model;

/**
 * The newest firmware on the server: its version text and the path of its file.
 */
public class FirmwareVersion {
    /**
     * The version is plain text; nothing here parses or orders it.
     */
    public String versionDisplay;
    public String appPath;
}
