/*
 * Turns any object into JSON text with the fastjson library.
 */
package com.soltenor.daishu.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
