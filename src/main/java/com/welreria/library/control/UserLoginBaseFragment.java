/*
 * Handles the login screen and the server's login reply. onCreateView inflates the login layout,
 * and the login button hides the keyboard and then calls doLogin, which is an empty hook here. The
 * static manageLoginResponse routes a QueryLoginCityResponse by its result code to one of four
 * outcomes: saving the user's country and cities and finishing login, choosing a city for another
 * country, going back with an error, or showing legal terms or an update screen. A successful
 * login finishes on a worker thread. That thread saves plate numbers, signs the session in, starts
 * data sync and then notifies session listeners on the UI thread. Every static helper casts the
 * Activity to FragmentsSwitcher, so passing any other activity throws ClassCastException.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse.City;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.control.UpdateFragment.LayoutModification;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.db.SyncInstallationsGeometryDAO;
import com.welreria.library.manager.UserCountryManager;
import com.welreria.library.services.SynchronizerCommonService.eSyncInstallationDataMode;
import com.welreria.library.services.SynchronizerCommonService.eSyncInstallationsMode;
import com.welreria.library.services.SynchronizerCommonService.eSyncPlateImagesMode;
import com.welreria.library.services.SynchronizerCommonService.eSyncServerMode;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The hooks setChosenCityWithId, reloadSpinnerCities, hideCitySpinner, checkAllInputs, doLogin and
 * isSavePasswordChecked do nothing or return false here, so subclasses supply their behaviour.
 */
public class UserLoginBaseFragment extends BaseFragment {

    protected static final String TAG = UserLoginBaseFragment.class.getName();

    /**
     * Returns a new UserLoginFragment, not an instance of this class; the next two helpers also
     * just call UserLoginFragment's static versions.
     */
    public static UserLoginFragment getFragment() {
        return new UserLoginFragment();
    }

    public static List<SyncInstallations> getAvailableDBInstallations(String countryCode, Activity activity) {
        return UserLoginFragment.getAvailableDBInstallations(countryCode, activity);
    }

    public static void startLogin(AQuery aq) {
        UserLoginFragment.startLogin(aq);
    }

    protected AQuery aq;
    /**
     * Holds the most recently started post-login worker; the delayed loading animation only shows
     * while this thread is still alive.
     */
    private static Thread mThread;
    /**
     * Static, so every instance shares it; -1 means no city is chosen, and a -25 login result
     * resets it to -1.
     */
    protected static Integer cityId = -1;
    protected List<City> cities;

    public boolean setChosenCityWithId(int cityId) {
        return false;
    }

    public void reloadSpinnerCities() {

    }

    public void hideCitySpinner() {

    }

    /**
     * Static flag read and written only inside synchronized blocks whose monitor is the Activity
     * passed in.
     */
    private static boolean syncServiceFinished = false;

    private static boolean getSyncServiceIsFinished(Activity activity) {
        synchronized (activity) {
            return syncServiceFinished;
        }

    }

    private static void setSyncServiceIsFinished(boolean finished, Activity activity) {
        synchronized (activity) {
            syncServiceFinished = finished;
        }
    }

    /**
     * Blocks the calling thread until the sync service stops being busy or times out, then sets
     * the finished flag. Looper.prepare() throws if the thread already has a Looper, for example
     * the main thread or a second call on the same thread. That exception lands in the catch block
     * and leaves the flag false.
     */
    public static void startSyncService(Activity activity, eSyncInstallationsMode syncInstallationsMode, eSyncServerMode serverMode) {

        try {
            setSyncServiceIsFinished(false, activity);

            Looper.prepare();

            FragmentsSwitcher f = (FragmentsSwitcher) activity;
            f.startSyncService(syncInstallationsMode, serverMode);

            // If the service does not report busy right after starting, the code waits 10 × 200 ms
            // = 2 s first; otherwise waitForSyncService would return true at once before the
            // service gets going.
            if (!f.syncServiceIsBusy()) {
                int loops = 10;

                while (loops > 0) {
                    Thread.sleep(200);

                    loops--;
                }
            }

            boolean success = waitForSyncService(f);

            setSyncServiceIsFinished(true, activity);
            if (success) {
                Log.d(TAG, "Sync service FINISHED SUCCESSFULLY.");
            } else {
                Log.d(TAG, "Sync service is NOT FINISHED. TIMEOUT! ABORTING WAITING.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error syncing cities with service: " + e.getMessage());
        }
    }

    /**
     * Builds the dialog with the download-installation-data message and sets its owner activity,
     * but does not show it; callers show and dismiss it, as manageLoginResponse does through
     * aq.dismiss.
     */
    public static ProgressWindowDialog getProgressDialog(Activity activity) {
        final ProgressWindowDialog progressWindowDialog;
        String message = activity.getString(R.string.download_installation_data);
        progressWindowDialog = new ProgressWindowDialog(activity, message);
        progressWindowDialog.setMessage(message);
        progressWindowDialog.setOwnerActivity(activity);

        return progressWindowDialog;
    }

    /**
     * Polls every 400 ms and returns true as soon as the service is idle, including immediately if
     * it never was busy. The counter rises after each sleep and the method returns false once it
     * exceeds 100, so it gives up after 101 polls, about 40.4 s. An interrupt is only printed and
     * the polling goes on.
     */
    public static boolean waitForSyncService(FragmentsSwitcher s) {
        boolean success = false;

        int loops = 0;
        while (s.syncServiceIsBusy()) {
            try {
                Log.d(TAG, "Waiting for SYNC service.");
                Thread.sleep(400);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            loops++;
            if (loops > 100) {
                return success;
            }
        }

        success = true;
        return success;
    }


    public static void reportError(int resourseStringId, Activity activity) {
        Toast.showToast(activity, resourseStringId);


    }

    /**
     * Set in onCreateView from the configuration's GPSCity, which is kept only when positive; 0 or
     * a negative value becomes -1.
     */
    protected int cityIdByGPS = -1;

    /**
     * Opens WrongCityActivity with both city ids and a fixed next-fragment name; the answer comes
     * back to onActivityResult under WrongCityActivity.REQUEST_CODE.
     */
    public void showSelectedCityDifferentFromServerCity(int logInCityId, int gpsCityId){


        Bundle args = new Bundle();
        Intent startIntent = new Intent(this.getActivity(), WrongCityActivity.class);

        args.putInt(WrongCityFragment.PARAM_LOGIN_CITY_ID, logInCityId);
        args.putInt(WrongCityFragment.PARAM_GPS_CITY_ID, gpsCityId);
        String nextFragment = "UserParkMapFragment";
        args.putString(WrongCityFragment.PARAM_NEXT_FRAGMENT, nextFragment);

        startIntent.putExtras(args);
        startActivityForResult(startIntent, WrongCityActivity.REQUEST_CODE);
    }

    public void checkAllInputs() {

    }

    /**
     * Every click on a view wired to this listener hides the keyboard, but only the login button
     * goes on to doLogin.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideKeyboard();

            if (v.getId() == R.id.btn_login) {
                doLogin();
            }
        }
    };

    public void doLogin() {

    }

    public boolean isSavePasswordChecked() {
        return false;
    }

    /**
     * Needs onCreateView to have run, because aq is created there and supplies the login button's
     * window token.
     */
    public void hideKeyboard() {
        Activity a = getActivity();
        if (a != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aq.id(R.id.btn_login).getView().getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fonts are overridden on the whole inflated tree before AQuery binds the button, so every
        // child view gets the custom fonts.
        View view = inflater.inflate(R.layout.fr_user_login, null);

        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_login).clicked(clickListener);
        int gpsCityId = AppConfigurationManager.getInstance().getConfiguration().GPSCity;
        cityIdByGPS = (gpsCityId > 0) ? gpsCityId : -1;

        return view;
    }

    /**
     * Shows one toast per warning, each with both button texts, even when one of them is null.
     * Nothing is shown if the warnings, their list or the activity is null.
     */
    public static void showUserWarnings(QueryLoginCityResponse.UserWarnings userWarnings, Activity activity) {

        if (userWarnings != null && userWarnings.warnings != null && activity != null) {
            List<QueryLoginCityResponse.UserWarning> warnings = userWarnings.warnings;
            for (QueryLoginCityResponse.UserWarning warning : warnings) {

                List<String> buttonTexts = new ArrayList<>();
                buttonTexts.add(warning.button1Text);
                buttonTexts.add(warning.button2Text);

                Toast.showToast(warning.text1, warning.text2, activity, warning.title, buttonTexts, false, warning.urlImage, warning.button1Function);
            }
        }
    }

    /**
     * Saves the plate numbers and plate warning held by the current user info through the plate
     * manager.
     */
    public static void mergePlateNumbersData(Activity activity) {
        PlateNumbersManager.getInstance(activity).savePlateNumbers(UserModel.single().getUserInfo().getUserPlateNumbers(), UserModel.single().getUserInfo().getUserPlateNumbersWarning());
    }

    public static void doWorkAfterLogin(QueryLoginCityResponse response, Activity a) {
        UserLoginFragment.doWorkAfterLogin(response, a);
    }

    /**
     * Dismisses the progress dialog, then loads local installations for countryId. If there are
     * any, it saves that country as the user's country and turns each installation into a City.
     * The id is parsed as an int, so a non-numeric id throws NumberFormatException. It then opens
     * the select-city screen with the credentials. With no installations it shows the generic
     * failure and goes back.
     */
    private static void finishIncompatibleCityManagement(String userLogin, String userPass, boolean saveUserData, String countryId, ProgressWindowDialog progressDialog, AQuery aq,
                                                         Activity activity) {

        aq.dismiss(progressDialog);

        List<SyncInstallations> installationsAvailable = getAvailableDBInstallations(countryId, activity);
        if (installationsAvailable != null && installationsAvailable.size() > 0) {
            CommonDataSaver.getInstance().saveUserCountry(countryId);
            List<City> citiesAvailable = new ArrayList<>();

            for (SyncInstallations m : installationsAvailable) {
                City c = new City();
                c.setName(m.installationDescription);
                c.setId(Integer.parseInt(m.installationId));
                c.setCountryId(m.countryId);
                citiesAvailable.add(c);
            }

            FragmentsSwitcher fs = (FragmentsSwitcher) activity;
            // Going back first when another screen is on top leaves the select-city screen
            // directly above the login screen.
            if (!fs.currentFragmentName().equals(UserLoginFragment.class.getName())) {
                fs.back();
            }

            fs.switchFragment(UserLoginSelectCityFragment.getFragment(userLogin, userPass, saveUserData, false, citiesAvailable));
        } else {
            reportError(R.string.ul_error_fail, activity);
            FragmentsSwitcher fs = (FragmentsSwitcher) activity;
            if (!fs.currentFragmentName().equals(UserLoginFragment.class.getName())) {
                fs.back();
            }
        }
    }

    /**
     * Skips the post-login work when the activity is already finishing.
     */
    private static void finishWithLoginSuccess(QueryLoginCityResponse response, String actualInstallationId, Activity activity) {

        if (!activity.isFinishing()) {
            startSyncServiceAndFinishWork(response, actualInstallationId, activity);
        }
    }

    private static void startSyncServiceAndFinishWork(QueryLoginCityResponse response, String actualInstallationId, Activity activity) {

        Log.d(TAG, "startSyncServiceAndFinishWork");

        // A Handler with no arguments binds to the calling thread's Looper, so the caller must be
        // on a Looper thread such as the main thread. Its runnable fires after 5000 ms and shows
        // the loading animation only if the worker is still running, that is, when the work took
        // longer than 5 s.
        Handler handler = new Handler();
        mThread = new Thread(() -> {

            handler.postDelayed(() -> {
                if (activity instanceof FragmentsSwitcher) {
                    activity.runOnUiThread(() -> {
                        if (mThread != null && mThread.isAlive()) {
                            FragmentsSwitcher fs = (FragmentsSwitcher) activity;
                            fs.showAnimationLoadingCity();
                        }
                    });
                }
            }, 5000);

            Log.d(TAG, "Getting user info");
            UserInfo userInfo = UserModel.single().getUserInfo();

            Log.d(TAG, "Saving plate numbers");
            PlateNumbersManager.getInstance(activity).savePlateNumbers(userInfo.getUserPlateNumbers(), userInfo.getUserPlateNumbersWarning());

            UserLoginInformationSaver liSaver = UserLoginInformationSaver.getInstance();
            Log.d(TAG, "signInWithOutListenersNotification");
            SessionManager.single().signInWithOutListenersNotification(liSaver.getCurrentUserLogin(), liSaver.getCurrentUserPass(), userInfo.sessionId);

            Log.d(TAG, "Getting country Id");
            // Stays "" if the installation lookup throws, including when no row matches and
            // reading countryId hits null.
            String countryId = "";
            try {
                countryId = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO()
                        .getByInstallationId(actualInstallationId).countryId;
            } catch (Exception e) {
                // Do nothing
            }

            // Data is synced only when the server sent table versions.
            if (response.syncTablesVersions != null) {
                Log.d(TAG, "Syncing data");
                syncData(response, countryId, activity);
            }

            // Listeners hear about the login on the UI thread, after the sync requests above have
            // been issued.
            activity.runOnUiThread(() -> {
                Log.d(TAG, "Notifty listeners");
                SessionManager.single().notifyListeners(response);

            });

        });

        mThread.start();
    }

    private static void finishLogin(AQuery aq, Activity activity) {
        UserLoginFragment.finishLogin(aq, activity);
    }

    private static void returnToNotification(Activity activity, Intent intent) {
        ((HomeCommonActivity) activity).onNewIntent(intent);
    }

    /**
     * The whole response goes to UpdateFragment as JSON. Result -42 gives the mandatory-update
     * layout and anything else the optional one; the caller uses it for -43.
     */
    private static void showUpdateFragment(QueryLoginCityResponse response, Activity activity) {

        String jsonResponse = new Gson().toJson(response);
        FragmentsSwitcher fs = (FragmentsSwitcher) activity;

        fs.switchFragment(new UpdateFragment((response.result == -42) ? LayoutModification.UPDATE_WITH_MANDATORY : LayoutModification.UPDATE_WITHOUT_MANDATORY, jsonResponse));
    }

    /**
     * Starts a full installation-data sync for the country and table versions, using the city's
     * plate-management option, then a full plate-image sync for the user's plates. If the first
     * call throws, the second is skipped and the error is only logged.
     */
    private static void syncData(QueryLoginCityResponse response, String countryId, Activity activity) {
        try {
            FragmentsSwitcher f = (FragmentsSwitcher) activity;
            f.startSyncService(
                    eSyncInstallationDataMode.FULL,
                    countryId, response.syncTablesVersions, response.cityOpt.plateManagement);

            f.startSyncService(eSyncPlateImagesMode.FULL, response.getUserData().userLicensePlates);

        } catch (Exception e) {
            Log.e(TAG, "Error syncing city data with service: " + e.getMessage());
        }
    }

    private static void startSyncServiceAndFinishWorkForIncompatibleCity(String userLogin, String userPass, boolean saveUserData, String countryId,
                                                                         ProgressWindowDialog progressDialog, AQuery aq, Activity activity) {
        finishIncompatibleCityManagement(userLogin, userPass, saveUserData, countryId,
                progressDialog, aq, activity);
    }

    /**
     * Rebuilds the city list from the local installation table for the saved user country. A
     * SQLException is printed and gives an empty list, never null.
     */
    private static List<City> recreateCities(Activity activity) {
        SyncInstallationsDAO installationsDAO = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO();
        String userCountry = CommonDataSaver.getInstance().getUserCountry();
        List<SyncInstallations> syncInstallations = null;
        try {
            syncInstallations = installationsDAO.getInstallationsByCountryId(userCountry);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<City> cities = new ArrayList<City>();
        if (syncInstallations != null) {
            for (SyncInstallations m : syncInstallations) {
                City c = new City();
                c.setName(m.installationDescription);
                c.setId(Integer.parseInt(m.installationId));
                c.setCountryId(m.countryId);
                cities.add(c);
            }
        }

        return cities;
    }


    /**
     * Results 1, 100, -42 and -43 count as success, -11 as a failed login, and -76 as an account
     * in another country; every other code is a generic error.
     */
    public static void manageLoginResponse(QueryLoginCityResponse response, String email, String pass, String actualInstallationId, boolean saveUserData, List<City> cities, ProgressWindowDialog progressDialog,
                                           AQuery aq, Activity activity, Intent notificationIntent) {

        Log.d(TAG, "Start manage login response");
        // For -76 the dialog stays open, because finishIncompatibleCityManagement dismisses it
        // later.
        if (response.result != -76) {
            aq.dismiss(progressDialog);
        }

        Log.d(TAG, "Closing db helper");
        AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
        // The DB helper is released only when the server sent a web-service URL and the API URL
        // was not changed by hand. The same condition below makes the cities get reread from the
        // database.
        if(response.thereIsWebServiceURL() && !appConfigurationManager.getAPIURLChangedManually()){
            OpenDatabaseHelper.releaseHelper();
        }

        Log.d(TAG, "Configuring Firebase");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setUserId(response.sessionId);

        FragmentsSwitcher fs = (FragmentsSwitcher) activity;
        // Result 100 reaches none of the final branches except legal terms, so it never calls
        // finishWithLoginSuccess here.
        if (response.result == 1 || response.result == 100 || response.result == -42 || response.result == -43) {
            Log.d(TAG, "Response is OK");

            CommonDataSaver commonDataSaver = CommonDataSaver.getInstance();
            UserDataCommon userData = response.getUserData();

            if (userData != null) {
                Log.d(TAG, "Configuring userData");

                // The country code saved here is the one the city filter below compares against
                // when no web-service URL applies.
                commonDataSaver.saveUserCountry(String.valueOf(userData.userCountryCode));
                UserCountryManager.saveLatestUserCountry(email, userData.userCountryCode, activity);
                LangUtils.checkToForceLanguage(userData.userCountryCode, activity);
                fs.createSlideMenu();
            }

            Log.d(TAG, "doWorkAfterLogin");
            doWorkAfterLogin(response, activity);

            Log.d(TAG, "Filtering cities");
            List<City> citiesAvailables = new ArrayList<>();
            // Example: with a saved country "34", only passed-in cities whose countryId equals
            // "34" are kept. A null list gives an empty JSON array.
            if(response.thereIsWebServiceURL() && !appConfigurationManager.getAPIURLChangedManually()){
                citiesAvailables = recreateCities(activity);
            } else {

                if (cities != null) {
                    for (City m : cities) {
                        if (m.getCountryId().equals(commonDataSaver.getUserCountry())) {
                            citiesAvailables.add(m);
                        }
                    }
                }
            }

            Log.d(TAG, "Save user cities");
            commonDataSaver.saveUserCities(new Gson().toJson(citiesAvailables));

            if (notificationIntent != null) {
                returnToNotification(activity, notificationIntent);
            }

            if (response.userWarnings != null) {
                showUserWarnings(response.userWarnings, activity);
            }

            // Pending legal questions take priority, so neither the update screen nor the
            // post-login work starts on this call.
            if (response.questions != null && response.questions.questionList != null && response.questions.questionList.size() > 0) {
                fs.switchFragment(LegalTermsFragment.getFragment(response.questions.questionList));
            }

            else if (response.result == -42) {
                showUpdateFragment(response, activity);
            }
            else if (response.result == -43) {

                // Shows the update screen only when the skipped version is older than the market
                // version. For example, skip 5 against market 6 shows it, while skip 6 against
                // market 6 finishes login.
                Long actualVersion = UserModel.single().getSkipVersion();
                Long versionLogin = UserModel.single().getAppVersion(response.urlmarketvers);

                if(actualVersion < versionLogin) {
                    showUpdateFragment(response, activity);
                } else {
                    finishWithLoginSuccess(response, actualInstallationId, activity);}

            }
            else if (response.result == 1){
                finishWithLoginSuccess(response, actualInstallationId, activity);
            }

        } else if (response.result == -11) {
            // On -11 the code clears the saved country for this email, turns off saving login
            // info, marks the user as logging out and returns to the login screen.
            finishLogin(aq, activity);
            reportError(R.string.ul_error_fail, activity);
            UserCountryManager.deleteLatestUserCountry(email, activity);
            UserLoginInformationSaver.getInstance().setSaveInfo(false);
            CommonDataSaver.getInstance().saveUserIsLoggingOut();
            if (!fs.currentFragmentName().equals(UserLoginFragment.class.getName())) {
                fs.back();
            }
        } else if (response.result == -76){
                // On -76 the code clears the saved country and city selection before picking a
                // city in the account's country, usr_cou_id.
                finishLogin(aq, activity);
                UserCountryManager.deleteLatestUserCountry(email, activity);
                UserLoginInformationSaver.getInstance().saveUserCitySelection(-1);
            boolean sync = false;
            if(response.thereIsWebServiceURL()) {
                try {
                    SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO();
                    SyncInstallationsGeometryDAO syncInstallationsGeometryDAO = OpenDatabaseHelper.getHelper(activity).getSyncInstallationsGeometryDAO();

                    long currentInstallationVersion = syncInstallationsDAO.getSyncVersion();
                    long currentInstallationGeometryVersion = syncInstallationsGeometryDAO.getSyncVersion();
                    // When the local installation or geometry version is behind the server's, the
                    // city handling goes through the sync wrapper. Otherwise, and also after a
                    // SQLException, the direct call below runs, so the handling happens exactly
                    // once.
                    if (currentInstallationVersion < response.installationsVersion ||
                            currentInstallationGeometryVersion < response.installationsGeometryVersion) {

                        sync = true;
                        startSyncServiceAndFinishWorkForIncompatibleCity(email, pass, saveUserData, response.usr_cou_id, progressDialog, aq, activity);

                    }

                } catch (SQLException e) {

                    e.printStackTrace();
                }
            }
                if (!sync) {
                finishIncompatibleCityManagement(email, pass, saveUserData, response.usr_cou_id,
                        progressDialog, aq, activity);
                }

        } else {
            // -25 clears both the saved and the static city selection, so the next login starts
            // with no city.
            if (response.result == -25) {
                UserLoginInformationSaver.getInstance().saveUserCitySelection(-1);
                cityId = -1;
            }

            finishLogin(aq, activity);
            // UiUtils maps the result code to the message shown.
            reportError(UiUtils.getErrorMessageId(response.result), activity);
            UserCountryManager.deleteLatestUserCountry(email, activity);
            if (!fs.currentFragmentName().equals(UserLoginFragment.class.getName())) {
                fs.back();
            }
        }
    }
}
