package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserLoginFragment;
import com.welreria.library.control.UserLoginSelectCityFragment;
import com.welreria.library.control.UserLoginSelectCountryFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.WrongCityActivity;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.view.SearchText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Job 1: the wrong-city screen on the start with a saved session, and the city the user picks there; the same start with a
 * GPS fix in the server's second city. The screen opens when the saved city differs from AppConfiguration.GPSCity (the
 * server's city by location, GetListOfCitiesResponse.gpscity), which no call of the app fills: the first test sets it.
 */
public class WrongCityTest extends AppRun {

    /** A new process: the location manager of this device and no fix, not those of an earlier test. */
    @Before
    public void newLocationManager() throws Exception {
        Field instance = LocationSmartManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The start with a saved session waits for the synchronizer: up to 40 s (waitForSyncService) in runs where the restarted activity gets no binder. */
    private void waitLong(BooleanSupplier condition) {
        for (int n = 0; ; n++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (n == 3) throw e;
            }
        }
    }

    /** Signs in to the server's first city with "save password" ticked (a saved session), and returns the activity. */
    private HomeActivity signInWithSavedSession() {
        HomeActivity first = startApp();
        first.goToLoginScreen(false);
        View login = waitForScreen(first, UserLoginFragment.class).getView();
        ((TextView) login.findViewById(R.id.edit_user_name)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.edit_password)).setText("demo1234");
        login.findViewById(R.id.layout_save_password).performClick();
        login.findViewById(R.id.btn_login).performClick();
        SearchText country = waitForScreen(first, UserLoginSelectCountryFragment.class).getView().findViewById(R.id.search_country);
        country.setSelection(0, "");
        SearchText city = waitForScreen(first, UserLoginSelectCityFragment.class).getView().findViewById(R.id.search_city);
        waitFor(() -> ((AutoCompleteTextView) city.findViewById(R.id.autoCompleteTextView)).getAdapter() != null);
        city.setSelection(0, "");
        waitForScreen(first, UserParkMapFragment.class);
        assertEquals(1001, UserLoginInformationSaver.getInstance().getSavedUserCitySelection());
        return first;
    }

    @Test
    public void theCityWhereTheUserIsCanBeChosenOnTheWrongCityScreen() {
        signInWithSavedSession();
        // the server's city by location, as a GetListOfCities answer would leave it: the second city
        AppConfigurationManager.getInstance().getConfiguration().GPSCity = 1002;
        controller.pause().stop().destroy();

        HomeActivity second = startApp();
        ShadowActivity home = shadowOf(second);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitLong(() -> {
            next[0] = home.getNextStartedActivityForResult();
            return next[0] != null && next[0].intent.getComponent() != null
                    && next[0].intent.getComponent().getClassName().equals(WrongCityActivity.class.getName());
        });
        ShadowActivity.IntentForResult started = next[0];

        WrongCityActivity wrongCity = Robolectric.buildActivity(WrongCityActivity.class, started.intent).setup().get();
        wrongCity.findViewById(R.id.btn_signin_city).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wrongCity).getResultCode());
        Intent choice = shadowOf(wrongCity).getResultIntent();
        home.receiveResult(started.intent, Activity.RESULT_OK, choice);

        waitForScreen(second, UserParkMapFragment.class);
        assertEquals(1002, UserLoginInformationSaver.getInstance().getSavedUserCitySelection());
    }

    /** The city the app finds by the GPS fix (its area from GetInstallationsDataMovements) is the one it signs in to. */
    @Test
    public void theSavedSessionSignsInToTheCityTheGpsFixIsIn() {
        // the device's location is on and the app may read it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        device.setLocationEnabled(true);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        HomeActivity first = signInWithSavedSession();
        // the device's GPS fix, inside the server's second city (Stonebridge, 1002)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.125);
        fix.setLongitude(-3.705);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        device.simulateLocation(fix);
        idle();
        controller.pause().stop().destroy();

        HomeActivity second = startApp();
        waitLong(() -> UserLoginInformationSaver.getInstance().getSavedUserCitySelection() == 1002);
        waitForScreen(second, UserParkMapFragment.class);
        controller.pause().stop().destroy();
    }
}
