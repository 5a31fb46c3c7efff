/*
 * Runs the login screen. It fills the username and password fields from saved data or from the
 * fragment arguments, lets the user pick a language, and resolves an installation (a City) before
 * it calls the login API. That resolution runs on a background thread. The thread reads
 * installations from the local database, can locate the user by GPS against stored installation
 * polygons, and reorders the candidate list. It then returns to the UI thread to fill the city
 * spinner and either log in or open a city or country selection screen. The inherited fields
 * cityId and cities are written by that thread and its pool tasks, and read by the spinner
 * listeners. The static loginWithCityId methods disable the inputs through startLogin, and the
 * error path re-enables them through finishLogin.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.location.Location;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse.City;
import com.telvero.privatelib.api.QueryLoginCityResponse.ZoneGis;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.C;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.LangUtils.LanguageCountry;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.db.SyncInstallationsGeometry;
import com.welreria.library.manager.UserCountryManager;
import com.welreria.library.utils.CountriesLoader.Country;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.CitiesAdapter;
import com.welreria.library.view.LanguageAdapter;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class UserLoginFragment extends UserLoginBaseFragment {

    /**
     * The API URL panel appears only after more taps on the login icon than this count. With 3,
     * taps one to three do nothing and every tap from the fourth on shows the panel. Only test
     * builds count these taps, in numTapsImageLogin.
     */
    private static final int NUM_TAPS_CHANGE_URL = 3;
    /**
     * Distance limit in kilometres, compared with GeomUtils.GetDistanceKM. An installation is
     * tested polygon by polygon only when its first geometry point is strictly closer than this,
     * so 24.9 qualifies and 25.0 does not.
     */
    private static final double MAX_DISTANCE_TO_INSTALLATION_TO_SEARCH_BY_GPS = 25.0;

    /**
     * Argument key read by initWithBundle. Its presence also makes that method fill the password,
     * uncheck save-password and build the notification intent.
     */
    private static final String PARAM_USER_NAME = "USER_NAME";
    private static final String PARAM_USER_PASSWORD = "USER_PASSWORD";
    private static final String PARAM_ALREADY_REGISTERED = "ALREADY_REGISTERED";
    private static final String PARAM_STAY_HERE = "PARAM_STAY_HERE";
    private static final int BIOMETRIC_INTENT_REQUEST_CODE = 84563;
    /**
     * At zero, the back button leaves through the activity. Any other value makes back call
     * displayLoginLayout, which sets this back to zero.
     */
    private int forgotType = 0;
    /**
     * login del usuario
     */
    private String userLogin;
    /**
     * password del usuario
     */
    private String userPassword;
    private CheckBox savePassword;
    /**
     * Built by initWithBundle from the fragment arguments and passed to every login call from this
     * screen. It stays null when no user name argument was given.
     */
    private Intent notifyIntent;
    /**
     * Read from the arguments. When true, the already-registered message is shown at the end of
     * onActivityCreated.
     */
    private boolean alreadyRegisteredUser = false;

    private Spinner spinnerLang;
    private Spinner spinnerCities;

    private EditText etUsername;
    private EditText etPassword;
    /**
     * True when onCreateView finds every auto-login condition met. It also gates the GPS search in
     * searchCurrentCity, and finishSearchCity resets it to false once the first search ends.
     */
    private boolean mDoAutologin;
    /**
     * Captured once in onCreateView from the stored logging-out flag. onResume uses it to decide
     * how the fields are revealed after a logout.
     */
    private boolean mUserIsLoginOut;
    /**
     * Recreated in every onResume with the current activity.
     */
    private IntegraApiClient client;

    /**
     * Variables para guardar la configuracion por defecto del window
     */
    int defaultSystemUiVisibility;
    int defaultSoftInputMode;

    private int numTapsImageLogin = 0;

    /**
     * Once true, an empty username no longer redirects to registration. Either that redirect
     * itself sets it or the stay-here argument does.
     */
    private boolean mComingFromRegister = false;

    /**
     * Country the final list is grouped around. Each search clears it, then sets it from the saved
     * installation or, when a GPS task matches, from the matched installation.
     */
    private String savedCityCountryId;

    /**
     * Kept so that a new search can interrupt one still running. An interrupted search ends
     * without touching the UI.
     */
    private Thread searchCurrentCityThread;
    private boolean isGPSMandatory = false;
    /**
     * Same list the language spinner adapter is built from, so a spinner position indexes it
     * directly in setLanguagePreferences.
     */
    private ArrayList<LanguageCountry> languageCountries;

    /**
     * The password is stored as an empty string. initWithBundle writes it into the password field
     * after the saved password was filled in, so the field ends up empty and save-password
     * unchecked.
     */
    public static UserLoginFragment getFragment(String userName, boolean alreadyRegistered) {
        UserLoginFragment fragment = new UserLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_USER_NAME, userName);
        bundle.putString(PARAM_USER_PASSWORD, "");
        bundle.putBoolean(PARAM_ALREADY_REGISTERED, alreadyRegistered);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Holds only the stay-here flag. Without a user name key, initWithBundle skips field and
     * intent setup and only reads this flag, which stops the automatic jump to registration on an
     * empty username.
     */
    public static UserLoginFragment getFragment(boolean isStayHere) {
        UserLoginFragment fragment = new UserLoginFragment();

        Bundle bundle = new Bundle();

        bundle.putBoolean(PARAM_STAY_HERE, isStayHere);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static void loginWithCityIdForChangeCountry(final String name, final String pass, final Integer cityId,
                                                       final boolean checked, final List<City> cities, final Integer countryId,
                                                       final AQuery aq, final Activity activity) {
        // Delegates with a fixed login source value, the given country id and no notification
        // intent.
        UserLoginFragment.loginWithCityId(name, pass, cityId, checked, cities, 1, countryId, aq, activity, null);
    }

    /**
     * Overload that sends no login source and no country id but keeps the notification intent.
     */
    public static void loginWithCityId(final String name, final String pass, final Integer cityId, final boolean checked,
                                       final List<City> cities, final AQuery aq, final Activity activity, Intent notifyIntent) {
        UserLoginFragment.loginWithCityId(name, pass, cityId, checked, cities, null, null, aq, activity, notifyIntent);
    }

    /**
     * As above, also without a notification intent.
     */
    public static void loginWithCityId(final String name, final String pass, final Integer cityId, final boolean checked,
                                       final List<City> cities, final AQuery aq, final Activity activity) {
        loginWithCityId(name, pass, cityId, checked, cities, null, null, aq, activity, null);
    }

    /**
     * Sends the login request for one installation and does nothing without an activity. The
     * inputs stay disabled until manageLoginResponse takes over on success. On failure, the error
     * path re-enables them, shows the server error and dismisses the progress dialog.
     */
    public static void loginWithCityId(final String name, final String pass, final Integer cityId, final boolean checked,
                                       final List<City> cities, Integer loginSource, Integer countryId, final AQuery aq,
                                       final Activity activity, final Intent notifyIntent) {
        if (activity == null) {
            return;
        }
        // Tags the device in Bugfender with the entered email before the request goes out.
        Bugfender.setDeviceString("user email", name);
        // To ensure that the user email is sent to the backend immediately
        Bugfender.forceSendOnce();
        startLogin(aq);
        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.queryLoginCity(name, pass, cityId, checked, loginSource, countryId, new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {
            @Override
            public void callback(QueryLoginCityResponse response) {
                // Clears the logging-out flag that onCreateView reads, whatever the response
                // contains, before the response is handled.
                CommonDataSaver.getInstance().clearUserIsLoggingOut();
                // String.valueOf turns the Integer into text, so a null city id is passed on as
                // the string null.
                manageLoginResponse(response, name, pass, String.valueOf(cityId), checked, cities, (ProgressWindowDialog) null, aq, activity, notifyIntent);
            }

            @Override
            public void error() {
                // Re-enables the inputs and reveals the fields before the error message is shown.
                UserLoginFragment.finishLogin(aq, activity);
                reportError(R.string.error_server, activity);
                aq.dismiss((ProgressWindowDialog) null);
            }
        });

    }

    /**
     * En este metodo hacemos todo lo que es necesario hacer al logearnos y
     * recepcionar los datos
     *
     * @param response respuesta del servidor
     * @param activity activity base
     */
    public static void doWorkAfterLogin(QueryLoginCityResponse response, Activity activity) {
        //sincronizamos los datos relativos a los parkings
        UserParkCurrentParkingFragment.updateParkingOperations(response.getUserData().userParks, response.utcoffset, activity);
    }

    public static void gotoSelectCity(String userName, String password, boolean savePassword, List<City> cities, Activity
            activity) {
        // Storing -1 clears the remembered installation. The next city search then finds no saved
        // city and does not fall back to one.
        UserLoginInformationSaver.getInstance().saveUserCitySelection(-1);
        UserLoginSelectCityFragment fragment = UserLoginSelectCityFragment.getFragment(userName, password, savePassword,
                false, cities);

        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(fragment);
        }
    }

    /**
     * Get available installations in app for a country
     *
     * @param countryId Country Id
     * @return Installations List
     */
    public static List<City> getAvailableInstallationsForCountry(String countryId, Activity activity) {
        // Each database installation for the country becomes a City. installationId must parse as
        // an integer, otherwise parseInt throws NumberFormatException.
        List<City> cities = new ArrayList<>();

        List<SyncInstallations> availableInstallations = getAvailableDBInstallations(countryId, activity);
        for (SyncInstallations installation : availableInstallations) {
            City city = new City();
            city.setId(Integer.parseInt(installation.installationId));
            city.setName(installation.installationDescription);
            city.setCountryId(countryId);

            cities.add(city);
        }

        return cities;
    }

    /**
     * Get available installations in app for a country
     *
     * @param countryId Country Id
     * @return Installations List
     */
    public static List<SyncInstallations> getAvailableDBInstallations(String countryId, Activity activity) {
        List<SyncInstallations> cities = new ArrayList<SyncInstallations>();
        try {
            SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO();
            cities = syncInstallationsDAO.getInstallationsByCountryId(countryId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cities;
    }

    /**
     * Disables the login button, both input layouts, forgot-password and sign-up, so no second
     * attempt can start while one runs. finishLogin reverses each of these calls.
     */
    public static void startLogin(AQuery aq) {
        aq.id(R.id.btn_login).enabled(false);
        aq.id(R.id.edit_user_name_layout).clickable(false);
        aq.id(R.id.edit_user_name_layout).enabled(false);
        aq.id(R.id.edit_password_layout).clickable(false);
        aq.id(R.id.edit_password_layout).enabled(false);
        aq.id(R.id.text_forgot_password).enabled(false);
        aq.id(R.id.create_new_user).enabled(false);
    }

    public static void finishLogin(AQuery aq, Activity activity) {
        aq.id(R.id.btn_login).enabled(true);
        aq.id(R.id.edit_user_name_layout).clickable(true);
        aq.id(R.id.edit_user_name_layout).enabled(true);
        aq.id(R.id.edit_password_layout).clickable(true);
        aq.id(R.id.edit_password_layout).enabled(true);
        aq.id(R.id.text_forgot_password).enabled(true);
        aq.id(R.id.create_new_user).enabled(true);

        // Re-enabling also reveals the input fields, because an attempt may have started behind
        // the splash.
        hideSplash(aq, activity);
    }

    /**
     * Funcion que muestra el layout del login una vez ha sido completada la
     * animacion
     */
    private static void hideSplash(AQuery aq, Activity activity) {
        // The fields are shown for every flavour. Only flavours with a login animation also hide
        // the animation and the city progress indicator, so other call sites hide the indicator
        // themselves after finishLogin.
        aq.id(R.id.linearlayout_input_fields).visible();

        if (!FlavourUtils.hasLoginAnimation()) {
            return;
        }

        ((FragmentsSwitcher) activity).hideAnimation();

        aq.id(R.id.progress_searching_city).gone();
    }

    /**
     * Stores the save-password choice, then validates the fields. If both are filled, it starts
     * the city search, which ends in the actual login call on the UI thread. An empty username is
     * reported before an empty password, and focus moves to the first empty field.
     */
    @Override
    public void doLogin() {
        String username = aq.id(R.id.edit_user_name).getText().toString();
        String pass = aq.id(R.id.edit_password).getText().toString();

        UserLoginInformationSaver.getInstance().setSaveInfo(isSavePasswordChecked());

        if (!TextUtils.isEmpty(username)) {
            if (!TextUtils.isEmpty(pass)) {

                // Primero intentaremos tirar con la ciudad por defecto
                searchCurrentCity();
            } else {
                reportError(R.string.ul_error_empty_password);
                aq.id(R.id.edit_password).getView().requestFocus();
            }
        } else {
            reportError(R.string.ul_error_empty_user_name);
            aq.id(R.id.edit_user_name).getView().requestFocus();
        }
    }

    /**
     * Called by both text watchers on every edit. The button is enabled only while both fields
     * hold text; for example, typing the first character into an empty password enables it when a
     * username is present.
     */
    @Override
    public void checkAllInputs() {
        TextView tvUsername, tvPswd;
        tvUsername = aq.id(R.id.edit_user_name).getTextView();
        tvPswd = aq.id(R.id.edit_password).getTextView();

        aq.id(R.id.btn_login).enabled(!TextUtils.isEmpty(tvUsername.getText()) && !TextUtils.isEmpty(tvPswd.getText()));
    }

    @Override
    public void hideCitySpinner() {
        aq.id(R.id.sp_city).gone();
    }

    @Override
    public boolean isSavePasswordChecked() {
        return savePassword.isChecked();
    }

    /**
     * Rebuilds the city spinner from the current list. With no chosen city (-1), a placeholder
     * with id -1 is put first unless the first entry already is one. For example, [A(5)] becomes
     * [placeholder(-1), A(5)], and an empty list becomes [placeholder]. With a chosen city, the
     * spinner is moved to it.
     */
    @Override
    public void reloadSpinnerCities() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            if (cityId == -1) {
                // Add the "select a city" option at the top if it is not there yet
                if (cities != null && (cities.isEmpty() || cities.get(0) == null || cities.get(0).getId() != -1)) {
                    City selectCityOption = new City();
                    selectCityOption.setId(-1);
                    selectCityOption.setName(getResources().getString(R.string.city_selection));
                    cities.add(0, selectCityOption);
                }
            }

            CitiesAdapter citiesAdapter = new CitiesAdapter(activity, cities);
            spinnerCities.setAdapter(citiesAdapter);
            spinnerCities.setEnabled(true);

            // An id not found in the list leaves the adapter's default selection, since
            // setChosenCityWithId then returns false without selecting.
            if (cityId != -1) {
                setChosenCityWithId(cityId);
            }
        }
    }

    /**
     * Scans a snapshot of the list, so the index given to the spinner matches the list as it was
     * when the scan began. The first entry with the id wins. Returns false when cities is null or
     * holds no such id.
     */
    @Override
    public boolean setChosenCityWithId(int id) {
        if (cities != null) {
            List<City> citiesCopy = new ArrayList<>(cities);
            for (City city : citiesCopy) {
                if (id == city.getId()) {
                    spinnerCities.setSelection(citiesCopy.indexOf(city));
                    return true;
                }
            }
        }
        return false;
    }

    private AdapterView.OnItemSelectedListener spinnerCitiesOnItemSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(android.widget.AdapterView<?> adapter, View view, int position, long id) {
            // Mirrors the spinner position into cityId. The size check skips positions beyond the
            // current list, which the search thread can replace.
            if (cities != null && position < cities.size()) {
                cityId = cities.get(position).getId();
            }
        }

        public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
        }
    };

    /**
     * Every language pick goes through setLanguagePreferences, which applies and stores it.
     */
    private AdapterView.OnItemSelectedListener spinnerComboOnItemSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(android.widget.AdapterView<?> adapter, View view, int position, long id) {
            setLanguagePreferences(position);
        }

        public void onNothingSelected(android.widget.AdapterView arg0) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        CommonDataSaver commonDataSaver = CommonDataSaver.getInstance();
        UserLoginInformationSaver loginInfoSaver = UserLoginInformationSaver.getInstance();
        // The logging-out flag is read once here and cached. A later login response clears the
        // stored flag, but this fragment keeps the value it started with.
        mUserIsLoginOut = commonDataSaver.getUserIsLoggingOut();
        // Bandera para realizar el auto-login la aplicación
        mDoAutologin = !commonDataSaver.getUserIsLoggingOut() &&     // El usuario no viene de cerrar sesión
                !commonDataSaver.getUserAutoLogged() && // El usuario no se ha logueado automaticamente todavia
                !TextUtils.isEmpty(commonDataSaver.getUserCountry()) && // El usuario se ha logueado con anterioridad en esta aplicación
                loginInfoSaver.getSaveInfo() && // El usuario tiene activado que se guarde su user-password
                !TextUtils.isEmpty(loginInfoSaver.getCurrentUserLogin()) && // Esta guardado el username y el password
                !TextUtils.isEmpty(loginInfoSaver.getCurrentUserPass());
        isGPSMandatory = AppConfigurationManager.getInstance().getConfiguration().isGPSMandatory;

        hideVirtualKeyboardOnViewClick(rootView);

        // A view holds a single touch listener, so this one replaces the listener
        // hideVirtualKeyboardOnViewClick just set. It hides the keyboard through
        // InputMethodManager, clears focus and consumes every touch on the root.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                v.clearFocus();
                return true;
            }
        });

        return rootView;
    }

    /**
     * Wires the listeners, saves the window state, sets up the language spinner and the test-only
     * URL panel, then fills the fields. Saved credentials are applied before the arguments, so the
     * arguments win. etUsername and etPassword exist only after configureEditTexts, so their hints
     * are set after that call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();

        // Quitamos las barras de progreso
        aq.id(R.id.progress_searching_city).gone();

        // Seteamos los listeners necesarios
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.text_forgot_password).clicked(clickListener);
        aq.id(R.id.create_new_user).clicked(clickListener);
        aq.id(R.id.login_view_container).clicked(clickListener);
        aq.id(R.id.relativelayout_login_animation).clicked(clickListener);
        spinnerLang = aq.id(R.id.sp_lang).getSpinner();
        spinnerCities = aq.id(R.id.sp_city).getSpinner();
        savePassword = aq.id(R.id.chbx_save_password).getCheckBox();
        aq.id(R.id.text_version).text(IntegraApp.getAppVersion());

        // Managing windows
        Window w = activity.getWindow();
        // Both values are captured before FlavourUtils reconfigures the window, and onDestroyView
        // writes them back.
        defaultSystemUiVisibility = w.getDecorView().getSystemUiVisibility();
        defaultSoftInputMode = w.getAttributes().softInputMode;

        // Ajustamos los diferentes paneles
        FlavourUtils.configureLoginFragmentScreen(activity);
        setStatusBarColor(FlavourUtils.getDefaultStatusBarColor());

        spinnerCities.setOnItemSelectedListener(spinnerCitiesOnItemSelected);

        //INITIALIZING LANGUAGE SPINNER
        languageCountries = LangUtils.getLanguageCountries();
        // The stored user locale goes through LangUtils validation and becomes the JVM default
        // before the adapter is built.
        Locale currentLocale = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale());
        Locale.setDefault(currentLocale);

        LanguageAdapter languageAdapter = new LanguageAdapter(activity, languageCountries);
        spinnerLang.setAdapter(languageAdapter);
        spinnerLang.setOnItemSelectedListener(spinnerComboOnItemSelected);

        Integer selectedIndex = 0;

        // The loop does not stop at a match, so the last entry whose language equals the current
        // one is selected. With no match, index 0 is used.
        for (LanguageCountry langCountry : languageCountries) {
            if (langCountry.getLocale().getLanguage().equals(currentLocale.getLanguage())) {
                // Find default language (that one of the current locale)
                selectedIndex = languageCountries.indexOf(langCountry);
            }
        }

        spinnerLang.setSelection(selectedIndex);

        TextView sign_up = aq.id(R.id.create_new_user).getTextView();
        sign_up.setPaintFlags(sign_up.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView forgot_password = aq.id(R.id.text_forgot_password).getTextView();
        forgot_password.setPaintFlags(forgot_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        aq.id(R.id.layout_save_password).clicked(clickListener);

        aq.id(R.id.iconLogin).clicked(clickListener);
        aq.id(R.id.linearLayoutUrlConfig).gone();

        // Only test builds wire the URL buttons and prefill the field, using the saved URL or
        // C.API_URL when none was saved. In other builds the panel stays gone.
        if (IntegraApp.isTestBuild()) {
            aq.id(R.id.buttonChangeUrl).clicked(clickListener);
            aq.id(R.id.buttonResetUrl).clicked(clickListener);

            // Load any saved url
            String saved = AppConfigurationManager.getInstance().getSavedAPIURL();
            if (TextUtils.isEmpty(saved)) {
                saved = C.API_URL;
            }
            aq.id(R.id.editTextUrl).text(saved);
        }

        putUserInfoInFieldsIfNeed();

        // Copio la ciudad que viene de las notificaciones
        initWithBundle(getArguments());

        aq.id(R.id.iconLogin).visible();
        // El boton de login comienza pulsable
        aq.id(R.id.btn_login).enabled(true);
        // Configure edittexts once content is initialized with values
        configureEditTexts();

        // One span object covers the whole of both hints, so both render in the regular Poppins
        // font.
        CustomTypefaceSpan font = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString legalEmailMsg = new SpannableString(getResources().getString(R.string.legal_terms_email));
        legalEmailMsg.setSpan(font, 0, legalEmailMsg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        etUsername.setHint(legalEmailMsg);
        SpannableString passwordHint = new SpannableString(getResources().getString(R.string.password_hint));
        passwordHint.setSpan(font, 0, passwordHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        etPassword.setHint(passwordHint);


        // An empty username without the stay-here flag sends the user straight to registration.
        // Setting the flag first stops a second redirect while this fragment instance lives.
        if (etUsername.getText().toString().isEmpty() && !mComingFromRegister) {
            // Fast track left drawer Registration
            mComingFromRegister = true;
            createAccount();
        }

        // just warn user that he has to login with this account after valdiation (That's why he left the register screen)
        showAlreadyRegisteredMessage(alreadyRegisteredUser);
    }

    ;

    @Override
    public void onResume() {
        super.onResume();

        client = new IntegraApiClient(getActivity());
        // Controlamos si realizamos el auto-login del usuario
        if (mDoAutologin) {
            // Reveals the fields, shows the splash for animated flavours and starts the city
            // search. Once a city is resolved, the search logs in without a tap.
            hideSplash(aq, getActivity());
            startLoginProcess();
        }
        //Si hicimos logout el usuario debe usar BOMBA
        if (mUserIsLoginOut) {
            // bomba si lo tenemos activado
            UserLoginInformationSaver loginInfoSaver = UserLoginInformationSaver.getInstance();
            boolean biometricsAvailable = checkBiometricAvailable();
            if (biometricsAvailable && loginInfoSaver.getSaveInfo()) {
                aq.id(R.id.linearlayout_input_fields).gone();
                showBiometricAuthDialog();
            } else {
                hideSplash(aq, getActivity());
            }

        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LoginScreen.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before any click is handled, including clicks that open other
            // screens.
            hideKeyboard();

            final int viewId = v.getId();

            if (viewId == R.id.btn_back) {
                // At zero, the activity's back handling leaves this screen; otherwise back only
                // resets the login state.
                if (forgotType == 0) {
                    ((FragmentsSwitcher) getActivity()).back();
                } else {
                    displayLoginLayout();
                }
            } else if (viewId == R.id.text_forgot_password) {
                forgotPassword();
            } else if (viewId == R.id.create_new_user) {
                createAccount();
            } else if (viewId == R.id.layout_save_password) {
                // The row around the checkbox toggles it, so taps on the label also change the
                // save-password choice.
                CheckBox checkboxSavePassword = aq.id(R.id.chbx_save_password).getCheckBox();
                checkboxSavePassword.setChecked(!checkboxSavePassword.isChecked());
            } else if (viewId == R.id.login_view_container) {
                // Tapping the container or the animation dismisses the splash early.
                hideSplash(aq, getActivity());
            } else if (viewId == R.id.relativelayout_login_animation) {
                hideSplash(aq, getActivity());
            }

            if (IntegraApp.isTestBuild()) {
                if (viewId == R.id.iconLogin) {
                    numTapsImageLogin++;
                    if (numTapsImageLogin > NUM_TAPS_CHANGE_URL) {
                        aq.id(R.id.linearLayoutUrlConfig).visible();
                    }
                } else if (viewId == R.id.buttonResetUrl) {
                    // Passing null clears the override and the saved URL. As the toast says, the
                    // default URL applies after a restart.
                    changeUrl(null);
                    aq.id(R.id.editTextUrl).text("");
                    aq.id(R.id.linearLayoutUrlConfig).gone();

                    Toast.showToast(getActivity(), "Restart the app to load default API url.");
                } else if (viewId == R.id.buttonChangeUrl) {
                    // Surrounding whitespace is trimmed. An empty field is passed on as an empty
                    // string, not null, so it still counts as a manual change.
                    changeUrl(aq.id(R.id.editTextUrl).getText().toString().trim());
                    aq.id(R.id.linearLayoutUrlConfig).gone();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful WrongCityActivity result with a real id (not -1) has any effect. The
        // new id replaces cityId, the -1 placeholder is dropped, and the login is sent with the
        // current field values.
        if (requestCode == WrongCityActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int newCityId = data.getIntExtra(WrongCityActivity.EXTRA_CITY_ID, -1);
            if (newCityId != -1) {
                String username = aq.id(R.id.edit_user_name).getText().toString();
                String pass = aq.id(R.id.edit_password).getText().toString();

                cityId = newCityId;

                if ((cities.size() > 0) && (cities.get(0).getId() == -1)) {
                    cities.remove(0);
                }

                loginWithCityId(username, pass, newCityId, isSavePasswordChecked(), cities, aq, getActivity(), notifyIntent);

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final Activity activity = getActivity();

        if (activity != null) {
            Window w = activity.getWindow();

            // Restores the window settings captured in onActivityCreated.
            w.setSoftInputMode(defaultSoftInputMode);
            w.getDecorView().setSystemUiVisibility(defaultSystemUiVisibility);
        }

    }

    private void showAlreadyRegisteredMessage(boolean isRecentlyRegistered) {
        if (isRecentlyRegistered) {
            aq.id(R.id.linear_layout_already_registered).visible();
        } else {
            aq.id(R.id.linear_layout_already_registered).gone();
        }
    }

    /**
     * Realiza el inicio del login de usuario, visualizando el splash de login si
     * el autologin esta activo
     */
    private void startLoginProcess() {
        showAnimationSplash();

        searchCurrentCity();
    }

    private void showBiometricAuthDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Executor executor = ContextCompat.getMainExecutor(activity);
        final BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                UserLoginFragment.hideSplash(aq, activity);
                aq.id(R.id.edit_password).text("");
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                UserLoginFragment.this.startLoginProcess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Muestra el Splash de login
     */
    private void showAnimationSplash() {
        // Flavours without a login animation show nothing, and a detached fragment skips the call.
        if (!FlavourUtils.hasLoginAnimation()) return;

        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

        if (activity != null) {
            activity.showAnimationLogin();
        }
    }

    private void setDimension(VideoView view) {
        float videoProportion = getVideoProportion();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float screenProportion = (float) screenHeight / (float) screenWidth;
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (videoProportion < screenProportion) {
            lp.height = screenHeight;
            lp.width = (int) ((float) screenHeight / videoProportion);
        } else {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth * videoProportion);
        }
        view.setLayoutParams(lp);
    }

    private void configureEditTexts() {
        // The fields are first assigned here, so any code that uses etUsername or etPassword must
        // run after this call.
        etUsername = aq.id(R.id.edit_user_name).getEditText();
        etPassword = aq.id(R.id.edit_password).getEditText();

        etUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or an Enter or D-pad-center key press, only hides the keyboard; logging in
                // still needs the button. When no KeyEvent is delivered, the condition fails and
                // false is returned, leaving the action to the default handling.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE ||
                                (event.getAction() == KeyEvent.ACTION_DOWN &&
                                        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();

                    return true;
                }
                return false;
            }
        });

        // Scrolls the login ScrollView to the bottom on a tap, but only if the field already has
        // focus. The focus listener below covers the first tap.
        etUsername.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etUsername.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });

        etUsername.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE ||
                                (event.getAction() == KeyEvent.ACTION_DOWN &&
                                        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();

                    return true;
                }
                return false;
            }
        });

        etPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etPassword.hasFocus()) {
                    manageScrollPosition();
                }
            }
        });

        etPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    manageScrollPosition();
                }
            }
        });

        // Both watchers re-evaluate the login button on every change, so the button tracks the
        // fields as the user types.
        aq.id(R.id.edit_user_name).getTextView().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkAllInputs();
            }
        });
        aq.id(R.id.edit_password).getTextView().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkAllInputs();
            }
        });
    }

    //sets language preferences for app
    private void setLanguagePreferences(int position) {
        Configuration config = new Configuration();

        // The position indexes languageCountries because the spinner adapter was built from that
        // list. For an entry with a null locale, nothing is changed or saved.
        Locale locale = languageCountries.get(position).getLocale();

        // Makes the locale the default and pushes it into the resource configuration, then
        // refreshes the visible labels. Storing locale.toString() lets onActivityCreated start the
        // next session in this language.
        if (locale != null) {
            config.locale = locale;
            // Sets locale to locale given as param
            Locale.setDefault(locale);
            // Inflate configuracion
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            //UpDate language-dependent texts
            updateTexts();
            // Save user locale so in next log in will have this locale
            UserLoginInformationSaver.getInstance().saveUserLocale(locale.toString());
        }
    }

    // updates texts depending on language
    private void updateTexts() {
        //Update Labels Texts with locale
        aq.id(R.id.edit_user_name).getEditText().setHint(R.string.user_name_hint);
        // Labels loaded before the change keep their old strings, so each is reassigned from
        // resources. The username hint becomes user_name_hint here, not the styled legal-terms
        // hint set in onActivityCreated.
        aq.id(R.id.edit_password).getEditText().setHint(R.string.password_hint);

        aq.id(R.id.text_forgot_password).text(R.string.ul_forgot_password);
        aq.id(R.id.remember_me).text(R.string.ul_save_password);
        aq.id(R.id.button_text).text(R.string.login);
        aq.id(R.id.create_new_user).text(R.string.create_new_user);
    }

    /**
     * Añade el oyente del botón enter para teclados virtuales
     *
     * @param editText EditText al cual asociamos el listener
     */
    private void initEditTextWithEnterAction(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE ||
                                (event.getAction() == KeyEvent.ACTION_DOWN &&
                                        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    doLogin();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Configura el view parent para que cuando sea clickado oculte los teclados virtuales
     *
     * @param parentView view padre en el que estan los controles de hijos
     */
    private void hideVirtualKeyboardOnViewClick(View parentView) {
        // Every touch on the view hides the keyboard, clears focus and is consumed.
        parentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                hideKeyboard();
                v.clearFocus();
                return true;
            }
        });
    }

    private void manageScrollPosition() {
        // Seteamos el scroll a la posicion derecha
        UiUtils.moveScrollViewToBottom((ScrollView) aq.id(R.id.scrollView_login).getView());
    }

    /**
     * Inicializa los campos del fragmento con los datos de entrada
     *
     * @param pArgs datos de entrada al fragmento
     */
    private void initWithBundle(Bundle pArgs) {
        // Miramos si hemos venido con parametros al entrar a este fragmento
        if (pArgs != null) {
            // Only a user name argument enters this block; the arguments from getFragment(boolean)
            // never do.
            if (pArgs.containsKey(PARAM_USER_NAME)) {
                // getString with a default keeps the current value when the stored value is null.
                userLogin = pArgs.getString(PARAM_USER_NAME, userLogin);
                aq.id(R.id.edit_user_name).text(userLogin);

                userPassword = pArgs.getString(PARAM_USER_PASSWORD, userPassword);
                aq.id(R.id.edit_password).text(userPassword);

                // Arguments always leave save-password unchecked, overriding the saved choice
                // applied earlier by putUserInfoInFieldsIfNeed.
                savePassword.setChecked(false);

                alreadyRegisteredUser = pArgs.getBoolean(PARAM_ALREADY_REGISTERED, false);

                // A missing or non-numeric city_id is ignored and cityId keeps its value; the
                // parse exception is swallowed.
                try {
                    cityId = Integer.parseInt(pArgs.getString("city_id"));
                } catch (Exception e) {
                }

                // Every argument is copied as an extra, with FLAG_ACTIVITY_NEW_TASK set, and the
                // intent is handed to the later login calls.
                notifyIntent = new Intent(getActivity(), HomeCommonActivity.class);
                notifyIntent.setAction("notification");
                notifyIntent.putExtras(pArgs);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            }
            // OR keeps an earlier true, such as one set by the registration redirect.
            mComingFromRegister = mComingFromRegister || pArgs.getBoolean(PARAM_STAY_HERE, false);
        }
    }

    /**
     * Function to change dynamically the API URL
     *
     * @param newUrl New URL of the API service
     */
    private void changeUrl(String newUrl) {
        // Sets the URL used by C and releases the shared database helper. It then persists the URL
        // and records how it was set: a non-null value is marked as a manual change, and null
        // clears that mark.
        C.setApiUrl(newUrl);
        OpenDatabaseHelper.releaseHelper();

        AppConfigurationManager.getInstance().saveAPIURL(newUrl);

        if (newUrl != null) {
            AppConfigurationManager.getInstance().saveAPIURLChangedManually(true);
        } else {
            AppConfigurationManager.getInstance().saveAPIURLChangedManually(false);
        }
    }

    /**
     * Metodo que rellena con los datos guardados del usuario los campos calculando
     * su estado
     */
    private void putUserInfoInFieldsIfNeed() {
        // The saved password is applied only when save-info is on, and the checkbox mirrors that
        // setting. The username comes from userLogin if it is already set, otherwise from the
        // saved login. initWithBundle runs afterwards and can still overwrite both fields.
        UserLoginInformationSaver loginInfoSaver = UserLoginInformationSaver.getInstance();

        boolean saveInfoExpected = loginInfoSaver.getSaveInfo();
        if (saveInfoExpected) {
            String pswd = loginInfoSaver.getCurrentUserPass();
            aq.id(R.id.edit_password).text(pswd);
        }

        savePassword.setChecked(saveInfoExpected);

        if (TextUtils.isEmpty(userLogin)) {
            userLogin = loginInfoSaver.getCurrentUserLogin();
        }

        aq.id(R.id.edit_user_name).text(userLogin == null ? "" : userLogin);

        // A password the fragment already holds from earlier arguments takes precedence over the
        // saved one.
        if (!TextUtils.isEmpty(userPassword)) {
            aq.id(R.id.edit_password).text(userPassword);
        }
    }

    private void gotoSelectCountry(String userName, String password, boolean savePassword, List<City> cities, Activity
            activity) {
        UserLoginSelectCountryFragment fragment = UserLoginSelectCountryFragment.getFragment(userName, password, savePassword, cities);

        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(fragment, false);
        }
    }

    /**
     * Function that gets the user's last country and default country and show the next screen selecting as a default the former
     */
    private void gotoNextScreen(String userName, String password) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // With a remembered country for this username, the city picker opens with that country's
        // installations from the local database. Otherwise the country picker opens with the list
        // from the last search, whose placeholder proceedToLogin already removed.
        Country userLastCountry = UserCountryManager.latestUserUserCountry(userName, activity);

        if (userLastCountry != null) {
            List<QueryLoginCityResponse.City> installations = getAvailableInstallationsForCountry(String.valueOf(userLastCountry.getId()), getActivity());

            gotoSelectCity(userName, password, isSavePasswordChecked(), installations, activity);
        } else {
            gotoSelectCountry(userName, password, isSavePasswordChecked(), cities, activity);
        }
    }

    /**
     * Function to proceed with login with city selected
     */
    private void proceedToLogin() {
        // Runs on the UI thread from finishSearchCity once the fields have passed validation. If
        // the search left cities null, nothing happens.
        String username = aq.id(R.id.edit_user_name).getText().toString();
        String pass = aq.id(R.id.edit_password).getText().toString();

        hideKeyboard();

        // Solo haremos esto si existe el array de ciudades
        if (cities != null) {
            // With no chosen city (null or -1), the placeholder is dropped so that the next screen
            // gets only real installations.
            if (cityId == null || cityId == -1) {
                if ((cities.size() > 0) && (cities.get(0).getId() == -1)) {
                    cities.remove(0);
                }
                gotoNextScreen(username, pass);

            } else {
                // Primero vemos si el usuario tiene ciudad seleccionada
                if (cityId != -1 && cityIdByGPS != -1 && !cityId.equals(cityIdByGPS)) {
                    // A chosen city that differs from a known GPS city goes to the mismatch prompt
                    // instead of logging in. For example, cityId 12 with cityIdByGPS 7 opens the
                    // prompt, while cityIdByGPS -1 logs into 12 directly.
                    showSelectedCityDifferentFromServerCity(cityId, cityIdByGPS);
                } else {
                    if ((cities.size() > 0) && (cities.get(0).getId() == -1)) {
                        cities.remove(0);
                    }

                    loginWithCityId(username, pass, cityId, isSavePasswordChecked(), cities, aq, getActivity(), notifyIntent);
                }
            }
        }
    }

    private boolean isInstallationGeometryInDistanceRange(SyncInstallations city, SyncInstallationsGeometry geomPoint, LatLng location) {
        //Checking distance with the city site, only points closer than 25 km are in range
        LatLng cityLatLng = new LatLng(geomPoint.latitude, geomPoint.longitude);
        // Straight-line distance in kilometres from one stored geometry point to the user. For
        // example, 24.9 returns true and 25.0 returns false.
        double distance = GeomUtils.GetDistanceKM(cityLatLng, location);
        Log.d(TAG, String.format("Distance to city %s: %f", city.installationDescription, distance));
        if (distance < MAX_DISTANCE_TO_INSTALLATION_TO_SEARCH_BY_GPS) {
            return true;
        }
        return false;

    }

    /**
     * Groups the installation's geometry rows into polygons and returns true once the user's
     * location falls inside one. Example: rows from polygon 1 (a, b, c) then polygon 2 (d, e),
     * with a within range. Row a starts [a], and b and c are appended. d carries a new number, so
     * [a, b, c] is tested; if that misses, [d] starts and e is appended. After the loop, [d, e] is
     * tested.
     */
    private boolean checkIfUserIsInCity(SyncInstallations city, LatLng location, Activity activity) throws SQLException {
        Log.d(TAG, "Analyzing city for GPS: " + city.installationDescription);
        List<ZoneGis.ServerGeoPoint> geomPoints = null;
        boolean result = false;
        int lastPolygon = -1;
        boolean tooFar = false;


        // Rows are expected to arrive grouped by polygon number. A number that reappears after
        // another one starts a new, separate polygon.
        List<SyncInstallationsGeometry> installationsGeometries = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsGeometryDAO().getByInstallationId(city.installationId);
        if (installationsGeometries != null) {
            for (SyncInstallationsGeometry installationsGeometry : installationsGeometries) {
                // Only the first row is ever distance-checked. Once it is in range the flag stays
                // set, and later rows are handled without a distance test.
                if (tooFar || isInstallationGeometryInDistanceRange(city, installationsGeometry, location)) {
                    //If any point from this polygon is under the range
                    tooFar = true;
                    // Same polygon as the previous row, so the point is appended. A list always
                    // exists here, because it is created together with lastPolygon.
                    if (lastPolygon == installationsGeometry.polygonNumber) {
                        //Adding points from same polygon, empty 1 point polygon are in different polygon
                        if (geomPoints != null) {
                            ZoneGis.ServerGeoPoint geoPoint = new ZoneGis.ServerGeoPoint();
                            geoPoint.latitude = installationsGeometry.latitude;
                            geoPoint.longitude = installationsGeometry.longitude;
                            geomPoints.add(geoPoint);
                        }
                        continue;
                    } else {
                        // A new polygon number closes the previous polygon and tests it. A hit
                        // ends the loop with result true.
                        if (geomPoints != null) {
                            result = checkPointInPolygon(geomPoints, location, city, lastPolygon);
                            if (result) {
                                // If any polygon is true then break, user is in this city
                                break;
                            }
                        }
                        lastPolygon = installationsGeometry.polygonNumber;
                        //First point for this polygon number
                        geomPoints = new ArrayList<>();
                        ZoneGis.ServerGeoPoint geoPoint = new ZoneGis.ServerGeoPoint();
                        geoPoint.latitude = installationsGeometry.latitude;
                        geoPoint.longitude = installationsGeometry.longitude;
                        geomPoints.add(geoPoint);
                    }
                } else {
                    // Reached only by the first row when it is 25 km or more away, so the
                    // installation is skipped with false.
                    Log.d(TAG, String.format("Skipping city %s because it is too far.", city.installationDescription));
                    break;
                }
            }


            // The last polygon is never closed inside the loop, so it is tested here. This is
            // skipped when a hit already ended the loop or no row was in range.
            if (!result && (lastPolygon != -1)) {
                result = checkPointInPolygon(geomPoints, location, city, lastPolygon);
            }
        }
        Log.d(TAG, String.format("User is in %s: %b", city.installationDescription, result));
        return result;
    }

    /**
     * Function to search in which city the user resides and login with it
     */
    private void searchCurrentCity() {
        // Disables the inputs and points the API at the user's last country when one is known. It
        // then shows the progress indicator and sets cityId to the flavour default before the
        // background search starts. finishSearchCity, or the error handler, brings the UI back.
        hideCitySpinner();
        startLogin(aq);

        Country userCountry = UserCountryManager.latestUserUserCountry(aq.id(R.id.edit_user_name).getText().toString(), getActivity());
        if (userCountry != null) {
            UserRegisterEmailFragment.configureAPIURLForCountry(userCountry);
        }

        aq.id(R.id.progress_searching_city).visible();


        // Posteriormente, buscamos cual es el cityId correspondiente
        cityId = FlavourUtils.getDefaultLoginCityId();
        final Activity activity = getActivity();
        // A search still running is interrupted. Its sleep then throws InterruptedException, and
        // that search ends without touching the UI.
        if (searchCurrentCityThread != null && searchCurrentCityThread.isAlive()) {
            searchCurrentCityThread.interrupt();
        }

        final FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
        final UserLoginFragment fragment = this;
        searchCurrentCityThread = new Thread(() -> {
            try {
                // Runs on the background thread, so any wait in this call does not block the UI.
                UserLoginBaseFragment.waitForSyncService(switcher);
                SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO();
                String countryCode = CommonDataSaver.getInstance().getUserCountry();

                // Uses the installations of the stored user country, or all installations when no
                // country is stored. An empty country result also falls back to all installations.
                List<SyncInstallations> installations = TextUtils.isEmpty(countryCode) ? syncInstallationsDAO.getInstallations() : syncInstallationsDAO.getInstallationsByCountryId(countryCode);
                if (installations.isEmpty()) installations = syncInstallationsDAO.getInstallations();
                // The list is rebuilt from scratch on every search, replacing what the spinner
                // showed before.
                fragment.cities = new ArrayList<>();

                //get last user city selection going the user searched by GPS and reset value
                int savedCityId = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();
                // Becomes true only if the saved installation is still among the loaded
                // installations.
                boolean citySavedAvailable = false;
                fragment.savedCityCountryId = null;

                Log.d(TAG, "Trying to geolocate the user...");
                Location location = LocationSmartManager.getInstance().getLocation();

                //Si no tenemos localizacion vamos a esperar activamente un máximo de 2 segundos
                if (location == null) {
                    // While the location is unknown, it is polled up to 10 more times 200 ms
                    // apart, about 2 seconds. The loop stops at the first non-null fix.
                    for (int i = 0; i < 10; i++) {
                        location = LocationSmartManager.getInstance().getLocation();
                        if (location != null) {
                            break;
                        }
                        Thread.sleep(200);
                    }

                }

                LatLng userLocation = null;
                int totalCitiesThreads = 0;
                // The location is kept only during auto-login, so a manual login never searches by
                // GPS.
                if (location != null && mDoAutologin) {

                    userLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    Log.d(TAG, "User location: latitude: " + userLocation.latitude + " longitude: " + userLocation.longitude);
                } else {
                    Log.d(TAG, "User location IS UNKNOWN");
                }
                if (installations != null) {
                    // The pool has one thread per available processor. Each queued task tests
                    // whether the user stands inside one installation.
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    for (final SyncInstallations city : installations) {
                        Log.d(TAG, "Processing city: " + city.installationDescription);
                        com.telvero.privatelib.api.QueryLoginCityResponse.City installationObj = new City();
                        installationObj.setName(city.installationDescription);
                        installationObj.setId(Integer.parseInt(city.installationId));
                        installationObj.setCountryId(city.countryId);
                        fragment.cities.add(installationObj);

                        // A matching saved id marks the saved installation as available and sets
                        // the country the final list is grouped around.
                        if (savedCityId == installationObj.getId()) {
                            //Get the Last City selected by the user
                            citySavedAvailable = true;
                            fragment.savedCityCountryId = city.countryId;
                        }

                        // A GPS task is queued only while cityId is still -1 at queue time and a
                        // location is known. A match found by an earlier task stops further
                        // queuing.
                        if (cityId == -1 && userLocation != null) {
                            totalCitiesThreads++;
                            final LatLng location_copy = userLocation;
                            executor.execute(() -> {
                                try {
                                    if (fragment.checkIfUserIsInCity(city, location_copy, activity)) {
                                        // Writes happen under the fragment's lock, the same lock
                                        // the waiting loop holds when it reads cityId. If several
                                        // installations match, the last task to write wins.
                                        synchronized (fragment) {
                                            cityId = Integer.parseInt(city.installationId);
                                            fragment.savedCityCountryId = city.countryId;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                        }
                    }
                    //Esperamos por los threads si tenemos que buscar con GPS
                    while (executor.getCompletedTaskCount() != totalCitiesThreads) {
                        // Polls every 50 ms until completed tasks equal queued tasks; with none
                        // queued (0 == 0), it exits at once. shutdown after a match stops new
                        // submissions, but queued tasks still run, so the loop waits for all of
                        // them.
                        Thread.sleep(50);
                        synchronized (fragment) {
                            if (cityId != -1) {
                                executor.shutdown();
                            }
                        }
                    }
                    executor.shutdown();
                    Log.d(TAG, "Executor finished.");

                }

                // When a user country is stored, installations of other countries are removed.
                // Stepping i back after each removal keeps the next entry from being skipped.
                String countryFilter = CommonDataSaver.getInstance().getUserCountry();

                if (!TextUtils.isEmpty(countryFilter)) {
                    for (int i = 0; i < fragment.cities.size(); i++) {
                        City city = fragment.cities.get(i);
                        if (!city.getCountryId().equals(countryFilter)) {
                            fragment.cities.remove(i);
                            i--;
                        }
                    }
                }

                if (fragment.savedCityCountryId != null) {
                    //order Cities list, first the city selected by the user, the second cities in the same country and the last
                    // the cities from the others countries
                    ArrayList<City> reorderedCities = new ArrayList<>();
                    // Puts the saved installation first, then the others of savedCityCountryId,
                    // then the rest, each in their previous order. Example: [A(3,ES), B(7,PT),
                    // C(9,ES)], saved id 9 and country ES give [C], then [C, A], then [C, A, B].
                    List<City> citiesSameCountry = new ArrayList<>();
                    List<City> citiesOtherCountry = new ArrayList<>();

                    for (int i = 0; i < fragment.cities.size(); i++) {
                        City city = fragment.cities.get(i);
                        if (city.getId() == savedCityId) {
                            reorderedCities.add(city);
                        } else {
                            citiesSameCountry.add(city);
                        }
                    }

                    for (int i = 0; i < citiesSameCountry.size(); i++) {
                        City city = citiesSameCountry.get(i);
                        if (city.getCountryId().equals(fragment.savedCityCountryId)) {
                            reorderedCities.add(city);
                        } else {
                            citiesOtherCountry.add(city);
                        }
                    }
                    reorderedCities.addAll(citiesOtherCountry);

                    fragment.cities = reorderedCities;
                }


                // If last user city selection is not available in our cities list we will save -1 option value
                if (!(citySavedAvailable)) {
                    // A saved id missing from the loaded installations becomes -1, so
                    // finishSearchCity will not fall back to it.
                    savedCityId = -1;
                }

                if (activity != null) {
                    // Copied into an effectively final local so that the lambda can use it when it
                    // finishes on the UI thread.
                    int finalSavedCityId = savedCityId;
                    activity.runOnUiThread(() -> {

                        finishSearchCity(finalSavedCityId, activity);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading local cities: " + e.getMessage());
                // An interruption means a newer search replaced this one, so the UI is left alone.
                // Any other failure re-enables the inputs and hides the indicator.
                if (activity != null && !(e instanceof InterruptedException)) {
                    activity.runOnUiThread(() -> {
                        finishLogin(aq, activity);
                        aq.id(R.id.progress_searching_city).gone();
                    });
                }
            }

        });
        searchCurrentCityThread.start();
    }

    /**
     * Runs on the UI thread after the search. During auto-login with save-password on, a GPS match
     * marks the user as auto-logged. Without a match, the saved installation is used and selected
     * in the spinner; for example, saved id 4 in the list makes cityId 4.
     */
    private void finishSearchCity(int savedCityId, Activity activity) {
        reloadSpinnerCities();
        checkAllInputs();

        if (isSavePasswordChecked() && mDoAutologin) {
            if (cityId != -1) {
                // A city was found, so the user is marked as auto-logged
                CommonDataSaver.getInstance().saveUserAutoLogged();
            } else if (savedCityId != -1) {
                // No city found by geoposition, use the city the user selected last time
                CommonDataSaver.getInstance().saveUserAutoLogged();
                cityId = savedCityId;
                setChosenCityWithId(cityId);
            }
        }
        // Cleared so that later searches, started by a manual login, skip GPS and the auto-login
        // branch above.
        mDoAutologin = false;

        // Valid fields continue to the login or to a selection screen. Otherwise the error has
        // already been shown, and the inputs and fields come back.
        if (checkLoginInfo()) {
            proceedToLogin();
        } else {
            finishLogin(aq, activity);
            aq.id(R.id.progress_searching_city).gone();
        }
    }

    /**
     * This function simply checks if all information on the fields is acceptable
     */
    private boolean checkLoginInfo() {
        // Repeats doLogin's checks and save-info update when the search finishes. Returns true
        // only when both fields hold text; otherwise it reports the first empty field and focuses
        // it.
        String username = aq.id(R.id.edit_user_name).getText().toString();
        String pass = aq.id(R.id.edit_password).getText().toString();

        UserLoginInformationSaver loginInfoSaver = UserLoginInformationSaver.getInstance();
        loginInfoSaver.setSaveInfo(isSavePasswordChecked());

        if (!TextUtils.isEmpty(username)) {
            if (!TextUtils.isEmpty(pass)) {
                return true;
            } else {
                reportError(R.string.ul_error_empty_password);
                aq.id(R.id.edit_password).getView().requestFocus();
            }
        } else {
            reportError(R.string.ul_error_empty_user_name);
            aq.id(R.id.edit_user_name).getView().requestFocus();
        }

        return false;
    }


    /**
     * Check if the User and Password fields are not empty
     */
    private boolean checkLoginInfoIsOk() {

        String user = aq.id(R.id.edit_user_name).getText().toString();
        String pswd = aq.id(R.id.edit_password).getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pswd)) {
            return false;
        }

        return true;
    }

    /**
     * Logs the outcome for one polygon and returns what GeomUtils.isPointInPolygon decides.
     */
    private boolean checkPointInPolygon(List<ZoneGis.ServerGeoPoint> geomPoints, LatLng userLocation, SyncInstallations city, int polygonNumber) {
        if (GeomUtils.isPointInPolygon(geomPoints, userLocation)) {
            Log.d(TAG, String.format("GPS inside city! %s Polygon: %s", city.installationDescription, String.valueOf(polygonNumber)));
            return true;
        }
        Log.d(TAG, String.format("NOT inside %s Polygon: %s", city.installationDescription, String.valueOf(polygonNumber)));
        return false;
    }

    /**
     * Re-enables the login button and returns back-button handling to leaving the screen.
     */
    private void displayLoginLayout() {
        aq.id(R.id.btn_login).enabled(true);

        forgotType = 0;
    }

    private void manageButtonLoginEnabled() {
        aq.id(R.id.btn_login).enabled(checkLoginInfoIsOk());
    }

    /**
     * Does nothing when detached; otherwise the activity switches to the password recovery screen.
     */
    private void forgotPassword() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(new ForgotPasswordFragment());
        }
    }

    /**
     * Does nothing when detached; otherwise registration opens with its fragment marker.
     */
    private void createAccount() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragmentWithMarker(UserRegisterCountryFragment.getFragment(), UserRegisterCountryFragment.FRAGMENT_MARKER);
        }
    }

    /**
     * Uses the current activity, which can be null once the fragment is detached.
     */
    private void reportError(int errMsgCode) {
        reportError(errMsgCode, getActivity());
    }

    private float getVideoProportion() {
        return 2.14f;
    }

    private boolean checkBiometricAvailable() {
        return false;
    }
}
