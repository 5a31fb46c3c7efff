/*
 * Search box widget that inflates its own layout around an auto-complete text field and a clear
 * button, and reports user actions to one SearchTextListener. The constructor reads styled
 * attributes into fields, and onFinishInflate later applies them to the text field while wiring
 * its click, focus, text and item listeners. Taps on the box, focus gain and clearing all go
 * through click(), which focuses an empty box, opens the suggestion drop-down, may raise the
 * keyboard and notifies the listener. Picking a suggestion maps the chosen text back to an index
 * in a separate full-data adapter, so setAdapter must be called before suggestions can appear.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvero.utilslib.ClassUtils;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;

public class SearchText extends LinearLayout {

    private SearchTextListener mSearchTextListener;
    /**
     * Looked up from R.id.autoCompleteTextView in onFinishInflate; every method that touches it
     * assumes inflation has finished.
     */
    private InstantAutoComplete mEditSearchBox;
    /**
     * Comes from the styled attribute (default 20) and is multiplied by the screen density before
     * it is applied.
     */
    private int mSearchResultsPanelVerticalOffset;
    /**
     * Read from attributes and only handed out through getSpinnerElementViewLayout; nothing in
     * this class inflates it.
     */
    private int mSpinnerElementViewLayout;
    /**
     * Name of a field, or failing that a no-argument method, read reflectively from each full-data
     * item and compared with the box text.
     */
    private String mSearchPropertyName;

    /**
     * When true, focus changes also refresh the clear button's visibility.
     */
    private boolean mAutoChangeEditIcon = false;
    private int mIconResourceOnEmpty;
    private int mIconResourceOnFocus;
    private int mIconResourceOnLostFocus;

    /**
     * List searched for the index reported on item selection; it can differ from the adapter shown
     * in the drop-down.
     */
    private ArrayAdapter mFullDataAdapter;

    private float mSearchTextSize;
    private String mHint;

    /**
     * When false, click() opens the drop-down without raising the soft keyboard.
     */
    private boolean keyboardActivated = true;

    /**
     * Only its nullness matters: a non-null value turns on back-key handling in
     * dispatchKeyEventPreIme.
     */
    private Activity mSearchActivity;


    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v){
            click();
        }
    };


    /**
     * The chosen suggestion is found in mFullDataAdapter by its text, not by the click position,
     * because the position indexes the filtered drop-down list. With full data [alpha, beta,
     * gamma] and box text "beta", the loop stops at 1 and the listener gets 1; if nothing matches,
     * the loop runs to getCount() and 0 is reported instead.
     */
    private AdapterView.OnItemClickListener mEditTextOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String query =  mEditSearchBox.getText().toString();

                int index=0;  // We seek for the item position in the datasource from the search text
                for(; index < mFullDataAdapter.getCount();index++){
                    Object objectInAdapter= mFullDataAdapter.getItem(index);
                    // The field lookup comes first and the method call second; the result must be
                    // a String, because it is cast before the comparison.
                    Object valueForGetMethod = ClassUtils.getValueOfField(mSearchPropertyName, objectInAdapter);
                    if(valueForGetMethod == null){
                        valueForGetMethod = ClassUtils.executeMethod(objectInAdapter, mSearchPropertyName, null, null);
                    }
                    if(valueForGetMethod != null && ((String) valueForGetMethod).equals(query)){
                        // found case , break in order to keep index
                        break;
                    }

                }
                if(index < mFullDataAdapter.getCount()) {
                    selectedItem(index);
                }
            else
                selectedItem(0);
            // If the box held focus, clearing it also fires the focus listener, which reports
            // onLostFocus after OnItemSelected.
            hideKeyboard();
            clearChildFocus();
        }
    };

    public SearchText(Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }


    public SearchText(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs);




        // Read the styled attributes, with defaults
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchText, defStyle, 0);

        // The TypedArray is recycled in finally even if reading or inflating throws; init inflates
        // the children here, so they exist when onFinishInflate runs.
        try{
            mSpinnerElementViewLayout = a.getResourceId(R.styleable.SearchText_searchTextSpinnerElementViewLayout, R.layout.autocomplete_view_transparent);
            mSearchPropertyName = a.getString(R.styleable.SearchText_searchTextSearchPropertyName);
            mSearchResultsPanelVerticalOffset = a.getInteger(R.styleable.SearchText_searchTextSearchResultsPanelVerticalOffset, 20);

            // text-size
            float defaultSize = context.getResources().getDimension(R.dimen.searchtext_text_size);
            mSearchTextSize = a.getDimension(R.styleable.SearchText_searchTextSize, defaultSize);

            mIconResourceOnEmpty = a.getInteger(R.styleable.SearchText_searchTextIconResourceOnEmpty, R.drawable.search_16px);
            mIconResourceOnFocus = a.getInteger(R.styleable.SearchText_searchTextIconResourceOnFocus, R.drawable.search_16px);
            mIconResourceOnLostFocus = a.getInteger(R.styleable.SearchText_searchTextIconResourceOnLostFocus, R.drawable.search_16px);
            mAutoChangeEditIcon = a.getBoolean(R.styleable.SearchText_searchTextAutoChangeEditIcon, false);

            mHint = a.getString(R.styleable.SearchText_searchTextSearchHint);

            init(context);
        } finally {
            a.recycle();
        }


    }

    public void enabled(boolean b) {mEditSearchBox.setEnabled(b);}

    public void setSearchTextListener(SearchTextListener listener){
        this.mSearchTextListener = listener;
    }

    /**
     * Threshold 1 starts filtering and the drop-down after a single typed character. adapter feeds
     * the drop-down, while fullDataAdapter is only used to turn a chosen text into an index.
     */
    public void setAdapter(ArrayAdapter fullDataAdapter, ArrayAdapter adapter) {
        mEditSearchBox.setThreshold(1);
        mEditSearchBox.setAdapter(adapter);
        mFullDataAdapter = fullDataAdapter;
    }

    /**
     * Set the text.
     * @param searchString the text string
     */
    public void setText(String searchString)
    {
        mEditSearchBox.setText(searchString);
        clearChildFocus();
        manageClearTextVisibility();
    }

    public void setText(int ressourceId)
    {
        mEditSearchBox.setText(ressourceId);
        clearChildFocus();
    }

    /**
     * The whole hint gets a regular-weight typeface span, so the hint's font is set independently
     * of the typed text.
     */
    public void setHint(String hint)
    {
        CustomTypefaceSpan typefaceRegular = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString hintRegularStyle = new SpannableString(hint);
        hintRegularStyle.setSpan(typefaceRegular, 0, hintRegularStyle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mEditSearchBox.setHintTextColor(getResources().getColor(R.color.complementary2));
        mEditSearchBox.setHint(hintRegularStyle);
    }

    /**
     * Focus is requested only while the box is empty, so calling this on a box that already holds
     * text leaves focus where it is.
     */
    public void requestChildFocus()
    {
        if(TextUtils.isEmpty(mEditSearchBox.getText())) {

            mEditSearchBox.requestFocus();
        }
    }

    /**
     * Runs when the back key is released: drops focus, hides the keyboard, then reports
     * onBackClick.
     */
    public void lostFocus()
    {
        clearChildFocus();
        hideKeyboard();
        notifyBackClick();
    }

    public void getFocus()
    {
        // Simulates a tap 200 ms later by dispatching a down and an up event at this view's local
        // point (0,0), which reaches whichever child lies there. The no-argument Handler binds to
        // the calling thread's Looper, so the call must come from a thread that has one, such as
        // the main thread.
        new Handler().postDelayed(() -> {
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }, 200);
    }

    public void clearChildFocus()
    {
        mEditSearchBox.clearFocus();
    }


    public int getSpinnerElementViewLayout() {
        return mSpinnerElementViewLayout;
    }



    /**
     * Set the icon of the clear button of the search box
     * @param resourceId drawable resource
     */
    public void setEditIcon(int resourceId) {
        ((ImageView) findViewById(R.id.clear_search)).setImageResource(resourceId);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        final float density = getResources().getDisplayMetrics().density;
        mEditSearchBox = (InstantAutoComplete)findViewById(R.id.autoCompleteTextView);
        mEditSearchBox.setOnItemClickListener(mEditTextOnItemClickListener);
        mEditSearchBox.setOnClickListener(onClickListener);
        // The cast applies to the product, so fractional densities are kept. At density 2.625
        // an offset of 20 becomes 52 px.
        mEditSearchBox.setDropDownVerticalOffset((int) (density * mSearchResultsPanelVerticalOffset));

        // The size is given in pixels because mSearchTextSize came from getDimension, which
        // already converted it; SP units would scale it a second time.
        mEditSearchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSearchTextSize);

        // Add text changed listener
        mEditSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Every text change, including setText calls, shows or hides the clear button.
               manageClearTextVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do here
            }
        });

        // The hint from the attributes can only be applied here, once the box exists.
        if(mHint != null)
            this.setHint(mHint);


        findViewById(R.id.clear_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        // Gaining focus runs click() and losing it reports onLostFocus; manageInFocus then runs in
        // both cases.
        mEditSearchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) click();
                else notifyLostFocus();
                manageInFocus(hasFocus);
            }
        });
    }

    /**
     * The clear button is GONE for empty text and VISIBLE otherwise; GONE also frees its space in
     * the layout.
     */
    private void manageClearTextVisibility() {
        View clearView = findViewById(R.id.clear_search);

        clearView.setVisibility(TextUtils.isEmpty(mEditSearchBox.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing unless mAutoChangeEditIcon is set; hasFocus itself is not consulted.
     */
    private void manageInFocus(boolean hasFocus) {
        if(!mAutoChangeEditIcon)
            return;

        else
            manageClearTextVisibility();

    }


    private void selectedItem(int index){
        if(mSearchTextListener != null) {
            mSearchTextListener.OnItemSelected(this, index);
        }
    }

    private void notifyClick(){
        if(mSearchTextListener != null) {
            mSearchTextListener.onClick(this);
        }
    }

    private void notifyClearClick(){
        if(mSearchTextListener != null) {
            mSearchTextListener.onClearClick(this);
        }
    }

    private void notifyBackClick(){
        if(mSearchTextListener != null) {
            mSearchTextListener.onBackClick(this);
        }
    }

    private void notifyLostFocus(){
        if(mSearchTextListener != null) {
            mSearchTextListener.onLostFocus(this);
        }
    }

    /**
     * The steps run in this order: focus (only if empty), drop-down, keyboard, then onClick. When
     * the box was not focused, requestChildFocus fires the focus listener, which runs click() once
     * more inside this call, so the listener can receive onClick twice. A BadTokenException,
     * thrown when the drop-down cannot attach to a window, skips the remaining steps.
     */
    public void click(){
        try {
            requestChildFocus();
            mEditSearchBox.showDropDown();
            if (keyboardActivated)
                showKeyboard();
            notifyClick();
        }catch(WindowManager.BadTokenException ignored){}
    }

    /**
     * The listener learns the index before the box text changes; setText then drops focus and
     * refreshes the clear button.
     */
    public void setSelection(int index, String textValue) {
        selectedItem(index);
        setText(textValue);
    }

    /**
     * Emptying the text first makes click() refocus the box, because requestChildFocus only acts
     * on empty text; onClearClick comes last.
     */
    public void clear()
    {
        mEditSearchBox.setText("");
        click();
        notifyClearClick();
    }

    /**
     * Removing the key listener stops typing into the box; the text watcher and the item-click
     * listener stay attached.
     */
    public void setListenersToNull()
    {
        mEditSearchBox.setKeyListener(null);
        mEditSearchBox.setOnClickListener(null);
        findViewById(R.id.clear_search).setOnClickListener(null);
        mEditSearchBox.setOnFocusChangeListener(null);
    }

    /**
     * Inflates R.layout.search_text with this view as parent, attaching its children directly.
     */
    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_text, this);
    }


    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput needs no view or window token, unlike hideKeyboard.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

    }

    // Listener used to back button
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Runs before the input method sees the key, and only while a search activity is set. A
        // first, non-repeat back press starts tracking and is consumed; the matching release, if
        // not canceled, runs lostFocus and is consumed too. Any other key, or a missing dispatcher
        // state, goes to the default handling.
        if( mSearchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled() && state.isTracking(event)) {
                    lostFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setSearchActivity(Activity searchActivity)
    {
        mSearchActivity = searchActivity;
    }

    public void setKeyboardActivated(boolean keyboardActivated) {
        this.keyboardActivated = keyboardActivated;
    }

    public void setDropdownWidthWrap()
    {
        // WRAP_CONTENT sizes the drop-down to its rows instead of the anchor view's width.
        mEditSearchBox.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    }



}
