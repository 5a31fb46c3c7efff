package com.welreria.library.view.calendarView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month of days (six weeks of seven, starting on the locale's first day of the week) under a
 * title with arrows to the previous and next month, where the user taps days to select them.
 *
 * Selection modes: 0 none, 1 a single day, 3 a range. In range mode the first tap selects one
 * day (OnDateSelectedListener), a tap on another day selects every day between the two, both
 * included (OnRangeSelectedListener, days in date order), and the next tap starts over with one
 * day. Tapping the one selected day again unselects it (onDateSelected with selected false).
 *
 * Each day cell is tagged with its CalendarDay. DayViewDecorators may add spans to a day's number
 * and give a selected day its own drawable; otherwise a selected day shows a circle in the
 * selection colour.
 */
public class MaterialCalendarView extends LinearLayout {

    private static final int SELECTION_MODE_NONE = 0;
    private static final int SELECTION_MODE_SINGLE = 1;
    private static final int SELECTION_MODE_RANGE = 3;

    /**
     * The bit of setShowOtherDates that shows the days of the previous and next month that fill
     * the first and last week; without it those cells stay empty.
     */
    private static final int SHOW_OTHER_MONTHS = 1;

    private static final int DAY_TEXT_COLOR = 0xFF212121;
    private static final int DEFAULT_SELECTION_COLOR = 0xFF1976D2;

    private final TextView titleView;
    private final TextView[] weekDayViews = new TextView[7];
    private final TextView[] dayViews = new TextView[42];

    private final List<CalendarDay> selectedDays = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();

    private LocalDate currentMonth;
    private final DayOfWeek firstDayOfWeek;

    private int selectionMode = SELECTION_MODE_SINGLE;
    private int selectionColor = DEFAULT_SELECTION_COLOR;
    private int showOtherDates = 0;
    private boolean allowClickDaysOutsideCurrentMonth = false;

    private OnDateSelectedListener dateSelectedListener;
    private OnRangeSelectedListener rangeSelectedListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // java.util.Calendar counts Sunday = 1 .. Saturday = 7; DayOfWeek Monday = 1 .. Sunday = 7.
        firstDayOfWeek = DayOfWeek.of((Calendar.getInstance().getFirstDayOfWeek() + 5) % 7 + 1);
        currentMonth = LocalUtils.today().getDate().withDayOfMonth(1);

        LinearLayout header = row(dp(48));
        TextView previous = headerText("\u2039");
        previous.setOnClickListener(v -> showMonth(currentMonth.minusMonths(1)));
        titleView = headerText("");
        TextView next = headerText("\u203A");
        next.setOnClickListener(v -> showMonth(currentMonth.plusMonths(1)));
        header.addView(previous, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        header.addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        addView(header);

        String[] weekDayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout weekDays = row(dp(32));
        for (int i = 0; i < 7; i++) {
            DayOfWeek dayOfWeek = firstDayOfWeek.plus(i);
            TextView label = cell();
            label.setText(weekDayNames[dayOfWeek.getValue() % 7 + 1]);
            weekDayViews[i] = label;
            weekDays.addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(weekDays);

        for (int week = 0; week < 6; week++) {
            LinearLayout days = row(dp(40));
            for (int i = 0; i < 7; i++) {
                TextView dayView = cell();
                dayView.setTextColor(DAY_TEXT_COLOR);
                dayView.setOnClickListener(v -> onDayClicked((CalendarDay) v.getTag()));
                dayViews[week * 7 + i] = dayView;
                days.addView(dayView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            addView(days);
        }

        showMonth(currentMonth);
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateSelectedListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeSelectedListener = listener;
    }

    public void setWeekDayTextAppearance(int resId) {
        for (TextView label : weekDayViews) {
            TextViewCompat.setTextAppearance(label, resId);
        }
    }

    /**
     * Flags; bit 1 shows the neighbouring months' days in the first and last week.
     */
    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
        bindDays();
    }

    /**
     * Whether the shown days of the neighbouring months can be tapped.
     */
    public void setAllowClickDaysOutsideCurrentMonth(boolean allow) {
        allowClickDaysOutsideCurrentMonth = allow;
        bindDays();
    }

    /**
     * 0 none, 1 single day, 3 range. Changing the mode clears the selection.
     */
    public void setSelectionMode(int mode) {
        selectionMode = mode;
        clearSelection();
    }

    /**
     * The colour of the circle behind a selected day that no decorator gives a drawable.
     */
    public void setSelectionColor(int color) {
        selectionColor = color;
        bindDays();
    }

    public State state() {
        return new State();
    }

    public void addDecorators(DayViewDecorator... newDecorators) {
        decorators.addAll(Arrays.asList(newDecorators));
        bindDays();
    }

    /**
     * Redraws the days, asking each decorator again (after a decorator's state changed).
     */
    public void invalidateDecorators() {
        bindDays();
    }

    /**
     * Unselects every day; no listener is told.
     */
    public void clearSelection() {
        selectedDays.clear();
        bindDays();
    }

    /**
     * The calendar's settings; edit().commit() applies them and redraws the month.
     */
    public class State {
        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {
        public void commit() {
            showMonth(currentMonth);
        }
    }

    private void onDayClicked(CalendarDay day) {
        if (selectionMode == SELECTION_MODE_RANGE && selectedDays.size() == 1 && !selectedDays.get(0).equals(day)) {
            CalendarDay other = selectedDays.get(0);
            LocalDate from = other.compareTo(day) < 0 ? other.getDate() : day.getDate();
            LocalDate to = other.compareTo(day) < 0 ? day.getDate() : other.getDate();
            selectedDays.clear();
            for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
                selectedDays.add(CalendarDay.from(date));
            }
            bindDays();
            if (rangeSelectedListener != null) {
                rangeSelectedListener.onRangeSelected(this, new ArrayList<>(selectedDays));
            }
        } else if (selectionMode == SELECTION_MODE_RANGE || selectionMode == SELECTION_MODE_SINGLE) {
            boolean unselect = selectedDays.size() == 1 && selectedDays.get(0).equals(day);
            selectedDays.clear();
            if (!unselect) {
                selectedDays.add(day);
            }
            bindDays();
            if (dateSelectedListener != null) {
                dateSelectedListener.onDateSelected(this, day, !unselect);
            }
        }
    }

    private void showMonth(LocalDate month) {
        currentMonth = month.withDayOfMonth(1);
        titleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(LocalUtils.getDateOfDay(CalendarDay.from(currentMonth))));
        bindDays();
    }

    private void bindDays() {
        if (currentMonth == null) {
            return;
        }
        int offset = (currentMonth.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        LocalDate start = currentMonth.minusDays(offset);

        for (int i = 0; i < dayViews.length; i++) {
            TextView dayView = dayViews[i];
            LocalDate date = start.plusDays(i);
            CalendarDay day = CalendarDay.from(date);
            boolean inMonth = date.getMonthValue() == currentMonth.getMonthValue();
            dayView.setTag(day);

            if (!inMonth && (showOtherDates & SHOW_OTHER_MONTHS) == 0) {
                dayView.setText("");
                dayView.setBackground(null);
                dayView.setVisibility(View.INVISIBLE);
                continue;
            }

            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    decorator.decorate(facade);
                }
            }

            SpannableString text = new SpannableString(String.valueOf(date.getDayOfMonth()));
            for (Object span : facade.getSpans()) {
                text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            dayView.setText(text);
            dayView.setBackground(selectedDays.contains(day) ? selectionBackground(facade.getSelectionDrawable()) : null);
            dayView.setAlpha(inMonth ? 1f : 0.4f);
            dayView.setEnabled(inMonth || allowClickDaysOutsideCurrentMonth);
            dayView.setVisibility(View.VISIBLE);
        }
    }

    private Drawable selectionBackground(Drawable decorated) {
        if (decorated != null) {
            Drawable.ConstantState state = decorated.getConstantState();
            return state != null ? state.newDrawable(getResources()).mutate() : decorated;
        }
        return new CircleDrawable(selectionColor, dp(1));
    }

    /**
     * A filled circle with a light grey edge (so it also shows in white), as large as fits
     * centred in the day cell.
     */
    private static class CircleDrawable extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

        CircleDrawable(int color, float edgeWidth) {
            fill.setColor(color);
            edge.setColor(Color.LTGRAY);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(edgeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f - edge.getStrokeWidth();
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, fill);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, edge);
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            edge.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private LinearLayout row(int height) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        return row;
    }

    private TextView cell() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return view;
    }

    private TextView headerText(String text) {
        TextView view = cell();
        view.setText(text);
        view.setTextColor(DAY_TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
