package com.welreria.library.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Autocomplete box that offers its results at once: filtering runs with any text, also an empty
 * one, and the list opens as soon as the box gets focus. SearchSpinner and SearchText wrap it.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    /**
     * Set by SearchSpinner (attribute alwaysShowResults): showCombo opens the list even when the
     * box has no focus.
     */
    public boolean AlwaysShowResults = false;

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null && getWindowToken() != null) {
            performFiltering(getText(), 0);
        }
    }

    /**
     * Opens (or refits, after its size or offsets changed) the results list, when the box is
     * shown in a window and has focus or AlwaysShowResults is set.
     */
    public void showCombo() {
        if (getAdapter() == null || getWindowToken() == null || !isShown()) {
            return;
        }
        if (hasFocus() || AlwaysShowResults) {
            showDropDown();
        }
    }
}
