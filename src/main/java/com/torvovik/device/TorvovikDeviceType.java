/*
 * Advertised device names that TorvovikDevice matches to choose a device model; source retention
 * drops the annotation after compilation.
 */
package com.torvovik.device;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TorvovikDeviceType {

    String WECARDIO_LTS = "WeCardio LTS";
    String WECARDIO_PLUS = "WeCardio PLUS";
    String BODY_FAT_SCALE = "MEDXING-BMI";
    String BLOOD_PRESSURE = "MEDXING-NIBP";
    String SIMPLE_BLE = "SimpleBLE";
    String WECARDIO_STD = "WeCardio STD";
    String WECARDIO_STDF = "WeCardio STDF";
    String WECARDIO_TTM = "WeCardio TTM";
    String WECARDIO_UNPLUS = "WeCardio UN+";
    /**
     * Matched exactly, so it does not also select the "WeCardio UN+" model even though it is a
     * prefix of that name.
     */
    String WECARDIO_UN = "WeCardio UN";
    String BLOOD_OXYGEN = "MEDXING-SpO2";
    String BLOOD_OXYGEN_KS = "KS M6100P";
    String WECARDIO_SIXL = "WeCardio 6L";
    String WECARDIO_X3 = "WeCardio X3";
    String WECARDIO_EIGHTL = "WeCardio 8L";
    /**
     * Matched as a substring, so any advertised name containing it selects the blood sugar model.
     */
    String BLOOD_SUGAR = "BeneCheck";
    String META_COR = "MetaCor";

    /**
     * 所有在SDK中注册过的设备
     */
    String[] SUMMARY = new String[]{
            WECARDIO_TTM, WECARDIO_PLUS, WECARDIO_LTS, SIMPLE_BLE,
            BLOOD_OXYGEN, BLOOD_PRESSURE, BLOOD_SUGAR, BODY_FAT_SCALE,BLOOD_OXYGEN_KS,
            WECARDIO_UNPLUS, WECARDIO_SIXL, WECARDIO_UN, WECARDIO_EIGHTL,
            META_COR, WECARDIO_STD, WECARDIO_STDF, WECARDIO_X3
    };
}
