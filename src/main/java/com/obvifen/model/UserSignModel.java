/*
 * Pairs a long signTime with an int signType, exposed as public fields and through getters and
 * setters. The no-argument constructor leaves both at 0.
 */
package com.obvifen.model;

public class UserSignModel {
    public long signTime ;
    public int  signType ;

    public UserSignModel() {
    }

    public long getSignTime() {
        return signTime;
    }

    public int getSignType() {
        return signType;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }

    public void setSignType(int signType) {
        this.signType = signType;
    }

    public UserSignModel(long signTime, int signType) {
        this.signTime = signTime;
        this.signType = signType;
    }
}
