/*
 * Static helpers for the current year, the current time, and date formatting that tolerates null.
 */
package io.v.nutz.base.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static Date getDate() {
        return new Date();
    }

    /**
     * Same result as getDate: a new Date holding the current instant, time included.
     */
    public static Date getDateTime() {
        return new Date();
    }

    /**
     * 日期为 null 时返回空串
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on each call, since one shared instance is not
        // thread-safe.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
