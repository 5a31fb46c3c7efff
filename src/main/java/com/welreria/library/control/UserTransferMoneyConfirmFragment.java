/*
 * Confirms a money transfer whose amount and receiver email arrive in the argument bundle built by
 * fillParameters, and asks for a password before sending it. onCreateView reads the arguments and
 * shows them with the user's currency, and onActivityCreated wires the password field, whose text
 * watcher calls checkInput so that the confirm button is enabled only while the field holds text.
 * Confirming shows a progress dialog and calls queryTransferFunds. A result of 1 updates the
 * stored balance and opens a receipt inside a message screen, and any other result shows a toast.
 * The keyboard opens on start and is hidden on Done/Enter, on touches of the root view and before
 * any button action.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.TransferFundsResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserTransferMoneyConfirmFragment extends BaseFragment {

    /**
     * Bundle keys shared by fillParameters, which writes them, and onCreateView, which reads them
     * back.
     */
    private static final String EXTRA_RECEIVER_EMAIL = "email";
    private static final String EXTRA_TRANSFER_AMOUNT = "amount";

    private AQuery aq;
    /**
     * Set from the arguments in onCreateView and reused both in the transfer request and in the
     * receipt arguments.
     */
    private Integer transferAmount;
    private String receiverEmail;

    /**
     * The amount must not be null, because putInt unboxes it and a null Integer would throw a
     * NullPointerException.
     */
    public static Bundle fillParameters(Integer amount, String receiverEmail) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_TRANSFER_AMOUNT, amount);
        b.putString(EXTRA_RECEIVER_EMAIL, receiverEmail);
        return b;
    }

    // ----------------------------------------------
    // Fragment navigation
    // ----------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_transfer_summary, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        Bundle b = getArguments();
        // The fragment must have been given arguments, because getArguments is dereferenced
        // directly; a missing amount key reads back as 0.
        transferAmount = b.getInt(EXTRA_TRANSFER_AMOUNT);
        receiverEmail = b.getString(EXTRA_RECEIVER_EMAIL);

        // The currency only formats the amount label; the request itself sends the raw integer
        // amount.
        String currency = UserModel.single().getUserInfo().getCurrency();

        aq.id(R.id.phone_email).text(receiverEmail);
        aq.id(R.id.amount_label).text(UiUtils.formatMoney(transferAmount, currency));

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        // The button starts disabled, and checkInput enables it once the password field has text.
        aq.id(R.id.btn_confirm).clicked(onClickListener).enabled(false);

        // Returning true consumes the touch on the root view, so after hiding the keyboard and
        // clearing focus the touch goes no further.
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

        // Limit password field length
        final EditText passwordEditText = aq.id(R.id.et_password).getEditText();
        // Copying the existing filters keeps any filters set by the layout; the appended
        // LengthFilter caps input at 40 characters, so pasting 50 characters keeps only the first
        // 40.
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(passwordEditText.getFilters()));
        filterList.add(new InputFilter.LengthFilter(40));
        passwordEditText.setFilters(filterList.toArray(new InputFilter[filterList.size()]));

        // Set hint with custom font
        CustomTypefaceSpan myTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString hint = new SpannableString(getResources().getString(R.string.password_hint));
        // The span covers the whole hint, from 0 to its length, so every character of the hint
        // uses the custom font.
        hint.setSpan(myTypefaceSpan, 0, hint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        passwordEditText.setHint(hint);

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
        passwordEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordEditText.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });

        // Every text change re-evaluates the enabled state of the confirm button through
        // checkInput.
        passwordEditText.addTextChangedListener(new TextWatcher() {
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
        // The field gets focus first so that the keyboard toggled next types into it.
        passwordEditText.requestFocus();
        showKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reports it to analytics again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MoneyTransferConfirmScreen.getName());
    }

    private void onConfirmClicked() {
        int passwordFieldId = R.id.et_password;
        final String transferPass = aq.id(passwordFieldId).getText().toString();

        // With an empty password no request is sent, and focus moves back to the password field
        // instead.
        if (transferPass.length() > 0) {

            // The activity is captured before the asynchronous call, so the callbacks show their
            // toasts on that same activity.
            final Activity activity = getActivity();
            final ProgressWindowDialog pd =
                    ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);

            IntegraApiClient client = new IntegraApiClient(activity);
            client.queryTransferFunds(transferAmount, receiverEmail, transferPass, false, 0,
                    new IntegraBaseApiClient.ApiCallback<TransferFundsResponse>() {
                        @Override
                        public void callback(TransferFundsResponse response) {
                            // Responses that arrive after the fragment is detached are ignored
                            // entirely.
                            if (isAdded()) {
                                pd.dismiss();
                                // A result of 1 is treated as success; any other code is mapped to
                                // a string resource by UiUtils.getErrorMessageId.
                                if (response.result == 1) {
                                    onSuccess(response);
                                } else {
                                    int error = UiUtils.getErrorMessageId(response.result);
                                    Toast.showToast(activity, error);
                                    // These results send the user back to the previous screen
                                    if (response.result == -45 || response.result == -46) {
                                        FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                                        switcher.back();
                                    }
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
        } else {
            aq.id(passwordFieldId).getEditText().requestFocus();
        }
    }

    // ----------------------------------------------
    // Logic
    // ----------------------------------------------

    private void onSuccess(TransferFundsResponse response) {
        // The old balance is read before adjustBalance; reversing these two steps would give the
        // receipt the updated balance twice.
        Integer previousBalance = UserModel.single().getUserInfo().getBalance();
        UserModel.single().adjustBalance(response.updatedBalance);

        UserTransferMoneyReceiptFragment f = new UserTransferMoneyReceiptFragment();
        // The receipt gets the Emission transfer type, the amount, the receiver, and the balances
        // before and after the transfer.
        f.setArguments(UserTransferMoneyReceiptFragment.fillParameters(
                Enums.eTransferType.Emission.getValue(),
                this.transferAmount, this.receiverEmail,
                previousBalance, response.updatedBalance));

        FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
        // The receipt is wrapped in a CustomMessageFragment that shows the success string and
        // icon.
        switcher.switchFragmentWithoutCheckBackStack(CustomMessageFragment.getFragment(f, R.string.Transfer_done_successfully, R.drawable.ic_main_recharge), false);
    }

    private void checkInput() {
        TextView passwordEditText = aq.id(R.id.et_password).getTextView();
        // Only emptiness is checked here; the password's correctness is decided by the server
        // response.
        aq.id(R.id.btn_confirm).enabled(!TextUtils.isEmpty(passwordEditText.getText()));
    }

    private void manageScrollPosition() {
        ScrollView scrollView = (ScrollView) aq.id(R.id.scrollview_transfer_conf).getView();
        // Scrolls to the bottom so the password field stays visible when it gains focus or is
        // tapped.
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
        EditText passwordEditText = aq.id(R.id.et_password).getEditText();
        // The password field's window token identifies the window whose keyboard is hidden.
        IBinder windowToken = passwordEditText.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    // ----------------------------------------------
    // Callbacks
    // ----------------------------------------------

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int id = view.getId();

            // The keyboard is hidden before every button action, including navigation away from
            // the screen.
            hideKeyboard();

            if (id == R.id.btn_back) {
                FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                // Back goes to the home screen, whereas the -45 and -46 result path calls back on
                // the switcher.
                switcher.gotoHome();
            } else if (id == R.id.btn_menu) {
                FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                switcher.openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                onConfirmClicked();
            }
        }
    };
}
