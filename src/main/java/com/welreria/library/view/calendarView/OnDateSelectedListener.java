package com.welreria.library.view.calendarView;

/**
 * Told when the user selects a single day or unselects it.
 */
public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
