/*
 * Holds one summary row: a record id, an optional user id, a statistic string, timing values, mode
 * and report flags, and report text. id and userId are boxed and can be null. The other numeric
 * fields are primitives, so they can never be null and start at zero. All data is set through the
 * constructor, the setters or the public fields, and toString prints all eleven fields in
 * declaration order.
 */
package com.obvifen.localdb.model;

public class DBStatisticTotal {

    /**
     * id and userId are the only nullable numeric fields. recordId, startTime, totalTime,
     * workModel and isDoctorReport are primitives, while the String fields start as null.
     */
    public Long id;
    public long recordId;
    public Long userId;
    public String totalStatistic;
    public long startTime;
    public long totalTime;
    public int workModel;
    public String userSign;
    /**
     * Stored as an int rather than a boolean, so any integer can be kept here. The shown code
     * gives no value a special meaning.
     */
    public int isDoctorReport;
    public String reportContent;
    public String abnormal;





    /**
     * Positional constructor in which several adjacent parameters share a type. Swapping startTime
     * and totalTime (both long), or userSign and reportContent (both String), still compiles and
     * silently mixes up the values.
     */
    public DBStatisticTotal(Long id, long recordId, Long userId,
            String totalStatistic, long startTime, long totalTime, int workModel,
            String userSign, int isDoctorReport, String reportContent,
            String abnormal) {
        this.id = id;
        this.recordId = recordId;
        this.userId = userId;
        this.totalStatistic = totalStatistic;
        this.startTime = startTime;
        this.totalTime = totalTime;
        this.workModel = workModel;
        this.userSign = userSign;
        this.isDoctorReport = isDoctorReport;
        this.reportContent = reportContent;
        this.abnormal = abnormal;
    }

    /**
     * Leaves recordId, startTime, totalTime, workModel and isDoctorReport at 0, and id, userId and
     * the four Strings null.
     */
    public DBStatisticTotal() {
    }

    public String getAbnormal() {
        return abnormal;
    }

    public Long getId() {
        return id;
    }

    public int getIsDoctorReport() {
        return isDoctorReport;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getReportContent() {
        return reportContent;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTotalStatistic() {
        return totalStatistic;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserSign() {
        return userSign;
    }

    public int getWorkModel() {
        return workModel;
    }

    public void setAbnormal(String abnormal) {
        this.abnormal = abnormal;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsDoctorReport(int isDoctorReport) {
        this.isDoctorReport = isDoctorReport;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTotalStatistic(String totalStatistic) {
        this.totalStatistic = totalStatistic;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public void setWorkModel(int workModel) {
        this.workModel = workModel;
    }

    @Override
    public String toString() {
        // Concatenates every field and wraps String values in single quotes. A fresh instance
        // therefore prints totalStatistic='null' and startTime=0.
        return "DBStatisticTotal{" +
                "id=" + id +
                ", recordId=" + recordId +
                ", userId=" + userId +
                ", totalStatistic='" + totalStatistic + '\'' +
                ", startTime=" + startTime +
                ", totalTime=" + totalTime +
                ", workModel=" + workModel +
                ", userSign='" + userSign + '\'' +
                ", isDoctorReport=" + isDoctorReport +
                ", reportContent='" + reportContent + '\'' +
                ", abnormal='" + abnormal + '\'' +
                '}';
    }
}
