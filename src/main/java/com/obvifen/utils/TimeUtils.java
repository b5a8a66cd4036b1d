package com.obvifen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the app. The server's times are "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
public class TimeUtils {

    /**
     * Shared by formatting and parsing, so a written time reads back the same.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static long baseTime;

    /** Server time text of a moment, e.g. "2024-01-05 10:00:30". */
    public static String formatTime(long millis) {
        // A new SimpleDateFormat per call, as one is not safe to share between threads. Locale.US
        // keeps the digits ASCII in any device language.
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(millis));
    }

    /** Server time text of a date (record begin, account expiry). */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    /** Day key of a moment, digits only, e.g. "20240105" (log file names, once-a-day checks). */
    public static String formatDate(long millis) {
        // Digits only, most significant first, so day keys sort in date order as text.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    /** Clock time of a moment, e.g. "10:00:30" (wave labels). */
    public static String format(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Moment of a server time text; 0 when the text is empty or not in that form. */
    public static long parseTime(String time) {
        Date date = parseDate(time);
        return date == null ? 0 : date.getTime();
    }

    /** Date of a server time text; null when the text is empty or not in that form. */
    public static Date parseDate(String time) {
        // Empty text returns early; parse would throw ParseException for it.
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            // The format is lenient by default, so out-of-range fields roll over rather than fail.
            // Text after the seconds is ignored.
            return new SimpleDateFormat(DATE_TIME, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A length in seconds as "HH:mm:ss", e.g. 1205 gives "00:20:05". */
    public static String formatDuration(long seconds) {
        // Hours do not wrap at 24: 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** A length in milliseconds as "HH:mm:ss" (whole seconds). */
    public static String formatDurationMillis(long millis) {
        // Truncates: 1999 ms gives "00:00:01".
        return formatDuration(millis / 1000);
    }

    /** Keeps the moment the report's times are counted from. */
    public static void setBaseTime(long millis) {
        baseTime = millis;
    }
}
