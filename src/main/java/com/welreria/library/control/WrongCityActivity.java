/*
 * Hosts the city-choice screen as its own activity and hands the chosen city ID back to its
 * caller. onCreate reads the login city ID, GPS city ID and next-fragment name from the starting
 * intent and places a WrongCityFragment that hides the other-city button and works in callback
 * mode. In that mode the fragment calls returnResult, which sets RESULT_OK with the ID under
 * EXTRA_CITY_ID and finishes.
 */
package com.welreria.library.control;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;

public class WrongCityActivity extends FragmentActivity {

    public static String EXTRA_CITY_ID = "CityId";

    /**
     * Request code callers can use when starting this activity for a result.
     */
    public static int REQUEST_CODE = 88;

    private String nextFragment;

    private int currentCityId;

    private int gpsCityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // -1 stands for no city; it is also the default when the intent lacks the extra.
            currentCityId = intent.getIntExtra(WrongCityFragment.PARAM_LOGIN_CITY_ID, -1);
            gpsCityId = intent.getIntExtra(WrongCityFragment.PARAM_GPS_CITY_ID, -1);
            nextFragment = intent.getStringExtra(WrongCityFragment.PARAM_NEXT_FRAGMENT);
        }

        setContentView(R.layout.ac_wrong_city);

        showFragment();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WrongCityActivity.getName());
    }

    public void returnResult(int cityId) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CITY_ID, cityId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showFragment() {
        Fragment fragment = new WrongCityFragment();

        Bundle args = new Bundle();
        args.putInt(WrongCityFragment.PARAM_LOGIN_CITY_ID, currentCityId);
        args.putInt(WrongCityFragment.PARAM_GPS_CITY_ID, gpsCityId);
        args.putString(WrongCityFragment.PARAM_NEXT_FRAGMENT, nextFragment);
        args.putBoolean(WrongCityFragment.PARAM_HIDE_OTHER_CITY_BUTTON, true);
        args.putBoolean(WrongCityFragment.PARAM_DO_ACTIVITY_CALLBACK, true);

        fragment.setArguments(args);

        // Runs on every onCreate, including after recreation, and replace swaps out any fragment
        // already in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();

    }

}
