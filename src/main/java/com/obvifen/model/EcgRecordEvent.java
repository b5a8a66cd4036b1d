/*
 * Carries one event entry as private fields with a getter and setter for each, and no other
 * behavior. Every field is a wrapper type, so each getter returns null until its setter runs, and
 * unboxing that null into a primitive throws NullPointerException. With no equals, hashCode or
 * toString of its own, instances compare by identity and print in the default Object form.
 */
package com.obvifen.model;

/**
 * Setters store whatever value arrives, null included, and run no checks, so the order in which
 * fields are set does not matter.
 */
public class EcgRecordEvent {
    private Short channeltype;
    private String comment;
    private Integer count;
    private Long doctorid;
    private Short editflag;

    private Integer avgheartrate;
    private Short eventtype;
    /**
     * id and recordid are Long, so comparing two of them with == checks object identity rather
     * than value; equals compares the numbers.
     */
    private Long id;
    private Integer initoffset;
    private Long recordid;
    private Short reservedbyte;
    private Short stslope;
    private Integer termoffset;
    private Integer value;

    public Integer getAvgheartrate() {
        return this.avgheartrate;
    }

    public Short getChanneltype() {
        return this.channeltype;
    }

    public String getComment() {
        return this.comment;
    }

    public Integer getCount() {
        return this.count;
    }

    public Long getDoctorid() {
        return this.doctorid;
    }

    public Short getEditflag() {
        return this.editflag;
    }

    public Short getEventtype() {
        return this.eventtype;
    }

    public Long getId() {
        return this.id;
    }

    public Integer getInitoffset() {
        return this.initoffset;
    }

    public Long getRecordid() {
        return this.recordid;
    }

    public Short getReservedbyte() {
        return this.reservedbyte;
    }

    public Short getStslope() {
        return this.stslope;
    }

    public Integer getTermoffset() {
        return this.termoffset;
    }

    public Integer getValue() {
        return this.value;
    }

    public void setAvgheartrate(Integer avgheartrate) {
        this.avgheartrate = avgheartrate;
    }

    public void setChanneltype(Short channeltype) {
        this.channeltype = channeltype;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDoctorid(Long doctorid) {
        this.doctorid = doctorid;
    }

    public void setEditflag(Short editflag) {
        this.editflag = editflag;
    }

    public void setEventtype(Short eventtype) {
        this.eventtype = eventtype;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInitoffset(Integer initoffset) {
        this.initoffset = initoffset;
    }

    public void setRecordid(Long recordid) {
        this.recordid = recordid;
    }

    public void setReservedbyte(Short reservedbyte) {
        this.reservedbyte = reservedbyte;
    }

    public void setStslope(Short stslope) {
        this.stslope = stslope;
    }

    public void setTermoffset(Integer termoffset) {
        this.termoffset = termoffset;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
