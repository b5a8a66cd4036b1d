/*
 * Holds one timed span as public string fields for begin, end and duration, plus an int ecgId. The
 * fields can be reached directly or through the getters and setters.
 */
package com.obvifen.model;

public class SleepBreath {
    public int ecgId ;
    public String beginTime ;
    public String endTime ;
    public String duration ;

    public SleepBreath() {
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getDuration() {
        return duration;
    }

    public int getEcgId() {
        return ecgId;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setEcgId(int ecgId) {
        this.ecgId = ecgId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "SleepBreath{" +
                "ecgId=" + ecgId +
                ", beginTime='" + beginTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }

    /**
     * Sets only the three strings, so ecgId stays 0 until assigned. Nothing checks that duration
     * agrees with the begin and end values.
     */
    public SleepBreath(String beginTime, String endTime, String duration) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
