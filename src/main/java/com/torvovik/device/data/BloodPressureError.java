/*
 * Turns a blood pressure device error code into the string resource that describes it, keeping
 * both for the onError callback of the blood pressure listener.
 */
package com.torvovik.device.data;

import com.torvovik.blecore.R;

public class BloodPressureError {
    private int code;
    private int descriptionRes;

    public BloodPressureError(int code) {
        this.code = code;
        // Codes 0x01 to 0x05 each get their own message; any other code, including 0 or negative
        // values, falls back to the unknown-error string.
        switch (code) {
            case 0x01:
                this.descriptionRes = R.string.blood_pressure_insufficient_pressure;// 测试时，气囊压力不足
                break;

            case 0x02:
                this.descriptionRes = R.string.blood_pressure_over_pressure;// 测试时，气囊超压
                break;

            case 0x03:
                this.descriptionRes = R.string.blood_pressure_not_measure;// 未测到血压
                break;

            case 0x04:
                this.descriptionRes = R.string.blood_pressure_interference_toomuch;// 测试时，干扰太多
                break;

            case 0x05:
                this.descriptionRes = R.string.blood_pressure_rusult_error;// 结果有误
                break;

            default:
                this.descriptionRes = R.string.blood_pressure_unkown_error;// 未知错误
                break;
        }
    }

    public int getCode() {
        return code;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    /**
     * Changes only the code; descriptionRes keeps the resource picked by the constructor unless
     * set separately.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public void setDescriptionRes(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }
}
