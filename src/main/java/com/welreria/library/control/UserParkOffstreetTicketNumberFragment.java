/*
 * Collects a number typed by the user or read from a QR scan and sends it to
 * queryCarExitforPayment, together with the off-street zone id and plate taken from the parking
 * params passed in as arguments. Typing turns on the confirm button, and confirm strips separators
 * and calls the static doRequest. A scan result arrives in onActivityResult and goes to
 * doRequestQR. Both request paths show a progress dialog and handle the reply the same way: result
 * 1 opens the summary fragment, -39 and -60 show a message and return home, and any other code
 * shows a mapped error. The window's soft input mode is switched to adjust-resize while the view
 * exists and restored when it is destroyed.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryCarExitforPaymentResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class UserParkOffstreetTicketNumberFragment extends BaseFragment {

    private static final String TAG = UserParkOffstreetTicketNumberFragment.class.getSimpleName();
    private AQuery aq;
    private EditText editNumber;
    /**
     * Zone id and plate are captured once in onCreateView and set to empty strings when there is
     * no params container, in which case checkUserInput sends nothing.
     */
    private String mOffstreetZoneId;
    private String mPlate;
    private ParkingParamsContainer mParkingParamsContainer;
    /**
     * Holds the window's soft input mode from before onCreateView overwrote it, so onDestroyView
     * can write it back; it stays 0 if there was no activity at creation.
     */
    private int defaultSoftInputMode;
    /**
     * Stripped from typed input before sending, so "12-34-56" is sent as "123456".
     */
    private static final String FINE_NUMBER_SEPARATOR = "-";
    /**
     * Matched in onActivityResult to pick out the result coming back from QRScanActivity.
     */
    private static final int QR_SCAN_REQUEST_CODE = 3;

    /**
     * Stores the container as JSON under "params_container", and onCreateView rebuilds it with
     * Gson; a null container becomes the JSON "null" and is read back as null.
     */
    public static UserParkOffstreetTicketNumberFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        UserParkOffstreetTicketNumberFragment userParkOffstreetTicketNumberFragment = new UserParkOffstreetTicketNumberFragment();
        Bundle args = new Bundle();
        args.putString("params_container", new Gson().toJson(parkingParamsContainer));
        userParkOffstreetTicketNumberFragment.setArguments(args);
        return userParkOffstreetTicketNumberFragment;
    }

    /**
     * Static so it needs only an Activity. The typed number is the second argument to
     * queryCarExitforPayment and the zone id is the first, and both callbacks skip all UI work
     * once the activity is finishing.
     */
    public static void doRequest(String string, String zoneOffstreetId, String plateNumber, Activity activity) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        new IntegraApiClient(activity).queryCarExitforPayment(zoneOffstreetId, string, Enums.OffstreetCarOperationType.MEYPAR, plateNumber, new IntegraBaseApiClient.ApiCallback<QueryCarExitforPaymentResponse>() {
            @Override
            public void callback(QueryCarExitforPaymentResponse response) {
                if (!activity.isFinishing()) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    // Result 1 builds the summary screen from the response. For -39 and -60 a
                    // message is shown and the user is sent home, with -60 formatting maxMinExit
                    // into its string. Every other code is turned into a message id by
                    // UiUtils.getErrorMessageId, and the user stays on this screen so they can
                    // retry.
                    switch (response.result) {
                        case 1: {
                            goToSummaryOffstreet(response, activity);
                            break;
                        }
                        case -39: {
                            reportMessage(activity.getResources().getString(R.string.menu_ofpark_ticket_already_paid), activity);
                            goToMainMenu(activity);
                            break;
                        }
                        case -60: {
                            reportMessage(String.format(activity.getResources().getString(R.string.menu_ofpark_ticket_free_exit), String.valueOf(response.maxMinExit)), activity);
                            goToMainMenu(activity);
                            break;
                        }
                        default: {
                            reportError(UiUtils.getErrorMessageId(response.result), activity);
                            break;
                        }
                    }
                }
            }

            @Override
            public void error() {
                // A transport or server failure shows a generic error toast and closes the
                // progress dialog, leaving the input as it was.
                if (!activity.isFinishing()) {
                    reportError(R.string.error_server, activity);
                    if (pd != null) {
                        pd.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Shared by the back, menu, confirm and ticket_layout views; it hides the keyboard on every
     * click. The casts require the host activity to implement FragmentsSwitcher.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                checkUserInput();
            } else if (id == R.id.ticket_layout) {
                // Opens the scanner with action "scan_parking_code", and its result comes back
                // through onActivityResult under QR_SCAN_REQUEST_CODE.
                Intent qrCodeReaderIntent = new Intent(getActivity(), QRScanActivity.class);
                qrCodeReaderIntent.setAction("scan_parking_code");
                startActivityForResult(qrCodeReaderIntent, QR_SCAN_REQUEST_CODE);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The current mode is read before it is overwritten, so onDestroyView can restore it.
        if (getActivity() != null) {
            final Window window = getActivity().getWindow();
            defaultSoftInputMode = window.getAttributes().softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        View view = inflater.inflate(R.layout.fr_input_fragment, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        Bundle args = getArguments();
        if (args != null) {
            String oParamsContainer = args.getString("params_container");
            mParkingParamsContainer = new Gson().fromJson(oParamsContainer, ParkingParamsContainer.class);
        }
        // With a container present, the zone id is the string form of its ZoneOffstreet id and the
        // plate is copied as is.
        if (mParkingParamsContainer != null) {
            QueryLoginCityResponse.ZoneOffstreet mZoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
            mOffstreetZoneId = String.valueOf(mZoneOffstreet.getId());
            mPlate = mParkingParamsContainer.getPlateNumber();
        } else {
            mOffstreetZoneId = "";
            mPlate = "";
        }
        aq.id(R.id.if_title).text(R.string.uld_menu_offstreet);
        aq.id(R.id.if_subtitle).text(R.string.menu_ofpark_exitkey);
        aq.id(R.id.button_text).text(R.string.confirm_operation);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.ticket_layout).clicked(onClickListener);
        // Confirm starts disabled, and checkInput turns it on once the field holds any text.
        aq.id(R.id.btn_confirm).enabled(false);
        editNumber = (EditText) aq.id(R.id.if_et_input).getEditText();

        // Applies the POPPINS_REGULAR span over the whole hint text, so the hint shows in that
        // font whatever font the field itself uses.
        CustomTypefaceSpan codeTypeFaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString typefaceSpan = new SpannableString(getResources().getString(R.string.recharge_code_hint));
        typefaceSpan.setSpan(codeTypeFaceSpan, 0, typefaceSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editNumber.setHint(typefaceSpan);

        // Tapping anywhere on the root view hides the keyboard and clears focus, and returning
        // true consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OffStreetTicketByNumberScreen.getName());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the keyboard on IME Done, or on an Enter or DPAD-center key down, and consumes the
        // action. Both cases need a non-null event, so an action that arrives with a null event
        // returns false and gets default handling.
        editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE
                        || (event.getAction() == KeyEvent.ACTION_DOWN
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Click and focus both scroll the container to the bottom, so the field stays in view
        // after adjust-resize shrinks the window for the keyboard.
        editNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editNumber.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });
        editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });
        // Every text change re-runs checkInput, keeping the confirm button in step with whether
        // the field is empty.
        editNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Toggles the soft keyboard and then focuses the input field.
        showKeyboard();
        editNumber.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Puts back the soft input mode saved in onCreateView, so other screens of the activity
        // are not left in adjust-resize.
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }


    /**
     * Only QR_SCAN_REQUEST_CODE is handled, and resultCode is not checked, so the outcome depends
     * only on the extras. If extra_show_message is true nothing happens. If
     * extra_goto_pay_code_fragment is true, goToKeyCodeOffstreet runs. Otherwise a non-empty
     * extra_scanned_data is sent, provided the container has a zone and a non-empty plate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (QR_SCAN_REQUEST_CODE): {
                if (data != null) {
                    boolean showMessage = data.getBooleanExtra("extra_show_message", false);
                    if (!showMessage) {
                        boolean gotoKeyCode = data.getBooleanExtra("extra_goto_pay_code_fragment", false);
                        if (gotoKeyCode) {
                            goToKeyCodeOffstreet();
                        } else {
                            String ticketId = data.getStringExtra("extra_scanned_data");
                            if (!TextUtils.isEmpty(ticketId)) {
                                if (mParkingParamsContainer != null) {
                                    // Zone and plate are read again from the container here, not
                                    // from the mOffstreetZoneId and mPlate fields.
                                    QueryLoginCityResponse.ZoneOffstreet mZoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
                                    String plateNumber = mParkingParamsContainer.getPlateNumber();
                                    if (mZoneOffstreet != null && !TextUtils.isEmpty(plateNumber)) {
                                        doRequestQR(ticketId, String.valueOf(mZoneOffstreet.getId()), plateNumber);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Copies the response fields into the summary fragment's factory, in the order it expects, and
     * switches to that fragment.
     */
    private static void goToSummaryOffstreet(QueryCarExitforPaymentResponse response, Activity activity) {
        UserParkOffstreetSumaryFragment userParkOffstreetSumaryFragment = UserParkOffstreetSumaryFragment.getFragment(
                response.initialDate, response.endDate, response.maximumDateForLeavingParking, response.currency, response.offStreetZoneId, response.layout,
                response.operation, response.ticketId, response.operationTypeId, response.plate, response.amount, response.amountUserCurrency, response.fee, response.subtotal,
                response.total, response.vat, response.time, response.tariffId);
        ((FragmentsSwitcher) activity).switchFragment(userParkOffstreetSumaryFragment);
    }

    private static void reportError(int messageId, Activity activity) {
        Toast.showToast(activity, messageId);
    }

    private static void goToMainMenu(Activity activity) {
        ((FragmentsSwitcher) activity).gotoHome();
    }

    private static void reportMessage(String message, Activity activity) {
        Toast.showToast(activity, message);
    }

    /**
     * The button is enabled exactly when the input is non-empty; for example "" disables it and
     * "1" enables it.
     */
    private void checkInput() {
        TextView textView = aq.id(R.id.if_et_input).getTextView();
        aq.id(R.id.btn_confirm).enabled(!TextUtils.isEmpty(textView.getText()));
    }

    /**
     * When the plate is non-empty and the zone is non-null, this replaces the screen with a fresh
     * instance of this same fragment built from the same container. A null or empty plate shows
     * the upsps_title toast instead, and a null container does nothing.
     */
    private void goToKeyCodeOffstreet() {
        if (mParkingParamsContainer != null) {
            QueryLoginCityResponse.ZoneOffstreet mZoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
            String plateNumber = mParkingParamsContainer.getPlateNumber();
            if (plateNumber != null && !plateNumber.equals("")) {
                if (mZoneOffstreet != null && !TextUtils.isEmpty(plateNumber)) {
                    UserParkOffstreetTicketNumberFragment fragment = UserParkOffstreetTicketNumberFragment.getFragment(mParkingParamsContainer);
                    ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
                }
            } else {
                Toast.showToast(getActivity(), R.string.upsps_title);
            }
        }
    }

    /**
     * Empty input shows the empty-number error. Otherwise the keyboard is hidden, and the request
     * goes out only when both plate and zone id are non-empty; if either is missing, no message is
     * shown.
     */
    private void checkUserInput() {
        String string = editNumber.getText().toString();
        if (TextUtils.isEmpty(string)) {
            reportError(R.string.tkeys_error_empty_fine_number);
        } else {
            hideKeyboard();
            if (!TextUtils.isEmpty(mPlate) && !TextUtils.isEmpty(mOffstreetZoneId)) {
                string = string.replace(FINE_NUMBER_SEPARATOR, "");
                doRequest(string, mOffstreetZoneId, mPlate, getActivity());
            }
        }
    }

    /**
     * Works like doRequest but takes the activity from the fragment. The activity is captured
     * once, so the callbacks keep using it even if the fragment is detached meanwhile.
     */
    private void doRequestQR(String string, String zoneOffstreetId, String plateNumber) {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        new IntegraApiClient(activity).queryCarExitforPayment(zoneOffstreetId, string, Enums.OffstreetCarOperationType.MEYPAR, plateNumber,
                new IntegraBaseApiClient.ApiCallback<QueryCarExitforPaymentResponse>() {
                    @Override
                    public void callback(QueryCarExitforPaymentResponse response) {
                        if (!activity.isFinishing()) {
                            if (pd != null) {
                                pd.dismiss();
                            }
                            switch (response.result) {
                                case 1: {
                                    goToSummaryOffstreet(response, activity);
                                    break;
                                }
                                case -39: {
                                    reportMessage(activity.getResources().getString(R.string.menu_ofpark_ticket_already_paid), activity);
                                    goToMainMenu(activity);
                                    break;
                                }
                                case -60: {
                                    reportMessage(String.format(activity.getResources().getString(R.string.menu_ofpark_ticket_free_exit), String.valueOf(response.maxMinExit)), activity);
                                    goToMainMenu(activity);
                                    break;
                                }
                                default: {
                                    reportError(UiUtils.getErrorMessageId(response.result), activity);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void error() {
                        if (!activity.isFinishing()) {
                            reportError(R.string.error_server, activity);
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Convenience overload that shows the toast on this fragment's activity.
     */
    private void reportError(int messageId) {
        reportError(messageId, getActivity());
    }

    /**
     * toggleSoftInput flips the keyboard's visibility, so it hides a keyboard that is already
     * showing instead of forcing it open.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    }

    /**
     * Uses the input field's window token, which works whichever view currently has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(aq.id(R.id.if_et_input).getView().getWindowToken(), 0);
    }

    /**
     * Called from the click and focus listeners on the input field.
     */
    private void manageScrollPosition() {
        ScrollView scrollView = (ScrollView) aq.id(R.id.scrollView_code_number).getView();
        UiUtils.moveScrollViewToBottom(scrollView);
    }
}
