/*
 * Carries one record's data as public, mutable fields that callers read and write directly, with
 * no validation. Sorting uses only the parsed timebegin and puts later records first, while equals
 * and hashCode use only id. Two records with the same start time therefore compare as 0 yet stay
 * unequal unless their ids match. In a TreeSet or TreeMap, records that share a start time
 * collapse into one entry. Serializable lets instances pass through Java serialization, and every
 * field type declared here is itself serializable.
 */
package com.obvifen.model;

import com.obvifen.utils.TimeUtils;

import java.io.Serializable;

public class EcgDataModel implements Serializable, Comparable {

    /**
     * Boxed fields such as id, type, gender and the doctor ids can be null when a value is absent.
     * Primitive ones such as userid, samplingrate and channelcount read as 0 when never set.
     */
    public Integer id;
    public long userid;
    public short dataversion;
    /**
     * Times are kept as strings. compareTo passes timebegin to TimeUtils.parseTime on every
     * comparison, so it must be in a form that method accepts.
     */
    public String timebegin;
    public String timeend;
    public String timeuploadbegin;
    public String timeuploadend;
    public int timeanalysis;
    public Short type;
    public short samplingrate;        //采样率
    public float resolution;
    public short channelcount;
    public String channelname;
    public String birthday;
    public Integer gender;
    public short race;
    public byte ispregnancy;
    public byte signalquality;
    public Byte autoanalysisquality;
    public Byte auditstatus;
    public Byte readstatus;
    public String readtime;
    public String conclusiony;
    public Long conclusionydoctorid;
    public String conclusionytime;
    public Long auditdoctorid;
    public String audittime;
    public Long monitordoctorid;
    public Short status;
    public String appversion;
    public short appostype;
    public String apposversion;
    public String apposnetwork;
    public String fpserialnumber;
    public String fpfirmwareversion;
    public String fpbluetoothname;
    public String fpmodel;
    public Short fphighpassfiltervalue;
    public Short fpnotchfilter;
    public Short avgheartrate;
    public String remark;
    public String agentCode;
    public Double lat;
    public Double lng;
    public String code;
    public Integer maxheartrate;
    public Integer minheartrate;
    public Float score;
    public Boolean vip;
    public String scoreDesc;
    public String phoneModel;
    public String network;
    public Integer closeType;
    public Integer offlineType;
    public String level;
    /** Test mode of an unfinished record being resumed (1 quick, 2 real-time). */
    public int mode_test;

    /**
     * Leaves every field at its Java default; callers fill the public fields after construction.
     */
    public EcgDataModel() {

    }

    // 按开始时间倒序排列
    @Override
    public int compareTo(Object another) {
        // Because Comparable is used raw, the argument arrives as Object, and anything other than
        // an EcgDataModel throws ClassCastException at this cast.
        EcgDataModel ecgDataModel = (EcgDataModel) another;
        long selfTime = TimeUtils.parseTime(this.timebegin);
        // Subtracting this record's time from the other's yields a positive value when the other
        // record is later, so it sorts ahead. For example, self 1000 and other 2000 gives 1000,
        // which is returned as 1.
        long comparetime = TimeUtils.parseTime(ecgDataModel.timebegin) - selfTime;
        // The long difference is reduced to its sign instead of being cast to int. A cast would
        // keep only the low 32 bits and could flip the sign for large gaps.
        if (comparetime > 0) {
            return 1;
        } else if (comparetime < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof EcgDataModel)) {
            return false;
        }
        EcgDataModel ecgDataModel = (EcgDataModel) obj;
        // Equality depends on id alone. A record whose id is null equals only itself.
        return this.id != null && this.id.equals(ecgDataModel.id);
    }

    @Override
    public int hashCode() {
        // The hash uses the same id as equals, which keeps the two consistent. It falls back to
        // the identity hash when id is null.
        return id == null ? super.hashCode() : id.hashCode();
    }

    @Override
    public String toString() {
        // Covers every field above except mode_test. String values are wrapped in single quotes,
        // except level, which prints bare, and a null string shows as 'null'.
        return "EcgDataModel{" +
                "id=" + id +
                ", userid=" + userid +
                ", dataversion=" + dataversion +
                ", timebegin='" + timebegin + '\'' +
                ", timeend='" + timeend + '\'' +
                ", timeuploadbegin='" + timeuploadbegin + '\'' +
                ", timeuploadend='" + timeuploadend + '\'' +
                ", timeanalysis=" + timeanalysis +
                ", type=" + type +
                ", samplingrate=" + samplingrate +
                ", resolution=" + resolution +
                ", channelcount=" + channelcount +
                ", channelname='" + channelname + '\'' +
                ", birthday='" + birthday + '\'' +
                ", gender=" + gender +
                ", race=" + race +
                ", ispregnancy=" + ispregnancy +
                ", signalquality=" + signalquality +
                ", autoanalysisquality=" + autoanalysisquality +
                ", auditstatus=" + auditstatus +
                ", readstatus=" + readstatus +
                ", readtime='" + readtime + '\'' +
                ", conclusiony='" + conclusiony + '\'' +
                ", conclusionydoctorid=" + conclusionydoctorid +
                ", conclusionytime='" + conclusionytime + '\'' +
                ", auditdoctorid=" + auditdoctorid +
                ", audittime='" + audittime + '\'' +
                ", monitordoctorid=" + monitordoctorid +
                ", status=" + status +
                ", appversion='" + appversion + '\'' +
                ", appostype=" + appostype +
                ", apposversion='" + apposversion + '\'' +
                ", apposnetwork='" + apposnetwork + '\'' +
                ", fpserialnumber='" + fpserialnumber + '\'' +
                ", fpfirmwareversion='" + fpfirmwareversion + '\'' +
                ", fpbluetoothname='" + fpbluetoothname + '\'' +
                ", fpmodel='" + fpmodel + '\'' +
                ", fphighpassfiltervalue=" + fphighpassfiltervalue +
                ", fpnotchfilter=" + fpnotchfilter +
                ", avgheartrate=" + avgheartrate +
                ", remark='" + remark + '\'' +
                ", agentCode='" + agentCode + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", code='" + code + '\'' +
                ", maxheartrate=" + maxheartrate +
                ", minheartrate=" + minheartrate +
                ", score=" + score +
                ", vip=" + vip +
                ", scoreDesc='" + scoreDesc + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", network='" + network + '\'' +
                ", closeType=" + closeType +
                ", offlineType=" + offlineType +
                ", level=" + level +
                '}';
    }
}
