/*
 * Lets the user pick an item either from a drop-down spinner or by typing into an autocomplete
 * search box, with one of the two shown at a time. The constructor reads styled attributes and
 * inflates the child layout. onFinishInflate then finds the children, applies those settings and
 * wires the listeners, while showCombo and showSearchBox swap visibility and notify the optional
 * show listeners. A global-layout listener compares the visible window height with the root height
 * to guess whether the soft keyboard is open, and resizes and moves the search drop-down for each
 * case. Picking a suggestion finds the matching spinner item by a configured field or method name,
 * selects it and returns to the spinner, whose selection is passed on to the item-selected
 * listener.
 */
package com.welreria.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvero.utilslib.ClassUtils;
import com.welreria.library.R;

public class SearchSpinner extends LinearLayout {

    private Spinner mSpinner;
    private ImageView mSearchButton;

    private InstantAutoComplete mEditText;

    private OnShowSearchBoxListener mOnShowSearchBoxListener;
    private OnShowComboBoxListener mOnShowComboBoxListener;
    private OnItemSelectedListener mOnItemSelectedListener;

    /**
     * Panel offsets and heights come from attributes as plain integers that are later multiplied
     * by screen density. Each value has a plain variant and a WithScreenKeyboard variant, and the
     * layout listener picks a set depending on whether the keyboard seems open.
     */
    private int mSearchResultsPanelVerticalOffset;
    private int mSearchResultsPanelHorizontalOffset;
    private int mSearchResultsPanelVerticalOffsetWithScreenKeyboard;
    private int mSearchResultsPanelHorizontalOffsetWithScreenKeyboard;
    private int mCurrentVisibleArea;
    private int mSearchResultsPanelHeight;
    private int mSearchResultsPanelHeightWithScreenKeyboard;
    private int mSearchButtonIcon;
    private int mSearchButtonIconHeight;
    private int mSearchButtonIconWidth;
    private String mSearchPropertyName;
    private String mSearchHint;
    private boolean mOpenKeyboardAsDefault;
    private boolean mHideSearchButton;
    private boolean mShowSearchButtonInSpinner;
    private boolean mShowNumericKeyboard;
    private int mSpinnerBackground;
    private int mSpinnerElementViewLayout;
    private int mSpinnerPopupBackgroundResource;
    private int mEditTextBackgroundResource;
    private int mEditTextGravity;
    private boolean mStartShowingAllResults;
    private boolean mAlwaysShowResults;
    /**
     * Created and first registered in init; the attach and detach overrides keep it registered
     * only while the view is in a window.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps the listener from being registered twice, whether it was
        // already added by init or the view is attached again after a detach.
        getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops the listener from resizing mEditText once the view has left its
        // window.
        getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        super.onDetachedFromWindow();
    }

    public void setOnShowSearchBoxListener(OnShowSearchBoxListener listener) {
        mOnShowSearchBoxListener = listener;
    }

    public void setOnShowComboBoxListener(OnShowComboBoxListener listener) {
        mOnShowComboBoxListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.mOnItemSelectedListener = listener;
    }

    /**
     * The first adapter fills the spinner and the second feeds suggestions. Item clicks map the
     * chosen text back into the first adapter, so both should describe the same items. A threshold
     * of 1 offers suggestions after a single typed character.
     */
    public void setAdapter(ArrayAdapter arrayAdapter, ArrayAdapter autoCompleteTextViewArrayAdapter) {
        mSpinner.setAdapter(arrayAdapter);
        mEditText.setThreshold(1);
        mEditText.setAdapter(autoCompleteTextViewArrayAdapter);
    }


    /**
     * Changing the spinner selection reaches mOnItemSelectedListener through
     * mSpinnerOnItemSelectedListener and selectedItem.
     */
    public void setSelection(int index) {
        mSpinner.setSelection(index);
    }

    /**
     * Toggles between the spinner and the search box.
     */
    private View.OnClickListener mSearchButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The spinner is GONE only while the search box is showing, so its visibility tells
            // which mode is current.
            if (mSpinner.getVisibility() == View.GONE) {
                showCombo();
            } else {
                showSearchBox();
            }
        }
    };

    private View.OnFocusChangeListener mEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Gaining focus, as showSearchBox requests, forces the soft keyboard open. Losing it
            // hides the keyboard and switches back to the spinner unless mAlwaysShowResults is
            // set.
            if (hasFocus) {

                InputMethodManager inputMethodManager =
                        (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

            } else {

                InputMethodManager imm = (InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (!mAlwaysShowResults) {
                    showCombo();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mEditTextOnItemClickClistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The suggestion text is matched back to a spinner position. Each item's value is read
            // first as a field named mSearchPropertyName and, if that gives null, from a
            // no-argument method of that name, and the first item whose string equals the text
            // wins. For items named "Ana" and "Bo", picking "Bo" selects index 1; with no match
            // the index stays 0, so the first item is selected.
            String currentText = mEditText.getText().toString();
            Adapter adapter = mSpinner.getAdapter();

            int index = 0;
            for (int i = 0; i < adapter.getCount(); i++) {

                Object item = adapter.getItem(i);
                Object property = ClassUtils.getValueOfField(mSearchPropertyName, item);

                if (property == null) {
                    property = ClassUtils.executeMethod(item, mSearchPropertyName,
                            null, null);
                }

                if ((property != null) && (((String) property).equals(currentText))) {
                    index = i;
                    break;
                }
            }

            if (index >= adapter.getCount()) {
                index = 0;
            }

            // Selecting on the spinner fires its item-selected listener, which forwards the
            // position outward, before the view switches back to spinner mode.
            mSpinner.setSelection(index);
            showCombo();
        }
    };

    private TextView.OnEditorActionListener mEditTextOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // On a keyboard submit the drop-down takes its no-keyboard height and offsets, since
            // the keyboard is hidden just below.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // The density is multiplied first and the result truncated to an int. At density 2.75
            // a height of 300 becomes 825 px.
            mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeight));
            mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffset));
            mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffset));

            InputMethodManager imm = (InputMethodManager)
                    v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            // With empty text the view returns to the spinner, unless mStartShowingAllResults
            // keeps the search box open.
            if (mEditText.getText().toString().equals("")) {
                if (!mStartShowingAllResults) {
                    showCombo();
                }
            }

            // Returning true consumes the action, so the editor's default handling for it does not
            // run.
            return true;
        }
    };

    private AdapterView.OnItemSelectedListener mSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            selectedItem(position);
        }

        @Override
        public void onNothingSelected(AdapterView parent) {

        }
    };

    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        // The children already exist here because the constructor inflated search_spinner into
        // this view, and the attribute-backed fields are already set.
        mSearchButton = (ImageView) findViewById(R.id.button_search);
        mSearchButton.setImageResource(mSearchButtonIcon);
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mEditText = (InstantAutoComplete) findViewById(R.id.autoCompleteTextView);
        mEditText.setHint(mSearchHint);
        // This offset is applied as read, without density scaling, until the layout listener or an
        // editor action replaces it.
        mEditText.setDropDownVerticalOffset(mSearchResultsPanelVerticalOffsetWithScreenKeyboard);

        // When the keyboard should open by default, the switch to the search box is posted with a
        // 200 ms delay instead of running during inflation.
        if (mOpenKeyboardAsDefault) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSearchBox();
                }
            }, 200);
        } else {
            showCombo();
        }

        if (mHideSearchButton) {
            mSearchButton.setVisibility(GONE);
        } else {
            mSearchButton.setVisibility(VISIBLE);
        }

        // The deferred showSearchBox call runs after these listeners are set, so its focus request
        // reaches the focus listener.
        mSearchButton.setOnClickListener(mSearchButtonClickListener);
        mEditText.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        mEditText.setOnEditorActionListener(mEditTextOnEditorActionListener);
        mEditText.setOnItemClickListener(mEditTextOnItemClickClistener);
        mSpinner.setOnItemSelectedListener(mSpinnerOnItemSelectedListener);
        mSpinner.setPopupBackgroundResource(mSpinnerPopupBackgroundResource);
        mSpinner.setBackgroundResource(mSpinnerBackground);
        mEditText.setBackgroundResource(mEditTextBackgroundResource);
        mEditText.setGravity(mEditTextGravity);
        // Passes the always-show flag on to the autocomplete view as well.
        mEditText.AlwaysShowResults = mAlwaysShowResults;
    }

    public int getSpinnerElementViewLayout() {

        return mSpinnerElementViewLayout;
    }

    public SearchSpinner(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Each attribute falls back to a default when the layout omits it, and the array is
        // recycled in finally even if init throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SearchSpinner,
                0, 0);

        try {

            mSearchResultsPanelVerticalOffset =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelVerticalOffset,
                            -125);
            mSearchResultsPanelHorizontalOffset =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelHorizontalOffset,
                            275);
            mSearchResultsPanelVerticalOffsetWithScreenKeyboard =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelVerticalOffsetWithScreenKeyboard,
                            -20);
            mSearchResultsPanelHorizontalOffsetWithScreenKeyboard =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelHorizontalOffsetWithScreenKeyboard,
                            275);
            mSearchResultsPanelHeight =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelHeight,
                            300);
            mSearchResultsPanelHeightWithScreenKeyboard =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchResultsPanelHeightWithScreenKeyboard,
                            150);
            mSearchButtonIcon =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchButtonIcon,
                            R.drawable.ic_search);
            mSearchButtonIconHeight =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchButtonIconHeight,
                            25);
            mSearchButtonIconWidth =
                    typedArray.getInteger(R.styleable.SearchSpinner_searchButtonIconWidth,
                            25);
            // Both strings are null when the attribute is absent.
            mSearchPropertyName =
                    typedArray.getString(R.styleable.SearchSpinner_searchPropertyName);
            mSearchHint =
                    typedArray.getString(R.styleable.SearchSpinner_searchHint);
            mOpenKeyboardAsDefault =
                    typedArray.getBoolean(R.styleable.SearchSpinner_openKeyboardAsDefault, false);
            mHideSearchButton =
                    typedArray.getBoolean(R.styleable.SearchSpinner_hideSearchButton, false);
            mShowSearchButtonInSpinner =
                    typedArray.getBoolean(R.styleable.SearchSpinner_showSearchButtonInSpinner, false);
            mShowNumericKeyboard = typedArray.getBoolean(R.styleable.SearchSpinner_showNumericKeyboard, false);
            mSpinnerBackground = typedArray.getResourceId(R.styleable.SearchSpinner_spinnerBackground, R.drawable.bg_new_list);
            mSpinnerElementViewLayout = typedArray.getResourceId(R.styleable.SearchSpinner_spinnerElementViewLayout, R.layout.autocomplete_view);
            mSpinnerPopupBackgroundResource = typedArray.getResourceId(R.styleable.SearchSpinner_spinnerPopupBackgroundResource, R.color.background_color_alternative);
            mEditTextBackgroundResource = typedArray.getResourceId(R.styleable.SearchSpinner_editTextBackgroundResource, R.drawable.transparent_white_lines_divider_bottom);
            mEditTextGravity = typedArray.getInteger(R.styleable.SearchSpinner_editTextGravity, Gravity.LEFT);
            mStartShowingAllResults = typedArray.getBoolean(R.styleable.SearchSpinner_startShowingAllResults, false);
            mAlwaysShowResults = typedArray.getBoolean(R.styleable.SearchSpinner_alwaysShowResults, false);

            // init runs inside the try, after every field is set, because its layout listener
            // reads these fields.
            init(context);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * If the layout is changing this code have to calculate if the keyboard is being opened or closed
     * correctly and refresh the dropdown height of mEditText.
     */
    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches search_spinner's children to this view and
        // returns this view, so the listener below is registered on this view's tree.
        final View view = inflater.inflate(R.layout.search_spinner, this);
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                // The threshold below is this 250 plus 200, so heightDiff must exceed 450 px to
                // count as an open keyboard. For a 2000 px root with a 1200 px visible frame,
                // heightDiff is 800 and the keyboard branch is taken, so mCurrentVisibleArea
                // becomes 950. At density 2.75 the drop-down height then becomes (int)(2.75 * 150)
                // = 412 px.
                int statusBarHeight = 50 + 200;
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                mCurrentVisibleArea = (r.bottom - r.top) - statusBarHeight;
                if (heightDiff > (statusBarHeight + 200)) {
                    mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeightWithScreenKeyboard));
                    mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffsetWithScreenKeyboard));
                    mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffsetWithScreenKeyboard));
                    mEditText.showCombo();
                } else {
                    // Without the keyboard the plain panel values are scaled the same way. At
                    // density 2 the default height 300 gives 600 px and the default vertical
                    // offset -125 gives -250 px.
                    mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeight));
                    mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffset));
                    mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffset));
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Switches to spinner mode and notifies the combo listener. The last check runs after the hide
     * setting, so mShowSearchButtonInSpinner keeps the button visible in spinner mode even when
     * mHideSearchButton is set.
     */
    private void showCombo() {

        mSpinner.setVisibility(VISIBLE);
        mEditText.setVisibility(GONE);

        if (mOnShowComboBoxListener != null) {
            mOnShowComboBoxListener.onShow(this);
        }

        if (mHideSearchButton) {

            mSearchButton.setVisibility(GONE);
        } else {

            mSearchButton.setVisibility(VISIBLE);
        }

        if (mShowSearchButtonInSpinner) {

            mSearchButton.setVisibility(VISIBLE);
        }
    }

    private void showSearchBox() {

        // The input type is chosen before the box is shown and focused, so the keyboard opened by
        // the focus listener matches it.
        if (mShowNumericKeyboard) {
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        mSpinner.setVisibility(GONE);
        mEditText.setVisibility(VISIBLE);
        // Clearing the text makes each search start empty. requestFocus then triggers the focus
        // listener, which opens the keyboard when focus moves to the box.
        mEditText.setText("");
        mEditText.requestFocus();

        if (mOnShowSearchBoxListener != null) {
            mOnShowSearchBoxListener.onShow(this);
        }

        if (mHideSearchButton) {
            mSearchButton.setVisibility(GONE);
        } else {
            mSearchButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Forwards a spinner selection to the outside listener, passing this view rather than the
     * inner spinner.
     */
    private void selectedItem(int position) {

        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.OnItemSelected(this, position);
        }
    }

    /**
     * Each show listener is called after the visibility switch, with this view as its argument.
     */
    public interface OnShowSearchBoxListener {
        void onShow(View self);
    }

    public interface OnShowComboBoxListener {
        void onShow(View self);
    }

    /**
     * index is the spinner position of the selected item.
     */
    public interface OnItemSelectedListener {

        void OnItemSelected(View self, int index);
    }
}
