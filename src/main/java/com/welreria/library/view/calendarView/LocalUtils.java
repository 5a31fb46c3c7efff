package com.welreria.library.view.calendarView;

import java.util.Calendar;
import java.util.Date;

/**
 * Date conversions for the calendar's days.
 */
public class LocalUtils {

    /**
     * The start (00:00) of the day in the default time zone.
     */
    public static Date getDateOfDay(CalendarDay day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(day.getYear(), day.getMonth() - 1, day.getDay());
        return calendar.getTime();
    }

    /**
     * Today in the default time zone.
     */
    static CalendarDay today() {
        Calendar calendar = Calendar.getInstance();
        return CalendarDay.from(org.threeten.bp.LocalDate.of(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
    }
}
