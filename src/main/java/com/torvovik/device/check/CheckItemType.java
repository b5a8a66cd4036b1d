package com.torvovik.device.check;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-only constants that name the check types; they are not kept at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CheckItemType {
    //心律失常检测
    int Arrhythmia = 1;
    //血糖显示结果
    int Blood_sugar = 2;
    //心功能评估
    int Ischemia_Evaluation = 3;
    //自主神经系统检测评估
    int HRV_Evaluation = 4;
    //离线心电检测评估
    int OffLineECG = 5;
    //动态心电评估
    int Holter = 6;
    //实时血氧波动检测
    int Blood_Oxygen = 7;
    //实时血压值变动监测
    int Blood_Pressure = 8;
    //单导联动态心电数据
    int Holter_1CH = 9;
    //离线心电数据
    int Holter_MONITOR_OFFLINE = 10;
    //坐垫检测
    int Seat_Cover = 11;
    //八导心电数据
    int Eight_Lead = 12;

    /**
     * Numbers 13 to 15 are not used here.
     */
    int Body_Fat_Scale = 16;

    /**
     * The order of the summary list differs from the numbering (for example, Blood_sugar comes
     * after HRV_Evaluation), so do not index it by type value. Holter_1CH is not included.
     */
    Integer[] SUMMARY = new Integer[]{
            Arrhythmia,// 心律失常
            Ischemia_Evaluation,// 心功能
            HRV_Evaluation,// 自主神经
            Blood_sugar,// 血糖
            OffLineECG,// 离线心电
            Holter,//动态心电
            Blood_Oxygen,//血氧
            Blood_Pressure,//血压
            Body_Fat_Scale,
            Holter_MONITOR_OFFLINE,//离线心电
            Seat_Cover,// 坐垫检测
            Eight_Lead,
    };
}
