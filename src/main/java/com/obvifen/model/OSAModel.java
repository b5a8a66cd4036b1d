/*
 * Holds one record's summary counts plus four lists, all reached through getters and setters. The
 * setters store the caller's list reference itself, so later changes to that list show through
 * this object. Each list stays null until it is set, and toString then prints it as null.
 */
package com.obvifen.model;

import java.util.List;

public class OSAModel {

    private int ecgId;

    private int recordCount;  //总数

    /**
     * The int AHI and the list ahi are separate fields. Their accessors getAHI and getAhi differ
     * only in case, and java.beans maps them to the distinct properties AHI and ahi.
     */
    private int AHI;              //睡眠分析指数
    private int countByHour;

    private List<Integer> beginPos;
    private List<Integer> endPos;

    private List<String> date;

    private List<Integer> ahi;

    public int getAHI() {
        return AHI;
    }

    public List<Integer> getAhi() {
        return ahi;
    }

    public List<Integer> getBeginPos() {
        return beginPos;
    }

    public int getCountByHour() {
        return countByHour;
    }

    public List<String> getDate() {
        return date;
    }

    public int getEcgId() {
        return ecgId;
    }

    public List<Integer> getEndPos() {
        return endPos;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setAHI(int AHI) {
        this.AHI = AHI;
    }

    public void setAhi(List<Integer> ahi) {
        this.ahi = ahi;
    }

    public void setBeginPos(List<Integer> beginPos) {
        this.beginPos = beginPos;
    }

    public void setCountByHour(int countByHour) {
        this.countByHour = countByHour;
    }

    public void setDate(List<String> date) {
        this.date = date;
    }

    public void setEcgId(int ecgId) {
        this.ecgId = ecgId;
    }

    public void setEndPos(List<Integer> endPos) {
        this.endPos = endPos;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    @Override
    public String toString() {
        return "OSAModel{" +
                "ecgId=" + ecgId +
                ", AHI=" + AHI +
                ", recordCount=" + recordCount +
                ", countByHour=" + countByHour +
                ", beginPos=" + beginPos +
                ", endPos=" + endPos +
                ", date=" + date +
                ", ahi=" + ahi +
                '}';
    }
}
