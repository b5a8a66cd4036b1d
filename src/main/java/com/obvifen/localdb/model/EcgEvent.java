/*
 * Holds one event row in fourteen private fields, two Long and twelve other boxed types, reachable
 * only through getters and setters. All fields are boxed, so a no-argument instance holds null
 * everywhere. The class does not override toString, so printing it gives the default
 * class-name-and-hash text. No method checks or relates the values it stores.
 */
package com.obvifen.localdb.model;

public class EcgEvent {

    private Long id;
    private Long recordid;
    private Integer initoffset;
    private Integer termoffset;
    /**
     * Six fields are Short rather than Integer, which affects how callers must pass literal
     * values.
     */
    private Short editflag;
    private Short eventtype;
    private Integer value;
    private Integer count;
    private Integer avgheartrate;
    private Short channeltype;
    private Short stslope;
    private Short reservedbyte;
    private String comment;
    private Long doctorid;


    /**
     * Stores all fourteen arguments in positional order. Method invocation allows no narrowing of
     * int constants to Short, so each Short argument written as a literal needs a cast, for
     * example (short) 1, or the call will not compile.
     */
    public EcgEvent(Long id, Long recordid, Integer initoffset, Integer termoffset,
            Short editflag, Short eventtype, Integer value, Integer count,
            Integer avgheartrate, Short channeltype, Short stslope,
            Short reservedbyte, String comment, Long doctorid) {
        this.id = id;
        this.recordid = recordid;
        this.initoffset = initoffset;
        this.termoffset = termoffset;
        this.editflag = editflag;
        this.eventtype = eventtype;
        this.value = value;
        this.count = count;
        this.avgheartrate = avgheartrate;
        this.channeltype = channeltype;
        this.stslope = stslope;
        this.reservedbyte = reservedbyte;
        this.comment = comment;
        this.doctorid = doctorid;
    }



    /**
     * Leaves every field null, so unboxing a getter result such as int v = event.getValue() throws
     * NullPointerException until the field is set.
     */
    public EcgEvent() {
    }



    public Integer getAvgheartrate() {
        return avgheartrate;
    }

    public Short getChanneltype() {
        return channeltype;
    }

    public String getComment() {
        return comment;
    }

    public Integer getCount() {
        return count;
    }

    public Long getDoctorid() {
        return doctorid;
    }

    public Short getEditflag() {
        return editflag;
    }

    public Short getEventtype() {
        return eventtype;
    }

    public Long getId() {
        return id;
    }

    /**
     * Offsets are returned as stored, and nothing here requires initoffset to be at most
     * termoffset.
     */
    public Integer getInitoffset() {
        return initoffset;
    }

    public Long getRecordid() {
        return recordid;
    }

    public Short getReservedbyte() {
        return reservedbyte;
    }

    public Short getStslope() {
        return stslope;
    }

    public Integer getTermoffset() {
        return termoffset;
    }

    public Integer getValue() {
        return value;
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

    /**
     * Like the other setters, this stores null or any value without validation.
     */
    public void setValue(Integer value) {
        this.value = value;
    }
}
