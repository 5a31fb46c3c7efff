/*
 * Covers the operations history: the list, one receipt shared as an image, and the calendar
 * filter. openHistory signs in, opens the history and stores the activity in a field for the tests
 * to use. tapDay, tap and the pull gesture send the clicks and touches a user would make. plates,
 * texts and withText read what the views show by building adapter cells or walking view trees.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HistoryFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserParkReceiptFragment;
import com.welreria.library.view.calendarView.CalendarDay;
import com.welreria.library.view.calendarView.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.List;

/** Job 12: the operations history, its date filter on the calendar and the receipt sent from it. */
public class HistoryTest extends AppRun {

    private HomeActivity activity;

    /**
     * Also sets activity, which the tests use afterwards.
     */
    private GridView openHistory() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        openMenu(activity, com.welreria.library.control.HomeBaseActivity.FRAGMENT_HISTORY);
        HistoryFragment history = waitForScreen(activity, HistoryFragment.class);
        return ((com.welreria.library.view.PullRefreshContainerView) history.getView().findViewById(R.id.operationsGridViewContainer)).getList();
    }

    /** The plates of the listed operations, as their cells show them. */
    private static List<String> plates(GridView list) {
        // getView(n, null, list) inflates a new cell for each position, so every row is read,
        // including rows not laid out on screen.
        List<String> plates = new ArrayList<>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            View cell = list.getAdapter().getView(n, null, list);
            plates.add(((TextView) cell.findViewById(R.id.textview_plate)).getText().toString());
        }
        return plates;
    }

    /** Taps a day of the calendar as a user does, turning the months with the title's arrows. */
    static void tapDay(MaterialCalendarView calendar, LocalDate date) {
        ViewGroup header = (ViewGroup) calendar.getChildAt(0);
        // At most 24 month turns are tried; after that the date counts as not on the calendar.
        for (int n = 0; n < 24; n++) {
            View day = calendar.findViewWithTag(CalendarDay.from(date));
            // Only a visible, fully opaque cell is clicked. Dimmed cells fail the check, so the
            // loop turns the month instead.
            if (day != null && day.getVisibility() == View.VISIBLE && day.getAlpha() == 1f) {
                day.performClick();
                return;
            }
            // a day of the second week is always one of the month shown
            LocalDate shown = ((CalendarDay) ((ViewGroup) calendar.getChildAt(3)).getChildAt(0).getTag()).getDate();
            // Header child 2 moves forward and child 0 back, chosen by comparing the target with a
            // day of the shown month. A date two months ahead takes two clicks of child 2, then a
            // third pass finds it.
            header.getChildAt(date.isAfter(shown) ? 2 : 0).performClick();
        }
        throw new AssertionError("no day " + date + " on the calendar");
    }

    private static String texts(View view) {
        // Depth-first, each TextView's text followed by a newline; other views add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) sb.append(texts(((ViewGroup) view).getChildAt(n)));
        }
        return sb.toString();
    }

    /** A finger's tap on the button holding the view: down and up on it. */
    private void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // A down and an up, 10 ms apart at (1, 1), go to the first view with a click listener.
        // idle() runs the click the view posts after the up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static View withText(View view, String text) {
        // Returns the first match in depth-first order, or null when no view shows exactly that
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                View found = withText(((ViewGroup) view).getChildAt(n), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pastOperationsAreListedAndTheirReceiptIsSentByEmail() {
        GridView list = openHistory();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(List.of("1234ABC", "5678XYZ"), plates(list));

        // Position 0 is the 1234ABC operation, so its receipt must show that plate and 1.20.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        UserParkReceiptFragment receipt = waitForScreen(activity, UserParkReceiptFragment.class);
        String shown = texts(receipt.getView());
        assertTrue(shown, shown.contains("1234ABC") && shown.contains("1.20"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(withText(receipt.getView(), activity.getString(R.string.uld_menu_more)));
        tap(withText(activity.getWindow().getDecorView(), activity.getString(R.string.invite_friend_share_button_label)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/png", mail.getType());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void dateRangeOnTheCalendarKeepsOnlyTheOperationsOfThoseDays() {
        GridView list = openHistory();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View view = shown(activity).getView();

        view.findViewById(R.id.btn_filter).performClick();
        MaterialCalendarView calendar = view.findViewById(R.id.calendarView);
        // The later day is tapped first, so the range is closed backwards, as in
        // CalendarRangeTest.
        tapDay(calendar, LocalDate.now().minusDays(2));
        tapDay(calendar, LocalDate.now().minusDays(4));
        assertTrue(view.findViewById(R.id.btn_confirm).isEnabled());
        view.findViewById(R.id.btn_confirm).performClick();

        // Only the 1234ABC operation falls within the four to two days back, so one row remains
        // and the remove-filters button appears.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("1234ABC"), plates(list));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_remove_filters).getVisibility());

        view.findViewById(R.id.btn_remove_filters).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);

        // a range picked but not confirmed: the calendar is closed, the list pulled down to refresh
        view.findViewById(R.id.btn_filter).performClick();
        tapDay(calendar, LocalDate.now().minusDays(2));
        tapDay(calendar, LocalDate.now().minusDays(4));
        view.findViewById(R.id.btn_close_calendar).performClick();
        View pulled = view.findViewById(R.id.operationsGridViewContainer);
        // Event time equals y: a down at 0, moves every 10 px to 200, then the up at 210 ms. The
        // list is pulled far enough to refresh.
        for (int y = 0; y <= 200; y += 10) {
            pulled.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 1, y, 0));
        }
        pulled.dispatchTouchEvent(MotionEvent.obtain(0, 210, MotionEvent.ACTION_UP, 1, 200, 0));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The range was never confirmed, so the refresh lists both operations again.
        assertEquals(List.of("1234ABC", "5678XYZ"), plates(list));
    }
}
