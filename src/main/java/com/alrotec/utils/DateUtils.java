/*
 * Both checks compare a date's calendar day with today shifted by a number of days, using the
 * default time zone and calendar.
 */
package com.alrotec.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day checks in the device's time zone.
 */
public class DateUtils {

    public static boolean isToday(Date date) {
        return isDaysFromToday(date, 0);
    }

    public static boolean isTomorrow(Date date) {
        return isDaysFromToday(date, 1);
    }

    private static boolean isDaysFromToday(Date date, int days) {
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into the next year, so on a year's last day isTomorrow
        // matches the next year's first day; the time of day is never compared.
        day.add(Calendar.DAY_OF_YEAR, days);
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
