/*
 * Holds an id, a string ECG identifier, a long position and a closed flag. It has two
 * constructors, plain accessors and a toString that prints all four fields.
 */
package com.obvifen.localdb.model;

public class EcgRecord {

    public Long id;
    public String ecgId;
    /**
     * Primitive fields, so a no-argument instance starts with position 0 and isClose false, while
     * id and ecgId start null.
     */
    public long position;
    public boolean isClose;


    public EcgRecord() {
    }

    public String getEcgId() {
        return ecgId;
    }

    public Long getId() {
        return id;
    }

    public boolean getIsClose() {
        return isClose;
    }

    public long getPosition() {
        return position;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsClose(boolean isClose) {
        this.isClose = isClose;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "EcgRecord{" +
                "id=" + id +
                ", ecgId='" + ecgId + '\'' +
                ", position=" + position +
                ", isClose=" + isClose +
                '}';
    }

    /**
     * Sets all four fields directly. ecgId is a String here but a Long in DBRecord, and no
     * conversion between the two is shown.
     */
    public EcgRecord(Long id, String ecgId, long position, boolean isClose) {
        this.id = id;
        this.ecgId = ecgId;
        this.position = position;
        this.isClose = isClose;
    }


}
