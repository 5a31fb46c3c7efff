/*
 * Edits the user's billing details (company name, address, postal code, city and VAT/tax id) in
 * five text fields and sends them to the server. When the activity is created it switches the
 * window to adjust-resize, wires the field listeners, then fills the fields either from the cached
 * UserInfo or after refetching it from the API if the cache has expired. The confirm button stays
 * disabled while any field is empty. Confirming posts the five values with modifyBillingAddress;
 * on success the same fields are copied into the cached user data held by UserModel.single() and
 * the screen goes back.
 */
package com.welreria.library.control;

import android.app.Activity;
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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.GetUserInfoResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyBillingAddressResponse;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.Date;

/**
 * Base class whose showUserInformationIntoUI is empty; a subclass must override it to put the
 * cached values into the fields.
 */
public class UserSettingsMyAccountBillingBaseFragment extends BaseFragment {

    private static final String TAG = "UserSettingsMyAccountBillingFragment";
    /**
     * Bound to the inflated root view in onCreateView; every field and button lookup goes through
     * it, so it is only usable after that call.
     */
    protected AQuery aq;
    /**
     * Cached user info read in onCreateView; a successful refresh mutates its UserData in place
     * and saves it back through UserModel.
     */
    protected UserInfo userAccount;
    /**
     * The five field references stay null until initializeListeners runs, and checkEditTexts,
     * checkFocus and anyEditTextEmpty dereference them.
     */
    private EditText editText_name;
    private EditText editText_direction;
    private EditText editText_cif;
    private EditText editText_citycode;
    private EditText editText_city;
    /**
     * Window soft-input mode captured before this screen forces adjust-resize, so onDestroyView
     * can put it back.
     */
    int defaultSoftInputMode;

    /**
     * Single listener for all clickable views; it hides the keyboard before acting on any of them.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            hideKeyboard();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                // The confirm button is only enabled when none of the five fields is empty, so
                // saveData normally sees all five filled.
                saveData();
            } else if (id == R.id.delete_account) {
            } else if (id == R.id.account_info_layout) {
                ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount(new UserSettingsMyAccountInfoFragment(), 1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root.
        View rootView = inflater.inflate(R.layout.fr_my_account_billing, null);

        FontManager.overrideFonts(rootView);
        aq = new AQuery(rootView);

        aq.id(R.id.account_info_layout).clicked(onClickListener);
        aq.id(R.id.delete_account).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        // Must be loaded here because onActivityCreated reads it through needToReloadUserData
        // before any field is filled.
        userAccount = UserModel.single().getUserInfo();

        // Tapping anywhere on the root outside a field dismisses the keyboard and drops focus from
        // the current field.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Hide keyboard when clicked out of the EditText
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();

                // Returning true consumes the touch, so the root keeps receiving the rest of the
                // gesture.
                return true;
            }
        });

        //Analytics
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsMyAccountBilling.getName());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Sets "adjustResize" mode
        Window window = getActivity().getWindow();
        // Saved before the override below; onDestroyView restores this value when the view goes
        // away.
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must run before showUserInformation: filling the fields fires the text watchers, which
        // call checkEditTexts and need the field references already assigned.
        initializeListeners();

        showUserInformation();
        // Called directly because when a reload is pending the fields are still empty here and no
        // watcher has fired yet, so confirm starts disabled.
        checkEditTexts();
        // When a reload is pending the fields are still empty at this point, so focus lands on the
        // name field and the keyboard is toggled before the data arrives.
        checkFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Restores the default softInputMode
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    /**
     * Either fetches fresh user info behind a progress dialog or, if the cache is still valid,
     * fills the fields straight from it.
     */
    private void showUserInformation(){
        if(needToReloadUserData()){
            final ProgressWindowDialog pd =
                    ProgressWindowDialog.show(getString(R.string.usettings_my_account_info_loading), getActivity());

            IntegraApiClient apiClient = new IntegraApiClient(getActivity());
            apiClient.getUserInfo(new IntegraBaseApiClient.ApiCallback<GetUserInfoResponse>() {

                @Override
                public void callback(GetUserInfoResponse result) {
                    // The response can arrive after the fragment is detached; without this guard
                    // getActivity-based calls and view updates would run on a dead screen.
                    if(isAdded()) {
                        // A result of 1 is treated as success here, the same code saveData checks.
                        if (result.result == 1) {

                            // The cached UserData object is updated field by field, so values the
                            // response does not carry are kept.
                            UserData userData = userAccount.getUserData();

                            userData.userPhone              = result.userPhone;
                            userData.userCountryCode        = result.userCountryCode;
                            userData.userPhoneCountryCode   = result.userPhoneCountryCode;
                            userData.companyAddress         = result.companyAddress;
                            userData.companyAddressCity     = result.companyAddressCity;
                            userData.companyAddressNumber   = result.companyAddressNumber;
                            userData.companyAddressPostalCode = result.companyAddressPostalCode;
                            userData.companyAddressVat      = result.companyAddressVat;
                            userData.companyName            = result.companyName;

                            // Stamping the fetch time restarts the expiry window used by
                            // needToReloadUserData.
                            userAccount.userDataFetchedDate = new Date();

                            userAccount.setUserData(userData);

                            // Persists the refreshed data so later screens and later visits read
                            // it from the cache.
                            UserModel.single().saveUserInfo(userAccount);
                        }

                        // Runs even when result is not 1, so the form still shows the cached
                        // values. On a network error the form is filled from the cache as well.
                        showUserInformationIntoUI();

                        // Dismissed only after the fields are filled, so the user never sees the
                        // form half-populated behind a closed dialog.
                        aq.dismiss(pd);
                    }
                }

                @Override
                public void error() {
                    if(isAdded()) {
                        // Falls back to the cached values so the form is still usable after a
                        // network failure.
                        showUserInformationIntoUI();

                        aq.dismiss(pd);

                        Toast.showToast(getActivity(), R.string.upzz_toast_network_error);
                    }
                }
            });
        } else {
            showUserInformationIntoUI();
        }
    }

    /**
     * Hook called by showUserInformation on every path (cache, refresh success, refresh failure);
     * empty here, so the fields stay blank unless a subclass overrides it.
     */
    public void showUserInformationIntoUI(){}

    /**
     * Reads the five fields by id at the moment confirm is tapped and sends them in one
     * modifyBillingAddress call behind a progress dialog.
     */
    private void saveData() {
        String name = aq.id(R.id.editText_name).getText().toString();
        String address = aq.id(R.id.editText_direction).getText().toString();
        String addressCornerNumber = "1"; //Dummy value
        String postalCode = aq.id(R.id.editText_citycode).getText().toString();
        String city = aq.id(R.id.editText_city).getText().toString();
        String vat = aq.id(R.id.editText_cif).getText().toString();

        // Captured once so the callbacks use the activity that started the request.
        final Activity activity = getActivity();

        IntegraApiClient apiClient = new IntegraApiClient(activity);
        final ProgressWindowDialog pd =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());

        // Argument order is name, address, corner number, postal code, city, VAT.
        apiClient.modifyBillingAddress(name, address, addressCornerNumber, postalCode, city, vat, new IntegraBaseApiClient.ApiCallback<ModifyBillingAddressResponse>() {
            @Override
            public void callback(ModifyBillingAddressResponse result) {
                // Skips all handling if the fragment is no longer attached when the response
                // arrives.
                if(isAdded()) {
                    aq.dismiss(pd);

                    int error = result.result;

                    // 1 means the server accepted the change; any other code is turned into a
                    // message id by UiUtils.getErrorMessageId and shown as a toast, leaving the
                    // user on the form.
                    if (error == 1) {
                        // The cache is updated before back() so the next screen that reads
                        // UserModel sees the new address.
                        saveUserInformation();

                        ((FragmentsSwitcher) activity).back();
                    } else {
                        Toast.showToast(activity, UiUtils.getErrorMessageId(error));
                    }
                }
            }

            @Override
            public void error() {
                if(isAdded()) {
                    aq.dismiss(pd);

                    // On a network error the form stays open with the typed values so the user can
                    // retry.
                    Toast.showToast(activity, R.string.upzz_toast_network_error);
                }
            }
        });

    }

    /**
     * Reads UserInfo from UserModel again rather than the userAccount field and copies the current
     * text of the five fields into its company fields; the corner number sent to the server is not
     * stored.
     */
    private void saveUserInformation(){
        UserInfo userInfo = UserModel.single().getUserInfo();
        UserData userData = userInfo.getUserData();

        userData.companyName = aq.id(R.id.editText_name).getText().toString();
        userData.companyAddress = aq.id(R.id.editText_direction).getText().toString();
        userData.companyAddressPostalCode = aq.id(R.id.editText_citycode).getText().toString();
        userData.companyAddressCity = aq.id(R.id.editText_city).getText().toString();
        userData.companyAddressVat = aq.id(R.id.editText_cif).getText().toString();

        userInfo.setUserData(userData);
        UserModel.single().saveUserInfo(userInfo);
    }

    //region Auxiliary methods

    private void initializeListeners() {
        // Assigns the field references every other helper relies on; must run before any code that
        // reads or sets field text.
        editText_name = aq.id(R.id.editText_name).getEditText();
        editText_direction = aq.id(R.id.editText_direction).getEditText();
        editText_citycode = aq.id(R.id.editText_citycode).getEditText();
        editText_city = aq.id(R.id.editText_city).getEditText();
        editText_cif = aq.id(R.id.editText_cif).getEditText();

        // for custom font
        CustomTypefaceSpan poppinsSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString spannableStringName = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_company));
        spannableStringName.setSpan(poppinsSpan, 0, spannableStringName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText_name.setHint(spannableStringName);

        SpannableString spannableStringDirection = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address));
        spannableStringDirection.setSpan(poppinsSpan, 0, spannableStringDirection.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText_direction.setHint(spannableStringDirection);

        SpannableString spannableStringCp = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_postcode));
        spannableStringCp.setSpan(poppinsSpan, 0, spannableStringCp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText_citycode.setHint(spannableStringCp);

        SpannableString spannableStringCity = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_city));
        spannableStringCity.setSpan(poppinsSpan, 0, spannableStringCity.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText_city.setHint(spannableStringCity);

        SpannableString spannableStringVat = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_vat_hint));
        spannableStringVat.setSpan(poppinsSpan, 0, spannableStringVat.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editText_cif.setHint(spannableStringVat);

        //name--

        editText_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handled only when a key event accompanies the action: either the Done action or
                // an Enter / D-pad center key press; otherwise false is returned and default
                // editor handling runs.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

                    hideKeyboard();
                    // Returning true marks the action consumed, so no default Done handling
                    // follows.
                    return true;
                }
                return false;
            }
        });
        editText_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus-change listeners fire only on a change, so a tap on an already focused
                // field re-notifies the parent of its focused child here.
                if(editText_name.hasFocus())
                    editText_name.getParent().requestChildFocus(editText_name, editText_name);
            }
        });
        editText_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the parent is told which child holds focus, the same call the
                // click handler makes.
                if(hasFocus)
                    editText_name.getParent().requestChildFocus(editText_name, editText_name);
            }
        });

        //address--
        editText_direction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done / Enter handling as the name field.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        editText_direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same re-notification on tap as the name field.
                if(editText_direction.hasFocus())
                    editText_direction.getParent().requestChildFocus(editText_direction, editText_direction);
            }
        });
        editText_direction.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    editText_direction.getParent().requestChildFocus(editText_direction, editText_direction);
            }
        });

        //cp--
        editText_citycode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done / Enter handling as the name field.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        editText_citycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same re-notification on tap as the name field.
                if(editText_citycode.hasFocus())
                    editText_citycode.getParent().requestChildFocus(editText_citycode, editText_citycode);
            }
        });
        editText_citycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    editText_citycode.getParent().requestChildFocus(editText_citycode, editText_citycode);
            }
        });

        //poblacion--
        editText_city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done / Enter handling as the name field.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        editText_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same re-notification on tap as the name field.
                if(editText_city.hasFocus())
                    editText_city.getParent().requestChildFocus(editText_city, editText_city);
            }
        });
        editText_city.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    editText_city.getParent().requestChildFocus(editText_city, editText_city);
            }
        });

        //cif--
        editText_cif.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done / Enter handling as the name field.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        editText_cif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same re-notification on tap as the name field.
                if(editText_cif.hasFocus())
                    editText_cif.getParent().requestChildFocus(editText_cif, editText_cif);
            }
        });
        editText_cif.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    editText_cif.getParent().requestChildFocus(editText_cif, editText_cif);
            }
        });

        //region EditTexts on each change, we will check if a field is empty and therefore the save button is enabled or not
        editText_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the confirm button on every edit, including text set
                // programmatically by showUserInformationIntoUI.
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText_direction.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText_citycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText_cif.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //endregion
    }

    /**
     * Sets the focus on the empty field
     */
    private void checkFocus(){
        // Checks run bottom-up so that the last requestFocus wins: focus ends on the first empty
        // field in the order name, address, postal code, city, VAT. Example: if only city and VAT
        // are empty, VAT gets focus first, then city takes it.
        if (TextUtils.isEmpty(editText_cif.getText().toString())) {
            editText_cif.requestFocus();
        }
        if (TextUtils.isEmpty(editText_city.getText().toString())) {
            editText_city.requestFocus();
        }
        if (TextUtils.isEmpty(editText_citycode.getText().toString())) {
            editText_citycode.requestFocus();
        }
        if (TextUtils.isEmpty(editText_direction.getText().toString())) {
            editText_direction.requestFocus();
        }
        if (TextUtils.isEmpty(editText_name.getText().toString())) {
            editText_name.requestFocus();
        }

        // Keyboard is requested only when a field still needs input; a fully filled form leaves it
        // closed.
        if (anyEditTextEmpty()){
            showKeyboard();
        }
    }

    /**
     * Checks if a field is empty and therefore the save button is enabled or not
     */
    private void checkEditTexts(){

        // Run on every text change and once at start-up, so the button state always reflects the
        // current five fields.
        if(anyEditTextEmpty()) {
            aq.id(R.id.btn_confirm).enabled(false);
        } else{
            aq.id(R.id.btn_confirm).enabled(true);
        }
    }

    /**
     * @return true if any field is empty
     */
    private boolean anyEditTextEmpty(){
        // TextUtils.isEmpty is true for null or zero length only, so a field holding just a space
        // counts as filled.
        return  TextUtils.isEmpty(editText_name.getText().toString()) ||
                TextUtils.isEmpty(editText_direction.getText().toString()) ||
                TextUtils.isEmpty(editText_citycode.getText().toString()) ||
                TextUtils.isEmpty(editText_city.getText().toString()) ||
                TextUtils.isEmpty(editText_cif.getText().toString());
    }

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        // Only a field that currently has focus has its window token used to hide the keyboard; if
        // none is focused nothing is hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(aq.id(R.id.editText_name).getView().hasFocus())
            inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.editText_name).getView().getWindowToken(), 0);

        if(aq.id(R.id.editText_direction).getView().hasFocus())
            inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.editText_direction).getView().getWindowToken(), 0);

        if(aq.id(R.id.editText_city).getView().hasFocus())
            inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.editText_city).getView().getWindowToken(), 0);

        if(aq.id(R.id.editText_citycode).getView().hasFocus())
            inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.editText_citycode).getView().getWindowToken(), 0);

        if(aq.id(R.id.editText_cif).getView().hasFocus())
            inputMethodManager.hideSoftInputFromWindow(aq.id(R.id.editText_cif).getView().getWindowToken(), 0);
    }

    private void showKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state: it shows it when hidden and hides it when
        // already visible.
        inputMethodManager.toggleSoftInput(0, 0);
    }

    private boolean needToReloadUserData(){
        // settingsExpirationTime is multiplied by 1000 to get milliseconds; for example 3600 gives
        // 3,600,000 ms, one hour.
        long userDataExpiredTimestamp = (userAccount.getUserData().settingsExpirationTime) * 1000;

        Date now = new Date();
        long timestampNow = now.getTime();
        // Without a recorded fetch date the current time is used, so for a non-negative expiry the
        // comparison below is false and the cache is used.
        long timeToCompareTo = userAccount.userDataFetchedDate != null ? userAccount.userDataFetchedDate.getTime() : now.getTime();

        // Reloads when the last fetch is older than the expiry window. Example: expiry 3600,
        // fetched at 10:00, now 11:30; 10:00 is before 10:30, so it reloads.
        if(timeToCompareTo < timestampNow - userDataExpiredTimestamp)
            return true;
        else
            return false;
    }

    //endregion
}
