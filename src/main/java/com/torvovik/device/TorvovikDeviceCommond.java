/*
 * Integer blood pressure control commands; source retention drops the annotation itself after
 * compilation.
 */
package com.torvovik.device;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 设备采集命令控制指令
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TorvovikDeviceCommond {
    int START_BLOOD_PRESSURE = 1;
    int END_BLOOD_PRESSURE = 2;
    int TEST_BLOOD_PRESSURE = 3;
}
