package com.obvifen.model;

/**
 * Log lines sent to the server; a line holds what LogUtil.saveLog writes to the log file.
 */
public class LogModels {
    /**
     * Static, so a LogModel can be created without a LogModels instance.
     */
    public static class LogModel {
        public String time;
        public String accountId;
        public String ecgId;
        public String className;
        public String msg;
    }
}
