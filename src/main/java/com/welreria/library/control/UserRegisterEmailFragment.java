/*
 * Collects the user's email and starts sign-up with the server. A text watcher checks each edit
 * against EMAIL_PATTERN and enables Next only on a match. Next checks the address again, takes the
 * passed-in country or falls back to the one detected from the device, and sends the first sign-up
 * call. The server's result code then decides whether the flow goes to the password step, an
 * email-check screen or the login screen, or shows an error toast. When a country was passed in,
 * onActivityCreated first points the API base URL at that country's server.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.SignUpStep1Response;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserRegisterEmailFragment extends BaseFragment {

    public static String TAG = "UserRegisterEmailFragment";

    private AQuery aq;
    private CountriesLoader.Country mSelectedCountry;

    public static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-.]+)*@" +
                    "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static UserRegisterEmailFragment getFragment(CountriesLoader.Country selectedCountry) {

        UserRegisterEmailFragment fragment = new UserRegisterEmailFragment();
        // The country may be null here; gotoNextStep then falls back to the country detected from
        // the device.
        fragment.mSelectedCountry = selectedCountry;

        return fragment;
    }

    public static void configureAPIURLForCountry(CountriesLoader.Country selectedCountry) {

        // getUrl() is cast to int and used as an index into the server URL list. With three URLs,
        // 1 selects the second one, while -1 or 3 leave both the current URL and the database
        // helper untouched.
        int country = (int) selectedCountry.getUrl();

        if (country >= 0 && country < C.API_ALL_SERVER_URL_LIST.size()) {

            String apiURL = C.API_ALL_SERVER_URL_LIST.get(country);

            C.setApiUrl(apiURL);

            // The database helper is released right after the URL changes, and never when the
            // index is out of range.
            OpenDatabaseHelper.releaseHelper();
        }
    }

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The keyboard is hidden before any button action, including the ones that leave this
            // screen.
            hideKeyboard();

            int id = view.getId();

            if (id == R.id.btn_back) {

                ((FragmentsSwitcher) getActivity()).backWithoutFinish();

            } else if (id == R.id.btn_next) {
                gotoNextStep();

            } else if (id == R.id.login) {
                gotoLogin();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_user_register_email, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);
        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_next).clicked(bottomButtonsListener);

        aq.id(R.id.login).clicked(bottomButtonsListener);

        TextView tvLogin = aq.id(R.id.login).getTextView();
        tvLogin.setPaintFlags(tvLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Next starts disabled, and only eMailTextWatcher turns it on once the text matches.
        aq.id(R.id.btn_next).enabled(false);

        final EditText editText = aq.id(R.id.edit_user_email).getEditText();

        // Usar un span con el typeface deseado
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString spannableHint = new SpannableString(getResources().getString(R.string.signup1_emailtype));
        spannableHint.setSpan(customTypefaceSpan, 0, spannableHint.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        editText.setHint(spannableHint);

        editText.addTextChangedListener(eMailTextWatcher);
        editText.requestFocus();

        setDefaultStatusBarColor();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterEmail.getName());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (mSelectedCountry != null) {
            configureAPIURLForCountry(mSelectedCountry);
        }

        // Resizing the window keeps the input visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void gotoLogin() {

        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        if (activity != null) {
            //si aparece el fragment de paises que están en hidden es porque
            //viene de ahí y le puedo dar al back para volver y no ir directamente al login
            // pero si no lo he tocado porque de entrada solo se incorpora esta pantalla entonces ir hacia el login
            if (!activity.backBeforeMarker(UserRegisterCountryFragment.FRAGMENT_MARKER)) {
                activity.gotoLogin();
            }
        }
    }

    private void gotoNextStep() {

        //direccion de email del usuario
        String mEmail = aq.id(R.id.edit_user_email).getText().toString();

        // The address is checked again here, even though Next is only enabled for matching text.
        if (checkUserEmail(mEmail)) {

            CountriesLoader.Country country;
            if (mSelectedCountry == null ){
                //Si mSelectedCountry es null, se determina el país del usuario.
                country = CountriesLoader.getCountry(LangUtils.getCountryISOCode(), getResources());
            } else {
                //Si mSelectedCountry NO es null es porque el usuario se seleccionó el país donde estaba.
                country = mSelectedCountry;
            }

            doSignUpStep1(mEmail, country);
        }
    }

    private void showKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.edit_user_email).getEditText().getWindowToken(), 0);
    }

    private TextWatcher eMailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            String mail = String.valueOf(charSequence);
            // On a match, Next is enabled and the ok icon is drawn at the field's right end;
            // otherwise both are cleared. Deleting one character from a valid address can
            // therefore disable Next again.
            if (!TextUtils.isEmpty(mail) && checkUserEmail(mail)) {

                aq.id(R.id.btn_next).enabled(true);
                aq.id(R.id.edit_user_email).getEditText().setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        R.drawable.ic_textbox_ok,
                        0);
            } else {
                aq.id(R.id.btn_next).enabled(false);
                aq.id(R.id.edit_user_email).getEditText().setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        0,
                        0);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private boolean checkUserEmail(String email) {

        // Null or empty input returns false without compiling the pattern.
        if (!TextUtils.isEmpty(email)) {

            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();

        } else {
            return false;
        }
    }

    private void doSignUpStep1(final String email, final CountriesLoader.Country selectedCountry) {

        final Activity activity = getActivity();

        // With no country there is nothing to send, so this returns before any progress dialog is
        // shown.
        if (selectedCountry == null) return;

        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(
                activity.getResources().getString(R.string.pt_summary_query), activity);

        // The server receives the country's numeric id, not its code.
        int ccode = selectedCountry.getId();

        IntegraApiClient client = new IntegraApiClient(activity);

        // The device location from LocationSmartManager is sent along with the email and country
        // id.
        client.signUpStep1(email, ccode, LocationSmartManager.getInstance().getLocation(), new IntegraBaseApiClient.ApiCallback<SignUpStep1Response>() {
            @Override
            public void callback(SignUpStep1Response response) {

                // The response may arrive after the fragment has left its activity; isAdded()
                // skips all UI work in that case.
                if (isAdded()) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (response.countries != null) {
                        // The countries payload is serialized with Gson and stored through
                        // UserAccountSaver.
                        UserAccountSaver.getInstance().saveUserRegisterQuestions(new Gson().toJson(response.countries));
                    }

                    FragmentsSwitcher sw = (FragmentsSwitcher) activity;

                    int result = response.result;

                    // Result 1 goes to the password step, 2 to the email-check screen and -22 to
                    // the login screen with this email. Any other code shows the error message
                    // that UiUtils maps it to.
                    if (result == 1) {
                        FlavourUtils.trackEvent("SignUpStep1Completed", activity.getApplicationContext());

                        // ccode and lang are passed as strings. The fragment receives
                        // mSelectedCountry, which is null when the country was detected, and the
                        // password step then resolves it from ccode.
                        String ccode = String.valueOf(selectedCountry.getId());
                        String lang = String.valueOf(LangUtils.getSystemLanguageId());

                        UserRegisterPasswordBaseFragment fragment = UserRegisterPasswordBaseFragment.getFragment(response.bin, ccode, lang, mSelectedCountry, email);
                        sw.switchFragment(fragment);

                    } else if (result == 2) {
                        UserRegisterCheckEmailFragment fragment = UserRegisterCheckEmailFragment.getFragment(email);
                        sw.switchFragment(fragment);

                    } else if (result == -22) {

                        sw.switchFragment(UserLoginFragment.getFragment(email, true));

                    } else {
                        Toast.showToast(activity, UiUtils.getErrorMessageId(result));
                    }
                }
            }

            @Override
            public void error() {

                if (isAdded()) {

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // A failed call shows a generic server error and leaves the user on this
                    // screen.
                    Toast.showToast(activity, R.string.error_server);
                }

            }
        });
    }
}
