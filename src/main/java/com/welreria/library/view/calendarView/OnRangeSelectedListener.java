package com.welreria.library.view.calendarView;

import java.util.List;

/**
 * Told when the user completes a range (selection mode range): every day from the first to the
 * last, in date order.
 */
public interface OnRangeSelectedListener {

    void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
}
