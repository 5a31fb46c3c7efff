/*
 * Shows the city the user signed in with beside the city found by GPS and lets the user pick one
 * or sign out. onCreateView reads the two city IDs, the next-fragment name and two flags from the
 * arguments, looks both names up in the cached city list and wires one shared listener to three
 * buttons. In callback mode a button hands its city ID to WrongCityActivity.returnResult.
 * Otherwise the button tied to loginCityId goes straight to the next fragment, while the one tied
 * to gpsCityId first re-runs the login query for that city and moves on only when the server
 * answers 1.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class WrongCityFragment extends Fragment {

    public static String PARAM_LOGIN_CITY_ID = "LOGIN_CITY_ID";
    public static String PARAM_GPS_CITY_ID = "GPS_CITY_ID";
    public static String PARAM_NEXT_FRAGMENT = "NEXT_FRAGMENT_NAME";
    public static String PARAM_HIDE_OTHER_CITY_BUTTON = "HIDE_OTHER_CITY_BUTTON";
    public static String PARAM_DO_ACTIVITY_CALLBACK = "ACTIVITY_CALLBACK";

    /**
     * Class name of the screen to open next, resolved through ClassUtils in goToNextFragment.
     */
    private String nextFragment = "";

    private AQuery aq;

    private int loginCityId;

    private String loginCityName;

    private int gpsCityId;

    private String gpsCityName;

    private boolean hideOtherCityButton = false;

    private boolean doActivityCallback = false;

    public WrongCityFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fr_wrong_city, null);
        FontManager.overrideFonts(result);
        aq = new AQuery(result);
        Bundle args = getArguments();
        if (args != null) {
            loginCityId = args.getInt(PARAM_LOGIN_CITY_ID, -1);
            gpsCityId = args.getInt(PARAM_GPS_CITY_ID, -1);
            // A missing name falls back to UserParkMapFragment.
            nextFragment = args.getString(PARAM_NEXT_FRAGMENT) != null ? args.getString(PARAM_NEXT_FRAGMENT) : "UserParkMapFragment";
            hideOtherCityButton = args.getBoolean(PARAM_HIDE_OTHER_CITY_BUTTON, false);
            doActivityCallback = args.getBoolean(PARAM_DO_ACTIVITY_CALLBACK, false);
        } else {
            loginCityId = -1;
            gpsCityId = -1;
            nextFragment = "UserParkMapFragment";
            hideOtherCityButton = false;
        }
        QueryLoginCityResponse.Cities cities = UserModel.single().loadCities();
        // A null city cache becomes an empty list, which leaves both names empty.
        List<QueryLoginCityResponse.City> citiesList = cities != null ? cities.getCities() : new ArrayList<QueryLoginCityResponse.City>();
        searchCityNames(citiesList, loginCityId, gpsCityId);
        aq.id(R.id.signin_city_name).text(loginCityName);
        aq.id(R.id.gps_city_name).text(gpsCityName);
        aq.id(R.id.btn_gps_city).text(loginCityName);
        aq.id(R.id.btn_signin_city).text(gpsCityName);
        aq.id(R.id.btn_other_city).clicked(onClickListener);
        aq.id(R.id.btn_gps_city).clicked(onClickListener);
        aq.id(R.id.btn_signin_city).clicked(onClickListener);
        if (hideOtherCityButton) {
            aq.id(R.id.btn_other_city).gone();
        } else {
            aq.id(R.id.btn_other_city).visible();
        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WrongCity.getName());
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One pass fills both names; if an ID matches more than one city the last match wins, and an
     * ID with no match, such as -1, leaves its name empty.
     */
    private void searchCityNames(List<QueryLoginCityResponse.City> citiesList, int cityId1, int cityId2) {
        loginCityName = "";
        gpsCityName = "";
        if (citiesList != null) {
            for (QueryLoginCityResponse.City city : citiesList) {
                if (city.getId() == cityId1) {
                    loginCityName = city.getName();
                }
                if (city.getId() == cityId2) {
                    gpsCityName = city.getName();
                }
            }
        }
    }

    private void doCallbackToActivity(int cityId) {
        Activity activity = getActivity();
        // Hosts other than WrongCityActivity get no callback, so the click has no effect there.
        if (activity instanceof WrongCityActivity) {
            ((WrongCityActivity) activity).returnResult(cityId);
        }
    }

    /**
     * Logs in again with the stored user, password and save flag, but for the chosen city, showing
     * a progress dialog until the server answers.
     */
    private void getCityConfigurations(final int cityId) {
        final Activity activity = getActivity();
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(
                getString(R.string.ul_performing_login), getActivity());
        IntegraCommonApiClient client = new IntegraApiClient(getActivity());
        ((FragmentsSwitcher) getActivity()).disableGoToMainMenu();
        UserLoginInformationSaver userLoginInformationSaver = UserLoginInformationSaver.getInstance();
        String user = userLoginInformationSaver.getCurrentUserLogin();
        String password = userLoginInformationSaver.getCurrentUserPass();
        boolean saveInfo = userLoginInformationSaver.getSaveInfo();
        client.queryLoginCity(user, password, cityId, saveInfo, new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {

            @Override
            public void callback(QueryLoginCityResponse result) {
                // The isAdded check skips all UI work if the fragment has left its activity while
                // the request was running.
                if (isAdded()) {
                    aq.dismiss(progressDialog);
                    int resultResponse = result.result;
                    AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
                    // Releases the database helper when the reply carries a web service URL,
                    // unless the API URL was changed by hand.
                    if (result.thereIsWebServiceURL() && !appConfigurationManager.getAPIURLChangedManually()) {
                        OpenDatabaseHelper.releaseHelper();
                    }
                    // Result 1 counts as success, and the city is saved before moving on; any
                    // other code is turned into an error message by UiUtils.
                    if (resultResponse == 1) {
                        UserLoginInformationSaver.getInstance().saveUserCitySelection(cityId);
                        goToNextFragment();
                    }
                    else {
                        Toast.showToast(activity, UiUtils.getErrorMessageId(resultResponse));
                    }
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    Toast.showToast(activity, R.string.error_server);
                    aq.dismiss(progressDialog);
                }
            }
        });
    }

    private void goToNextFragment() {
        // If no fragment is found for nextFragment, nothing happens and the user stays on this
        // screen.
        BaseFragment fragment = (BaseFragment) ClassUtils.getFragmentWithClassName(nextFragment);
        if (fragment != null) {
            ((FragmentsSwitcher) getActivity()).switchFragmentWithMarker(fragment, "parkingContainer");
        }
    }

    /**
     * Shared by all three buttons and dispatched by view ID; clicks from any other view are
     * ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_other_city) {
                // The other-city button signs the user out rather than opening a city picker.
                SessionManager.single().signOut();
            } else if (id == R.id.btn_gps_city) {
                if (doActivityCallback) {
                    doCallbackToActivity(loginCityId);
                } else {
                    goToNextFragment();
                }
            } else if (id == R.id.btn_signin_city) {
                if (doActivityCallback) {
                    doCallbackToActivity(gpsCityId);
                } else {
                    getCityConfigurations(gpsCityId);
                }
            }
        }
    };
}
