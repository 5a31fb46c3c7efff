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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ForgetPasswordResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

/**
 * forgot password fragment
 * Allows to fill field "email", Allows to go to the back, Allow to restore password
 */
public class ForgotPasswordFragment extends BaseFragment
{
    AQuery aq; // Any query object
    private EditText etEmail; // Email field
    
    /**
     * View on click listener
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.btn_restore) { // restore button
                attemptRestorePassword();
            } else if (id == R.id.btn_back) { // back button
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ForgotPasswordScreen.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the container's layout params are not applied to the
        // root view.
        View v = inflater.inflate(R.layout.fr_forgot_password, null);
        FontManager.overrideFonts(v); // Set correct fonts for view and all children
        aq = new AQuery(v);
        aq.id(R.id.btn_restore).clicked(listener); // set on click listener for restore button
        aq.id(R.id.btn_back).clicked(listener); // set on click listener for back button

        // The button stays disabled until checkInput sees text in the email field.
        aq.id(R.id.btn_restore).enabled(false); // restore button is disabled at start

        // setup email
        etEmail = aq.id(R.id.fp_edit_email).getEditText();
        CustomTypefaceSpan ctfs = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString ss = new SpannableString(getResources().getString(R.string.user_name_hint));
        ss.setSpan(ctfs, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        etEmail.setHint(ss);

        // If the user clicks anywhere in the space, you should close also
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the root view takes focus away from the
                // field and closes the keyboard.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show keyboard, and set listeners on fields
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this matches IME_ACTION_DONE or a key-down of
                // DPAD_CENTER or ENTER. Both cases need a non-null event. An action with no
                // KeyEvent falls through and returns false, leaving default handling.
                if ((event != null) && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        etEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // It only scrolls when the field already has focus. The first tap is covered by
                // the focus listener, so the scroll does not run twice.
                if (etEmail.hasFocus())
                  manageScrollPosition();
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    manageScrollPosition();
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(); // enable the restore button when the email is filled
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // toggleSoftInput toggles, so if the keyboard is already showing, this call hides it.
        showKeyboard();
        etEmail.requestFocus();
    }

    /**
     * check for fill of the all necessary fields (in this case is only email)
     */
    private void checkInput() {
        // check all fields
        TextView tvEmail = aq.id(R.id.fp_edit_email).getTextView();
        // Only emptiness is checked. Whitespace-only text counts as filled and enables the button.
        aq.id(R.id.btn_restore).enabled(!TextUtils.isEmpty(tvEmail.getText()));
    }

    /**
     * check email field for filled and try to restore password
     */
    private void attemptRestorePassword() {
        // The value is re-checked here because the input is not trimmed, and clicks are not
        // guaranteed to follow the enabled state.
        String email = aq.id(R.id.fp_edit_email).getEditText().getText().toString();

        // check if email if empty. Show error message if empty
        if (TextUtils.isEmpty(email)) {
            aq.id(R.id.fp_edit_email).getEditText().setError(getActivity().getResources().getString(R.string.ul_error_empty_request_parameter));
            return;
        }

        // restore password
        restorePassword(email);
    }

    /**
     * restore password, show popup and wait for the response, check response
     * @param email email, that need to restore
     */
    private void restorePassword(final String email) {
        // show process dialog
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_query), getActivity());
        // A new client is created for each request.
        IntegraApiClient mApiClient = new IntegraApiClient(getActivity());

        // restore password
        mApiClient.forgetPassword(email, new IntegraBaseApiClient.ApiCallback<ForgetPasswordResponse>() {
            @Override
            public void callback(ForgetPasswordResponse data) {
                // The callback can arrive after the fragment is detached. Without this guard,
                // getActivity() would be null in the steps below.
                if(isAdded()) {
                    // dismiss popup
                    aq.dismiss(pd);

                    // some errors
                    switch (data.result) {
                        case -26:
                        case -11:
                            reportError(R.string.aa_account_error_1);
                            return;

                        // restore result
                        case 1:
                            // The success text is shown through the same toast helper, and then
                            // the screen is popped.
                            reportError(R.string.ul_check_email);
                            // back to back stack
                            ((FragmentsSwitcher) getActivity()).back();
                            return;
                    }

                    // error
                    reportError(UiUtils.getErrorMessageId(data.result));
                }
            }

            @Override
            public void error() {
                if(isAdded()) {
                    // show error
                    reportError(R.string.error_server);

                    // dismiss
                    aq.dismiss(pd);
                }
            }
        });
    }

    /**
     * shows error as a toast
     * @param messageId message to show
     */
    private void reportError(int messageId) {
        Toast.showToast(getActivity(), messageId);
    }

    /**
       show keyboard
     */
    private void showKeyboard() {
        ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
    }

    /**
       hide keyboard
     */
    private void hideKeyboard() {
        ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
    }

    /**
       Manage scroll position
     */
    private void manageScrollPosition() {
        UiUtils.moveScrollViewToBottom((ScrollView)(aq.id(R.id.scrollview_forgot_password)).getView());
    }

}
