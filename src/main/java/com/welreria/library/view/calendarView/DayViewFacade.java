package com.welreria.library.view.calendarView;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a DayViewDecorator may change on a day: spans over its number, and the drawable shown
 * behind it while the day is selected.
 */
public class DayViewFacade {

    private final List<Object> spans = new ArrayList<>();
    private Drawable selectionDrawable;

    public void addSpan(Object span) {
        if (span != null) {
            spans.add(span);
        }
    }

    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }

    List<Object> getSpans() {
        return Collections.unmodifiableList(spans);
    }

    Drawable getSelectionDrawable() {
        return selectionDrawable;
    }
}
