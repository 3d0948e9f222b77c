/*
 * Gives seconds since the epoch for today at hourOfDay in local time, keeping the current minute,
 * second and millisecond.
 */
package org.cocos2dx.cpp.utils;

import java.util.Calendar;

public class TimeUtils {
    public static int getHourTimestamp(int hourOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        return (int) (calendar.getTimeInMillis() / 1000);
    }
}
