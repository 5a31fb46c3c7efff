package com.welreria.library.view.calendarView;

/**
 * Changes how some days of a MaterialCalendarView look. The calendar asks shouldDecorate for each
 * day it shows and lets decorate style those that answer true; MaterialCalendarView
 * .invalidateDecorators asks again after a decorator's state changed.
 */
public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
