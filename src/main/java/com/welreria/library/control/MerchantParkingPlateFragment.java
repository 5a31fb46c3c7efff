/*
 * Collects a vehicle plate from a merchant. It then either opens the merchant parking map for that
 * plate or, when an existing plate is being edited, goes back to the previous screen. onCreateView
 * switches the window to resize for the keyboard and reads the plate from the arguments.
 * onActivityCreated shows that plate, styles the hint and wires the field's listeners, which keep
 * the continue button enabled only while the trimmed text is non-empty and call
 * manageScrollPosition when the field gains focus or is tapped while focused. The keyboard is
 * shown on entry and hidden on pause, on a background touch, on the done action and before moving
 * on.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class MerchantParkingPlateFragment extends BaseFragment {

    private final String TAG = MerchantParkingPlateFragment.class.getSimpleName();
    private AQuery aq;
    private String mPlate;
    /**
     * True only when the fragment was made by getFragment, so that arguments are present; the
     * no-argument constructor used for a new plate leaves it false.
     */
    private boolean isEditing;

    private static String PARAM_PLATE= "plate";

    /**
     * Soft-input mode the window had before onCreateView replaced it with adjust-resize.
     */
    int defaultSoftInputMode;

    public MerchantParkingPlateFragment() {
    }

    /**
     * Passing any plate, even null, marks the screen as editing, because onCreateView decides this
     * on whether arguments exist rather than on their content.
     */
    public static MerchantParkingPlateFragment getFragment(String plate) {
        MerchantParkingPlateFragment fragment = new MerchantParkingPlateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_PLATE, plate);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Window window = getActivity().getWindow();
        defaultSoftInputMode = window.getAttributes().softInputMode;
        // Adjust-resize shrinks the window above the keyboard, so the scroll view can still reach
        // the plate field and the continue button.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.fr_parking_plate, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_continue).clicked(onClickListener);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mPlate = arguments.getString(PARAM_PLATE);
            isEditing = true;
        } else {
            // A new entry starts with an empty string rather than null, so showCurrentPlate always
            // writes real text.
            mPlate = "";
            isEditing = false;
        }

        // Touching the background hides the keyboard and drops focus; returning true consumes the
        // touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
                return true;
            }
        });


        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MerchantParkingPlateMenu.getName());
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored plate is written into the field before the text watcher below is attached, so
        // this write does not trigger checkInput; the explicit call after the listeners covers it.
        showCurrentPlate();


        final EditText etPlate = aq.id(R.id.editText_plate).getEditText();

        final CustomTypefaceSpan tfs = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        final SpannableString s =
                new SpannableString(getResources().getString(R.string.plate));
        // The span covers the whole hint, from 0 to its length, so every character of the hint
        // uses the regular Poppins span.
        s.setSpan(tfs, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        etPlate.setHint(s);


        etPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard is hidden only when a key event comes with the action: either the
                // done action, or a key-down of Enter or D-pad centre. Returning true tells the
                // editor the action was handled.
                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction()
                        == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    hideKeyboard();
                    return true;
                }

                return false;
            }
        });

        etPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a field that already has focus fires no focus change, so this handles
                // the second and later taps; onFocusChange covers the first.
                if (etPlate.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });

        etPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    manageScrollPosition();
                }
            }
        });


        etPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the continue button tracks the text. For example, typing
                // "  " leaves it disabled because the trimmed text is empty.
                checkInput();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        checkInput();
        // toggleSoftInput flips the keyboard's visibility, which shows it when it is hidden; the
        // focus request then puts the caret in the plate field.
        showKeyboard();
        etPlate.requestFocus();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hiding on pause keeps the keyboard from staying open over whatever screen replaces this
        // one.
        hideKeyboard();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                goToBack();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)
                        getActivity()).openSlideMenu();

            } else if (id == R.id.btn_continue) {
                goToParkingMap();
            }

        }
    };

    private void goToParkingMap() {
        // The plate is trimmed here, as in checkInput.
        String plate = aq.id(R.id.editText_plate).getText().toString().trim();
        // Uses the same trimmed-empty test as checkInput, so blank or all-space text never leaves
        // this screen.
        if (!TextUtils.isEmpty(plate)) {
            hideKeyboard();
            ParkingParamsContainer container = new ParkingParamsContainer();
            container.setPlateNumber(plate);
            container.setMerchantMode(true);
            // When editing, the screen simply goes back. For a new plate, the container holding
            // the plate and merchant mode is handed to the map screen, which is pushed under the
            // marker "parkingContainer".
            if (isEditing) {
                ((FragmentsSwitcher) getActivity()).back();
            } else {
                UserParkMapMerchantFragment userParkMapMerchantFragment = new UserParkMapMerchantFragment(container);
                ((FragmentsSwitcher) getActivity()).switchFragmentWithMarker(userParkMapMerchantFragment, "parkingContainer");
            }
        }
    }

    private void checkInput() {
        TextView etPlate = aq.id(R.id.editText_plate).getTextView();
        aq.id(R.id.btn_continue).enabled(!TextUtils.isEmpty(etPlate.getText().toString().trim()));
    }

    private void showCurrentPlate() {
        aq.id(R.id.editText_plate).text(mPlate);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aq.id(R.id.editText_plate).getView().getWindowToken(), 0);
    }

    private void manageScrollPosition() {
        final ScrollView scrollView = (ScrollView) aq.id(R.id.scrollViewPayPark).getView();
        UiUtils.moveScrollViewToBottom(scrollView);
    }

    private void showKeyboard() {
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(0, 0);
    }

}
