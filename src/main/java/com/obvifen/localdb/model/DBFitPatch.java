/*
 * Holds one device's settings and identity as a plain mutable record with no logic. Every field is
 * public and also has a getter and setter, so callers can read or write either way and both reach
 * the same state. Four ECG and mode fields start with initializer defaults, and the remaining
 * boxed fields start as null. Which of those values survive depends on which constructor built the
 * object. toString renders every field for logging or debugging.
 */
package com.obvifen.localdb.model;

public class DBFitPatch {

    /**
     * fit-patch本地数据库表
     * 用于存放绑定的fit-patch设备的唯一标识、名称、地址、型号、固件版本、使用时长
     */

    public Long id;
    /**
     * Boxed types let each field here hold null, which is a separate state from any number or
     * text. A new instance from the no-argument constructor keeps null in every field that has no
     * initializer.
     */
    public String serialNumber;
    public String deviceAdress;
    public Long usedTime;
    public String deviceName;
    public String firmwareVersion;
    public String model;
    /**
     * The -1 initializer runs before either constructor body, but the full constructor overwrites
     * it. So -1 remains only on objects built with the no-argument constructor or on objects whose
     * caller passed -1 explicitly.
     */
    public Integer ecgType = -1;
    public Integer ecgResolution;
    public Integer ecgSampeRate;
    public Integer ecgPACEState;
    /**
     * The -1 literal compiles here only because assignment context allows an int constant to be
     * narrowed to byte and then boxed. A method call gets no such conversion, so
     * setEcgFilterStrength(-1) does not compile and needs (byte) -1.
     */
    public Byte ecgFilterStrength = -1;
    public Integer workModel = -1;
    /**
     * The no-argument constructor leaves ledSwitch at 0, while ecgType, ecgFilterStrength and
     * workModel start at -1.
     */
    public Integer ledSwitch = 0;


    /**
     * Replaces every field with the arguments in positional order, including the four that have
     * defaults. Passing null for ecgType therefore stores null, not -1. Any argument bound for the
     * Byte parameter needs a byte cast.
     */
    public DBFitPatch(Long id, String serialNumber, String deviceAdress,
            Long usedTime, String deviceName, String firmwareVersion,
            String model, Integer ecgType, Integer ecgResolution,
            Integer ecgSampeRate, Integer ecgPACEState, Byte ecgFilterStrength,
            Integer workModel, Integer ledSwitch) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.deviceAdress = deviceAdress;
        this.usedTime = usedTime;
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.model = model;
        this.ecgType = ecgType;
        this.ecgResolution = ecgResolution;
        this.ecgSampeRate = ecgSampeRate;
        this.ecgPACEState = ecgPACEState;
        this.ecgFilterStrength = ecgFilterStrength;
        this.workModel = workModel;
        this.ledSwitch = ledSwitch;
    }

    /**
     * Leaves ecgType, ecgFilterStrength and workModel at -1, ledSwitch at 0, and every other field
     * null.
     */
    public DBFitPatch() {
    }


    /**
     * The getters return the fields unchanged. Because the fields are public, a direct assignment
     * such as patch.deviceName = x shows up here immediately.
     */
    public String getDeviceAdress() {
        return this.deviceAdress;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public Byte getEcgFilterStrength() {
        return this.ecgFilterStrength;
    }

    public Integer getEcgPACEState() {
        return this.ecgPACEState;
    }

    public Integer getEcgResolution() {
        return this.ecgResolution;
    }


    public Integer getEcgSampeRate() {
        return this.ecgSampeRate;
    }


    public Integer getEcgType() {
        return this.ecgType;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }


    public Long getId() {
        return this.id;
    }


    public Integer getLedSwitch() {
        return this.ledSwitch;
    }


    public String getModel() {
        return this.model;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }


    public Long getUsedTime() {
        return this.usedTime;
    }


    public Integer getWorkModel() {
        return this.workModel;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stores the value as given, including null, with no range check. A caller passing a literal
     * must write a cast, for example setEcgFilterStrength((byte) 2).
     */
    public void setEcgFilterStrength(Byte ecgFilterStrength) {
        this.ecgFilterStrength = ecgFilterStrength;
    }

    public void setEcgPACEState(Integer ecgPACEState) {
        this.ecgPACEState = ecgPACEState;
    }

    public void setEcgResolution(Integer ecgResolution) {
        this.ecgResolution = ecgResolution;
    }

    public void setEcgSampeRate(Integer ecgSampeRate) {
        this.ecgSampeRate = ecgSampeRate;
    }


    public void setEcgType(Integer ecgType) {
        this.ecgType = ecgType;
    }


    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setLedSwitch(Integer ledSwitch) {
        this.ledSwitch = ledSwitch;
    }


    public void setModel(String model) {
        this.model = model;
    }


    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public void setUsedTime(Long usedTime) {
        this.usedTime = usedTime;
    }


    public void setWorkModel(Integer workModel) {
        this.workModel = workModel;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so a null field prints as the text null and String fields
        // are wrapped in single quotes. A fresh no-argument instance prints, for example, id=null,
        // serialNumber='null', ecgType=-1, ecgFilterStrength=-1, workModel=-1, ledSwitch=0.
        return "DBFitPatch{" +
                "id=" + id +
                ", serialNumber='" + serialNumber + '\'' +
                ", deviceAdress='" + deviceAdress + '\'' +
                ", usedTime=" + usedTime +
                ", deviceName='" + deviceName + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", model='" + model + '\'' +
                ", ecgType=" + ecgType +
                ", ecgResolution=" + ecgResolution +
                ", ecgSampeRate=" + ecgSampeRate +
                ", ecgPACEState=" + ecgPACEState +
                ", ecgFilterStrength=" + ecgFilterStrength +
                ", workModel=" + workModel +
                ", ledSwitch=" + ledSwitch +
                '}';
    }
}
