/*
 * Day arithmetic and end-of-day timestamps through Calendar, in the default time zone.
 */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 */
public class DateUtil {

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The calendar rolls over month and year, so January 31 plus 1 gives February 1; negative
        // days go backwards.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The last second of the date's day (23:59:59). */
    public static Date formatEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Zeroing the milliseconds gives exactly 23:59:59.000.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
