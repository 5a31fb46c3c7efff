/*
 * Lets the user type a fine number, or take one from QRScanActivity, and looks it up on the server
 * before paying. Typing enables the confirm button. Confirming trims the number and calls
 * queryFinePaymentQuantity with the session's city; every overload ends in the six-argument
 * version, which shows a progress dialog and calls the API. The reply goes to gotoTicketResult,
 * which opens the summary, starts the card step, or shows an error. The static lookup methods take
 * the activity and an AQuery from the caller, so other screens can start the same lookup. The
 * window is set to resize for the keyboard while the view exists, and its old mode is restored
 * when the view is destroyed.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.BackPressListener;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for pay parking fine by navigating to {@link TicketSummaryFragment}
 */
public class TicketNumberFragment extends BaseFragment implements
        BackPressListener {
    /**
     * Wraps the inflated view. It is created in onCreateView, so every listener and check that
     * uses it runs only after that.
     */
    private AQuery aq;

    /**
     * Holds the soft input mode the window had before onCreateView changed it; onDestroyView puts
     * it back.
     */
    int defaultSoftInputMode;

    private EditText editNumber;

    /**
     * Shared by the four clickable views. hideKeyboard runs first on every click, whichever view
     * it came from.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideKeyboard();
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            } else if (id == R.id.btn_confirm) {
                checkUserInput();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.qr_layout) {
                // Request code 1 is the only code onActivityResult acts on. The current screen is
                // popped there, once the scanner has answered it.
                Intent qrItnent = new Intent(getActivity(), QRScanActivity.class);
                qrItnent.setAction("scan_ticket");
                startActivityForResult(qrItnent, 1);
            }
        }
    };

    /**
     * Looks up by fine number only, with no plate and no partner.
     */
    public static void queryFinePaymentQuantity(String fineNumber, final int cityId, final Activity activity, final AQuery parentaq) {
        queryFinePaymentQuantity(fineNumber, cityId, null, null, activity, parentaq);
    }
    
    /**
     * Looks up by licence plate only. The fine number is null, so the number carried on later
     * comes from the server reply alone.
     */
    public static void queryFinePaymentQuantity(final int cityId, final String licensePlate, final Activity activity, final AQuery parentaq) {
        queryFinePaymentQuantity(null, cityId, licensePlate, null, activity, parentaq);
    }

    /**
     * Same as the first overload but with a partner id, which is boxed and carried through to the
     * summary or the card step.
     */
    public static void queryFinePaymentQuantity(String fineNumber, final int cityId, int idPartner, final Activity activity, final AQuery parentaq) {
        queryFinePaymentQuantity(fineNumber, cityId, null, idPartner, activity, parentaq);
    }

    /**
     * The dialog is dismissed through parentaq in both outcomes. On failure only a server-error
     * toast is shown and nothing is navigated.
     */
    public static void queryFinePaymentQuantity(final String fineNumber, final int cityId, final String licensePlate, final Integer finePartnerId, final Activity activity, final AQuery parentaq) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        new IntegraApiClient(activity).queryFinePaymentQuantity(fineNumber, licensePlate, cityId, new IntegraBaseApiClient.ApiCallback<QueryFinePaymentQuantityResponse>() {

            @Override
            public void callback(QueryFinePaymentQuantityResponse value) {
                parentaq.dismiss(pd);
                gotoTicketResult(value, cityId, fineNumber, licensePlate, finePartnerId, activity, parentaq);
            }

            @Override
            public void error() {
                parentaq.dismiss(pd);
                Toast.showToast(activity, R.string.error_server);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, a cancelled scan included, is only logged.
        if (resultCode != Activity.RESULT_OK) {
            Log.w("TicketNumberFragment", "Activity with code " + requestCode + " returned " + resultCode);
            return;
        }
        if (requestCode == 1) {
            ((FragmentsSwitcher) getActivity()).back();
            // Both flags default to false, so a reply without them goes on. If either flag is set,
            // nothing more happens here after the pop.
            if (!data.getBooleanExtra("extra_show_message", false) &&
                   !data.getBooleanExtra("extra_goto_menu", false)) {
                // The alternative flag opens a fresh number-entry screen. Otherwise the scanned
                // text is looked up as a fine number in the user's city.
                if (data.getBooleanExtra("extra_goto_alternative_fragment", false)) {
                    gotoTicketNumber();
                } else {
                    queryFinePaymentQuantity(data.getStringExtra("extra_scanned_data"),
                            UserModel.single().getUserInfo().getIntCityId(),
                            getActivity(), aq);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resize the window for the keyboard while this screen is shown
        final Window window = getActivity().getWindow();
        // This must be read before the mode is changed below, or onDestroyView would restore the
        // resize mode.
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.fr_ticket_keynumber, null);
        // Set font in all the TextViews of the view
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.if_title).text(R.string.pay_ticket);
        aq.id(R.id.text_title).text(String.format(
                getString(R.string.type_ticket_number),
                AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));
        aq.id(R.id.button_text).text(
                R.string.confirm_operation);
        aq.id(R.id.btn_back).clicked(this.onClickListener);
        aq.id(R.id.btn_menu).clicked(this.onClickListener);
        aq.id(R.id.btn_confirm).clicked(this.onClickListener);
        aq.id(R.id.qr_layout).clicked(this.onClickListener);
        // Confirm starts disabled; checkInput enables it once the field has any text.
        aq.id(R.id.btn_confirm).enabled(false);

        // The scan entry is hidden unless the configuration enables it.
        if (!AppConfigurationManager.getInstance().getConfiguration().isTickQREnabled()) {
            aq.id(R.id.qr_layout).gone();
        }
        // Add hint to editText
        editNumber = aq.id(R.id.if_et_input).getEditText();
        editNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        String hint = AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit;
        // The hint is the configured fine-number label put into the hs_ticket text. The span then
        // sets the regular font over the whole hint.
        SpannableString defaultHint = new SpannableString(String.format(getString(R.string.hs_ticket), hint));
        SpannableString spannableHint = new SpannableString(defaultHint);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        spannableHint.setSpan(typefaceSpan, 0, spannableHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editNumber.setHint(spannableHint);

        // Touching the empty parts of the layout hides the keyboard and clears focus. Returning
        // true consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has set editNumber.
        editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only calls that carry a key event are handled. Done, or an Enter or centre key
                // press, hides the keyboard and is consumed. With a null event false is returned,
                // even for Done, which leaves the default action in place.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event.getAction() == KeyEvent.ACTION_DOWN
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event
                            .getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                        hideKeyboard();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        // Manage virtual keyboard
        editNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on a field that already has focus fires no focus change, so the scroll
                // is done here too.
                if (editNumber.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });
        editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Scrolls the layout to the bottom when the field gains focus, so the lower part
                // of the form is in view after the window resizes.
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });
        editNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Runs on every edit, so clearing the field disables confirm again.
                checkInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // showKeyboard toggles the keyboard rather than forcing it open; focus is then put on the
        // field.
        showKeyboard();
        // Set focus on edit text when fragment is shown
        editNumber.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send screen name to analytics
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayTicketByNumberScreen.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the mode saved in onCreateView.
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    @Override
    public boolean onBackPressed() {
        ((FragmentsSwitcher) getActivity()).gotoHome();
        // Back always goes home and reports the press as handled.
        return true;
    }

    private static void gotoTicketResult(final QueryFinePaymentQuantityResponse response, final int cityId, final String fineNumber, final String licensePlate, final Integer idPartner, final Activity activity, final AQuery parentaq) {
        String finalFineNumber;
        // The server's number is used when present. Typing 123 with fnumber 00123 in the reply
        // carries 00123 on, and an empty fnumber keeps 123. For a plate-only lookup an empty
        // fnumber leaves null.
        if (TextUtils.isEmpty(response.fnumber)) {
            finalFineNumber = fineNumber;
        } else {
            finalFineNumber = response.fnumber;
        }
        // Result 1 opens the summary and -33 goes to adding a card. -5 to -8 show a dialog built
        // with the configured fine-number label, and -11 and -27 show a fixed toast. Every other
        // code shows the message from UiUtils.getErrorMessageId.
        if (response.result == -33) {
            gotoRechargeBeforePayTicket(cityId, finalFineNumber, licensePlate, idPartner, activity);
        } else if (response.result == 1) {
            TicketSummaryFragment fr = new TicketSummaryFragment();
            Bundle args = TicketSummaryFragment.fillArgs(finalFineNumber, licensePlate, response, response.result, cityId, idPartner);
            fr.setArguments(args);
            ((FragmentsSwitcher) activity).switchFragment(fr);
        } else if (response.result == -5) {
            showErrorDialog(String.format(activity.getString(R.string.pt_summary_error_fine_number_not_found), AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit), activity, parentaq);
        } else if (response.result == -6) {
            // An empty or null plate becomes an empty string, so the text never prints null.
            showErrorDialog(String.format(activity.getString(R.string.pt_summary_error_fine_type_is_not_payable), (TextUtils.isEmpty(response.licensePlate) ? "" : response.licensePlate), AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit), activity, parentaq);
        } else if (response.result == -7) {
            showErrorDialog(String.format(activity.getString(R.string.pt_summary_error_payment_period_has_expired), (TextUtils.isEmpty(response.licensePlate) ? "" : response.licensePlate), AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit), activity, parentaq);
        } else if (response.result == -8) {
            showErrorDialog(String.format(activity.getString(R.string.pt_summary_error_fine_number_already_paid), (TextUtils.isEmpty(response.licensePlate) ? "" : response.licensePlate), AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit), activity, parentaq);
        } else if (response.result == -11) {
            reportError(R.string.ul_error_fail, activity);
        } else if (response.result == -27) {
            reportError(R.string.error_session_expired, activity);
        } else {
            reportError(UiUtils.getErrorMessageId(response.result), activity);
        }
    }

    private static void gotoRechargeBeforePayTicket(int cityId, String fineNumber, String licensePlate, Integer idPartner,
                                                           Activity activity) {
        // Obtain user info from current session
        final UserInfo userInfo = UserModel.single().getUserInfo();
        // With no session user or no user data, the method returns without any message or
        // navigation.
        if (userInfo == null) {
            return;
        }

        final UserData userData = userInfo.getUserData();
        if (userData == null) {
            return;
        }
        final TicketParamsContainer ticketParamsContainer = new TicketParamsContainer();
        // The city, number, plate and partner are packed together for goToAddCreditCardTicket.
        ticketParamsContainer.setParams(cityId, fineNumber, licensePlate, idPartner);

        UserRechargeFragment.goToAddCreditCardTicket(userInfo, userData, ticketParamsContainer, false, activity);
    }

    private static void reportError(int messageId, Activity activity) {
        Toast.showToast(activity, messageId);
    }

    /**
     * Hides the caller's confirm button while the dialog is up and shows it again from the
     * dialog's single OK button. With a null parentaq the button is left alone.
     */
    private static void showErrorDialog(String message, Activity activity, final AQuery parentaq) {
        List<String> buttonsText = new ArrayList<>();
        buttonsText.add(activity.getString(R.string.ok));
        List<View.OnClickListener> listeners = new ArrayList<>();
        if (parentaq != null) {
            parentaq.id(R.id.btn_confirm).invisible();
        }
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parentaq != null) {
                    parentaq.id(R.id.btn_confirm).visible();
                }
            }
        });
        Toast.showToastVertical(message, "", activity, "", listeners, buttonsText, true);
    }

    private void checkInput() {
        TextView textView = aq.id(R.id.if_et_input).getTextView();
        // Enabled exactly when the field holds any text.
        aq.id(R.id.btn_confirm).enabled(!TextUtils.isEmpty(textView.getText()));
    }

    private void manageScrollPosition() {
        // The scroll view is looked up through aq on each call.
        final ScrollView scrllv = (ScrollView) aq.id(
                R.id.scrollView_ticket_number).getView();
        UiUtils.moveScrollViewToBottom(scrllv);
    }

    /**
     * Show virtual keyboard
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than always opening it.
        inputMethodManager.toggleSoftInput(0, 0);
    }

    /**
     * Hide virtual keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard for the window that holds the input field.
        imm.hideSoftInputFromWindow(aq.id(R.id.if_et_input).getView().getWindowToken(), 0);
    }

    private void checkUserInput() {
        String ticketNumber = editNumber.getText().toString();
        // The empty check runs on the raw text, and the number sent is the trimmed text.
        if (TextUtils.isEmpty(ticketNumber)) {
            reportError(R.string.tkeys_error_empty_fine_number, getActivity());
        } else {
            hideKeyboard();
            queryFinePaymentQuantity(ticketNumber.trim(), UserModel.single().getUserInfo().getIntCityId(), getActivity(), aq);
        }
    }

    private void gotoTicketNumber() {
        // A new instance starts from its own fresh view and state.
        final TicketNumberFragment fr = new TicketNumberFragment();
        ((FragmentsSwitcher) getActivity()).switchFragment(fr);
    }
}
