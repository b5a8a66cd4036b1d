/*
 * Formats the current moment with the given SimpleDateFormat pattern, using the default locale and
 * time zone.
 */
package com.soltenor.daishu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZTimeTool {

    public static String getCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
