/*
 * Lets the user choose a password and checks it live against four displayed rules: at least
 * MIN_PASSWORD_LENGTH characters, upper and lower case, digits and letters, and a non-alphanumeric
 * character. Each edit trims the text, runs six character checks through checkPassword, rebuilds
 * the rule list and enables Next only when all six pass. Next passes the bin, country code and
 * password on to the questions step. The static getFragment builds the
 * UserRegisterPasswordFragment subclass, whose getBundleArguments override fills the protected
 * fields that onCreateView and onActivityCreated read.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;

public class UserRegisterPasswordBaseFragment extends BaseFragment {

    public static String TAG = "UserRegisterPasswordFragment";

    /**
     * These argument keys are shared with the subclass, which reads the same keys back.
     */
    protected static String PARAM_BIN = "bin";
    protected static String PARAM_CCODE = "ccode";
    protected static String PARAM_LANG = "lang";
    protected static String PARAM_ACCOUNT = "account";

    /**
     * Longitud mínima que tiene que tener la contraseña.
     */
    public static final int MIN_PASSWORD_LENGTH = 12;

    protected String mBin;
    protected String mCcode;
    protected String mLang;
    protected String mAccount;
    protected CountriesLoader.Country mSelectedCountry;

    protected AQuery aq;

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            hideKeyboard();

            int id = view.getId();

            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_next) {
                doSignUp();
            }
        }
    };

    /**
     * The password is trimmed the same way as in the watcher, so the text that passed the checks
     * is the text sent on.
     */
    private void doSignUp() {

        //contraseña del usuario
        String mPassword = aq.id(R.id.edit_password).getText().toString().trim();

        // Enviamos el password en el siguiente paso
        UserRegisterQuestionsFragment fragment = UserRegisterQuestionsFragment.getFragment(mBin, mCcode, mPassword);
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_user_register_password, null);

        aq = new AQuery(view);

        FontManager.overrideFonts(view);

        // This must run before the account label and the analytics choice below, because they read
        // mAccount and mCcode; the base version leaves them unset.
        getBundleArguments();

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_next).clicked(bottomButtonsListener);

        // Next starts disabled, and all four rules start unmet until the first edit.
        manageNextButtonEnabled(false);

        resetPasswordStrenght();

        final EditText mEditText = aq.id(R.id.edit_password).getEditText();

        // Usar un span con el typeface deseado
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString spannableHint = new SpannableString(getResources().getString(R.string.signup3_passwtype));
        spannableHint.setSpan(customTypefaceSpan, 0, spannableHint.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mEditText.setHint(spannableHint);

        mEditText.requestFocus();
        mEditText.addTextChangedListener(passwordTextWatcher);

        aq.id(R.id.textview_account).text(mAccount);

        setDefaultStatusBarColor();

        // An empty or null country code selects the no-GPS screen name.
        if (TextUtils.isEmpty(mCcode)) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterPasswordNoGPS.getName());
        } else {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterPassword.getName());
        }

        return view;
    }

    public void getBundleArguments() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // When no country came with the fragment, it is resolved from mCcode, and the API URL is
        // switched only if that country is available.
        if (mSelectedCountry == null) {
            mSelectedCountry = CountriesLoader.getCountry(mCcode, getResources());

            if (mSelectedCountry != null && mSelectedCountry.isAvailable()) {
                UserRegisterEmailFragment.configureAPIURLForCountry(mSelectedCountry);
            }
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        showKeyboard();
    }

    private void resetPasswordStrenght() {
        showPasswordStrength(false, false, false, false, false, false);
    }

    private void managePasswordStrenght(String s) {

        // Apart from the length rule, each rule needs at least one matching character. For
        // example, Abcdefghijk1! (13 characters) passes all six checks, while abcdefghijk1 fails
        // the upper-case and special-character checks, so Next stays disabled.
        boolean hasMinimunDigits = checkPasswordMinimumDigits(s, 1);
        boolean hasMinimunLetters = checkPasswordMinimumLetters(s, 1);
        boolean hasMinimunSpecialChars = checkPasswordMinimumSpecialChars(s, 1);
        boolean hasMinimunLen = checkPasswordLen(s, MIN_PASSWORD_LENGTH);
        boolean hasMinimunCaseUpper = checkPasswordMinimumUpperCase(s, 1);
        boolean hasMinimunCaseLower = checkPasswordMinimumLowerCase(s, 1);

        showPasswordStrength(hasMinimunDigits, hasMinimunLetters,
                hasMinimunSpecialChars, hasMinimunLen, hasMinimunCaseUpper, hasMinimunCaseLower);

        boolean allChecks = hasMinimunDigits && hasMinimunLetters &&
                hasMinimunSpecialChars && hasMinimunLen &&
                hasMinimunCaseUpper && hasMinimunCaseLower;

        manageNextButtonEnabled(allChecks);
    }

    private void showPasswordStrength(boolean minimumDigits,
                                      boolean minimumLetters,
                                      boolean minimumSpecialChars,
                                      boolean complyLen,
                                      boolean complyCaseUpper,
                                      boolean complyCaseLower) {

        LinearLayout linearLayout = (LinearLayout) aq.id(R.id.linear_layout_password_strenght).getView();
        // The list is cleared and rebuilt on every call, which the watcher triggers on each
        // change.
        linearLayout.removeAllViews();

        linearLayout.addView(
                createOptionWithText(getString(R.string.password_strength_len), complyLen));

        // Upper and lower case share one row, as do digits and letters, so four rows show six
        // checks.
        linearLayout.addView(
                createOptionWithText(getString(R.string.password_strength_uppercase_lowercase),
                        complyCaseUpper && complyCaseLower));

        linearLayout.addView(
                createOptionWithText(getString(R.string.password_strength_numbers_letters),
                        minimumDigits && minimumLetters));

        linearLayout.addView(
                createOptionWithText(getString(R.string.password_strength_special_char),
                        minimumSpecialChars));
    }

    private View createOptionWithText(String text, boolean enabled) {
        FragmentActivity activity = getActivity();
        TextView textView = new TextView(activity);

        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lparams);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(getResources().getColor(R.color.text_black));
        textView.setTypeface(FontManager.POPPINS_REGULAR);
        textView.setText(text);
        // The enabled flag set below carries whether the rule is met, shown with the
        // selector_option drawable on the start side and 15 pixels of padding.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.selector_option, 0, 0, 0);
        textView.setCompoundDrawablePadding(15);
        textView.setEnabled(enabled);

        return textView;
    }

    private void manageNextButtonEnabled(boolean allChecks) {

        aq.id(R.id.btn_next).enabled(allChecks);
    }

    private void showKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.edit_password).getEditText().getWindowToken(), 0);
    }


    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Because of the trim, leading and trailing spaces count toward neither the length
            // rule nor the special-character rule, while inner spaces count as special characters.
            managePasswordStrenght(s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };


    /**
     * password must not be null; a length exactly equal to minLength passes.
     */
    public static boolean checkPasswordLen(String password, int minLength) {

        boolean result = true;

        if (password.length() < minLength) result = false;

        return result;
    }

    public static boolean checkPasswordMinimumDigits(String password, int minimumDigits) {

        return checkPassword(password,
                minimumDigits,
                Character::isDigit);
    }

    public static boolean checkPasswordMinimumLetters(String password, int minimumLetters) {

        return checkPassword(password,
                minimumLetters,
                Character::isLetter);
    }

    public static boolean checkPasswordMinimumSpecialChars(String password, int minimumSpecial) {

        // Anything that is not a letter or a digit counts here, including spaces and punctuation.
        return checkPassword(password,
                minimumSpecial,
                (character) -> !Character.isLetterOrDigit(character));
    }

    public static boolean checkPasswordMinimumUpperCase(String password, int minimumUpperCase) {

        return checkPassword(password,
                minimumUpperCase,
                Character::isUpperCase);
    }

    public static boolean checkPasswordMinimumLowerCase(String password, int minimumLowerCase) {

        return checkPassword(password,
                minimumLowerCase,
                Character::isLowerCase);
    }

    public interface PasswordChecker {
        boolean check(char character);
    }

    /**
     * Counts the characters the checker accepts and compares the total with the minimum. An empty
     * password fails any minimum of 1, and a minimum of 0 always passes.
     */
    public static boolean checkPassword(String password,
                                        int minimumOcurrences,
                                        PasswordChecker checker) {

        boolean result;
        int ocurrences = 0;

        for (int i = 0; i < password.length(); i++) {

            boolean isDigit = checker.check(password.charAt(i));

            if (isDigit) {
                ocurrences++;
            }
        }

        result = ocurrences >= minimumOcurrences;

        return result;
    }

    /**
     * Only the four strings go into the arguments Bundle. selectedCountry is set directly on the
     * field and may be null, in which case onActivityCreated looks it up from ccode.
     */
    public static UserRegisterPasswordFragment getFragment(String bin,
                                                           String ccode,
                                                           String lang,
                                                           CountriesLoader.Country selectedCountry,
                                                           String account) {

        UserRegisterPasswordFragment fragment = new UserRegisterPasswordFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_BIN, bin);
        args.putString(PARAM_CCODE, ccode);
        args.putString(PARAM_LANG, lang);
        args.putString(PARAM_ACCOUNT, account);

        fragment.setArguments(args);

        fragment.mSelectedCountry = selectedCountry;

        return fragment;
    }
}
