/*
 * Starts a money transfer: the user picks an amount from a spinner filled with the configured
 * transfer values and types the receiver's email. The confirm button is enabled while the email
 * field is non-empty. On confirm, the email must match Patterns.EMAIL_ADDRESS and an amount must
 * be selected, and the saved password of the current user is used to send queryTransferFunds.
 * Success updates the stored balance and opens a receipt inside a message screen, while failures
 * show a toast. The activity window is switched to adjust-pan input mode in onActivityCreated and
 * restored in onDestroyView, so those two calls must stay paired.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.TransferFundsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.QuantityAdapter;
import com.welreria.library.view.Toast;

import java.util.List;

public class UserTransferMoneyFragment extends BaseFragment {

    private AQuery aq;
    /**
     * Stays null until the spinner reports a selection, and confirm refuses to send while it is
     * null.
     */
    private Integer selectedAmount;
    /**
     * Spinner positions index straight into this list, so the adapter and the list must keep the
     * same order.
     */
    private List<Integer> rechargeValues;
    private EditText etEmail;
    /**
     * The window's soft input mode as it was before this fragment changed it, restored in
     * onDestroyView.
     */
    int defaultSoftInputMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_transfer_info, null);

        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        // Read from the app configuration each time the view is created; it may be null or empty.
        rechargeValues = AppConfigurationManager.getInstance().getConfiguration().getTransferMoneyValues();

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener).enabled(false);

        etEmail = aq.id(R.id.et_phone_email).getEditText();
        CustomTypefaceSpan myTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString hint = new SpannableString(getResources().getString(R.string.usettings_my_account_info_email));
        hint.setSpan(myTypefaceSpan, 0, hint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        etEmail.setHint(hint);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Close the keyboard and clear the focus when an empty area or another screen item is touched
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
                return true;
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getActivity().getWindow();
        // The current mode must be saved before it is overridden, or onDestroyView would restore
        // adjust-pan instead of the activity's own mode.
        defaultSoftInputMode = window.getAttributes().softInputMode;
        // Adjust-pan shifts the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // With no configured values the spinner gets no adapter and selectedAmount stays null, so
        // confirm only moves focus to the spinner.
        if (rechargeValues != null && rechargeValues.size() > 0) {
            String currency = UserModel.single().getUserInfo().getCurrency();

            // The adapter shows each value with the user's currency, and the listener maps the
            // chosen position back into rechargeValues.
            QuantityAdapter adapter = new QuantityAdapter(getActivity(), rechargeValues, currency);
            aq.id(R.id.s_amount).adapter(adapter).itemSelected(spinnerItemSelectedListener);
        }

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int i, final KeyEvent event) {
                // Handles only calls that carry a key event: the Done action, or a key-down of
                // Enter or D-pad center. Returning true consumes it, and returning false leaves
                // every other action to the default handling.
                if (event != null && (i == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Focus change does not fire when the field already has focus, so this click handler
        // scrolls for taps on an already focused field.
        etEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etEmail.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });

        // Every text change re-evaluates the confirm button through checkInput.
        etEmail.addTextChangedListener(new TextWatcher() {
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


        // Here the keyboard is toggled before the email field requests focus.
        showKeyboard();
        etEmail.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MoneyTransferScreen.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Window window = getActivity().getWindow();
        // Puts back the mode saved in onActivityCreated, so other screens in the activity keep
        // their own keyboard behaviour.
        window.setSoftInputMode(defaultSoftInputMode);
    }

    private void checkInput() {
        TextView etEmail = aq.id(R.id.et_phone_email).getTextView();
        AQuery button = aq.id(R.id.btn_confirm);
        // Only emptiness is checked here; the email format is validated later in onConfirmClicked.
        button.enabled(!TextUtils.isEmpty(etEmail.getText()));
    }

    private void onConfirmClicked() {
        int emailFieldId = R.id.et_phone_email;
        // The email is read as a CharSequence so that isEmpty and the pattern matcher can use it
        // without converting it.
        final CharSequence email = aq.id(emailFieldId).getText();

        if (!TextUtils.isEmpty(email)) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (this.selectedAmount != null) {
                    // The password comes from the saved login information rather than from user
                    // input; if it is empty, no request is sent and nothing is shown.
                    String transferPass = UserLoginInformationSaver.getInstance().getCurrentUserPass();
                    if (transferPass.length() > 0) {

                        final Activity activity = getActivity();
                        final ProgressWindowDialog pd =
                                ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);

                        IntegraApiClient client = new IntegraApiClient(activity);
                        // email.toString() turns the field's text into the String the request
                        // takes, along with the selected configured amount.
                        client.queryTransferFunds(this.selectedAmount, email.toString(), transferPass,
                                false, 0, new IntegraBaseApiClient.ApiCallback<TransferFundsResponse>() {
                            @Override
                            public void callback(TransferFundsResponse response) {
                                // Responses that arrive after the fragment is detached are ignored
                                // entirely.
                                if (isAdded()) {
                                    pd.dismiss();
                                    // A result of 1 is treated as success; every other code only
                                    // shows the mapped error toast, and the user stays on this
                                    // screen.
                                    if (response.result == 1) {
                                        onSuccess(response);
                                    } else {
                                        int error = UiUtils.getErrorMessageId(response.result);
                                        Toast.showToast(activity, error);
                                    }
                                }
                            }

                            @Override
                            public void error() {
                                if (isAdded()) {
                                    pd.dismiss();
                                    Toast.showToast(activity, R.string.error_server);
                                }
                            }
                        });
                    }

                } else {
                    // No amount selected yet, so focus moves to the spinner to prompt a choice.
                    aq.id(R.id.s_amount).getSpinner().requestFocus();
                }
            } else {
                Toast.showToast(getActivity(), R.string.upr_error_ope_invalidemail);
                EditText etEmail = aq.id(emailFieldId).getEditText();
                etEmail.requestFocus();
            }
        } else {
            EditText etEmail = aq.id(emailFieldId).getEditText();
            etEmail.requestFocus();
        }
    }

    private void onSuccess(TransferFundsResponse response) {
        // The old balance is read before adjustBalance; reversing these two steps would give the
        // receipt the updated balance twice.
        Integer previousBalance = UserModel.single().getUserInfo().getBalance();
        UserModel.single().adjustBalance(response.updatedBalance);

        UserTransferMoneyReceiptFragment f = new UserTransferMoneyReceiptFragment();
        f.setArguments(UserTransferMoneyReceiptFragment.fillParameters(
                Enums.eTransferType.Emission.getValue(),
                this.selectedAmount, aq.id(R.id.et_phone_email).getText().toString(),
                previousBalance, response.updatedBalance));

        FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
        // The receipt is wrapped in a CustomMessageFragment that shows the success string and
        // icon.
        switcher.switchFragmentWithoutCheckBackStack(CustomMessageFragment.getFragment(f, R.string.Transfer_done_successfully, R.drawable.ic_main_recharge), false);
    }

    private void manageScrollPosition() {
        ScrollView scrollView = (ScrollView) aq.id(R.id.scrollView_transfer).getView();
        // Scrolls to the bottom so the email field stays visible while the keyboard is open.
        UiUtils.moveScrollViewToBottom(scrollView);
    }

    private void showKeyboard() {
        Activity activity = getActivity();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput opens the keyboard when it is hidden and closes it when it is shown.
        imm.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText emailEditText = aq.id(R.id.et_phone_email).getEditText();
        // The email field's window token identifies the window whose keyboard is hidden.
        IBinder windowToken = emailEditText.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    // ----------------------------------------------
    // Interface Events Callbacks
    // ----------------------------------------------

    private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used as an index into rechargeValues, which is the same list
            // the adapter was built from.
            selectedAmount = rechargeValues.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int id = view.getId();

            // The keyboard is hidden before every button action, including navigation away from
            // the screen.
            hideKeyboard();

            if (id == R.id.btn_back) {
                FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                // On this screen back returns to the previous screen rather than going home.
                switcher.back();
            } else if (id == R.id.btn_menu) {
                FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                switcher.openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                onConfirmClicked();
            }
        }
    };
}
