package com.velnelin.laserexaminerlib.web;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the web requests carry them.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * The date and time in the short form of the locale, for example "3/14/24, 9:30 AM" in English.
     */
    public static String getDateString(Date date, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(date);
    }
}
