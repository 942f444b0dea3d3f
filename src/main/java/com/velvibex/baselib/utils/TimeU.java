/*
 * Converts epoch times to local calendar days, and formatted texts from one pattern to another,
 * always in the JVM's default time zone. The formatters use the Chinese locale and are created
 * anew on each call. periodDays subtracts the day numbers from dayNumber, so the time of day never
 * counts.
 */
package com.velvibex.baselib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times in the default time zone.
 */
public class TimeU {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private TimeU() {
    }

    /**
     * Calendar days from fromMs to toMs: 0 on the same day, 1 from one day to the next (even a
     * minute apart across midnight), negative when toMs is on an earlier day.
     */
    public static long periodDays(long fromMs, long toMs) {
        return dayNumber(toMs) - dayNumber(fromMs);
    }

    // days since 1970-01-01 of the local date at ms
    private static long dayNumber(long ms) {
        // Adding the zone offset at ms makes the division below count local midnights rather than
        // UTC ones.
        long local = ms + TimeZone.getDefault().getOffset(ms);
        long days = local / DAY_MS;
        // Division truncates toward zero, so times before 1970 need one day less; e.g. local = -1
        // ms gives days 0 and remainder -1, hence day -1.
        return local % DAY_MS < 0 ? days - 1 : days;
    }

    /**
     * Seconds since 1970 formatted with pattern, e.g. "yyyy年MM月dd日 HH:mm".
     */
    public static String secondsToString(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000L));
    }

    /**
     * Re-formats a time text from one pattern to another; the text as it was when it does not
     * parse.
     */
    public static String stringToString(String src, String fromPattern, String toPattern) {
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(src);
            return new SimpleDateFormat(toPattern, Locale.CHINA).format(date);
        } catch (ParseException e) {
            return src;
        }
    }
}
