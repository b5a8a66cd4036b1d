/*
 * Plain record of six boxed fields. Its getters for the ECG id, offset, upload time and uploaded
 * flag unbox to primitives, while the setters come in primitive and boxed pairs.
 */
package com.obvifen.localdb.model;

public class DBRecord {

    public Long id;
    public Long userId;
    public Long ecgId;
    public Integer initOffset;
    /**
     * Boxed, so this field can be null, which is separate from false.
     */
    public Boolean uploaded;
    public Long uploadTime;

    public DBRecord(Long id, Long userId, Long ecgId, Integer initOffset,
                    Boolean uploaded, Long uploadTime) {
        this.id = id;
        this.userId = userId;
        this.ecgId = ecgId;
        this.initOffset = initOffset;
        this.uploaded = uploaded;
        this.uploadTime = uploadTime;
    }

    public DBRecord() {
    }

    /**
     * Auto-unboxes ecgId to long, so this throws NullPointerException when the field is null, as
     * it is on a fresh no-argument instance. getInitOffset, getUploadTime and getUploaded unbox
     * the same way.
     */
    public long getEcgId() {
        return ecgId;
    }

    public Long getId() {
        return id;
    }

    public int getInitOffset() {
        return initOffset;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Overload resolution picks this primitive setter for a long argument such as setEcgId(5L).
     * setEcgId(null) resolves to the Long overload further down instead.
     */
    public void setEcgId(long ecgId) {
        this.ecgId = ecgId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInitOffset(int initOffset) {
        this.initOffset = initOffset;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * The boxed overloads can store null, which the matching primitive getters would then fail to
     * unbox.
     */
    public void setEcgId(Long ecgId) {
        this.ecgId = ecgId;
    }

    public void setInitOffset(Integer initOffset) {
        this.initOffset = initOffset;
    }

    public void setUploadTime(Long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }


}
