/*
 * Checks how the calendar view picks a range when its selection mode is set to 3: the first tap
 * selects one day, the second closes a range, and a third tap starts over. Both listeners append
 * one line per event to a shared list, so the final assertion checks which events fired and also
 * their order. The days are tapped through HistoryTest.tapDay, the same path the history screen's
 * filter test uses.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import com.welreria.library.view.calendarView.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.List;

/** The calendar's range selection rule, which the history's date filter rests on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRangeTest {

    @Test
    public void secondTapCompletesTheRangeInDateOrderAndTheNextTapStartsOver() {
        MaterialCalendarView calendar = new MaterialCalendarView(RuntimeEnvironment.getApplication());
        calendar.setSelectionMode(3);
        calendar.setAllowClickDaysOutsideCurrentMonth(true);
        List<String> told = new ArrayList<>();
        // Each event becomes one string: "day X" or "unselected X", or "range first..last count",
        // so the date order and the number of days in a range are both asserted.
        calendar.setOnDateChangedListener((widget, date, selected) -> told.add((selected ? "day " : "unselected ") + date.getDate()));
        calendar.setOnRangeSelectedListener((widget, dates) -> told.add("range " + dates.get(0).getDate() + ".." + dates.get(dates.size() - 1).getDate() + " " + dates.size()));

        // across a month's end, tapped backwards: each day between, both ends included, in date order
        LocalDate start = LocalDate.now().withDayOfMonth(1).minusDays(2);
        HistoryTest.tapDay(calendar, start.plusDays(4));
        HistoryTest.tapDay(calendar, start);
        // The two taps on start + 1 show that after a range the next tap is a new single day, and
        // a second tap on that day unselects it.
        HistoryTest.tapDay(calendar, start.plusDays(1));
        HistoryTest.tapDay(calendar, start.plusDays(1));

        assertEquals(List.of("day " + start.plusDays(4), "range " + start + ".." + start.plusDays(4) + " 5",
                "day " + start.plusDays(1), "unselected " + start.plusDays(1)), told);
    }
}
