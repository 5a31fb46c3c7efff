/*
 * Shows a screen while location settings are off, with buttons to open the system location
 * settings or to cancel. The cancel button is hidden when the app configuration marks GPS as
 * mandatory. Each time the fragment resumes, for example after the user returns from settings, it
 * checks whether location is now enabled. If so, after 100 ms it leaves: a signed-in user goes
 * back, and anyone else is switched to UserLoginFragment without a history entry.
 */
package com.welreria.library.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;

public class GPSDisabledFargment extends BaseFragment {
    private static final String TAG = "GPSDisabledFargment";
    private AppConfigurationManager configManager;
    private String nextFragment;
    private LocationSmartManager locationManager;
    private AQuery aq;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_update) {
                goToLocationSettings();
            } else if (id == R.id.btn_cancel) {
                goToBack();
            }
        }
    };

    public GPSDisabledFargment(){
    }
    public GPSDisabledFargment(String fragment){
        nextFragment = fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((FragmentsSwitcher) getActivity()).setGPSRequisitesChecked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_gps_disabled,null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);
        aq.id(R.id.btn_cancel).clicked(onClickListener);
        aq.id(R.id.btn_update).clicked(onClickListener);
        locationManager = LocationSmartManager.getInstance();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CityNotFound.getName());

        configManager = AppConfigurationManager.getInstance();
        // With mandatory GPS the only action left is opening the settings, so the user cannot
        // dismiss the screen while location stays off.
        if (configManager.getConfiguration().isGPSMandatory){
            aq.id(R.id.btn_cancel).gone();
        } else{
            aq.id(R.id.btn_cancel).visible();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both buttons are hidden before the delayed exit so the user cannot tap either one in the
        // 100 ms gap.
        if(locationManager.isLocationSettingsEnabled()){
            aq.id(R.id.btn_update).gone();
            aq.id(R.id.btn_cancel).gone();
            // A no-argument Handler posts to the looper of the calling thread, which here is the
            // UI thread running onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextScreen();
                }
            },100);
        }
    }

    @Override
    public void goToBack() {
        // The choice of back call mirrors the cancel-button rule in onCreateView: back() when GPS
        // is mandatory, backWithoutFinish() otherwise.
        if (configManager.getConfiguration().isGPSMandatory){
           ((FragmentsSwitcher) getActivity()).back();
        } else {
          ((FragmentsSwitcher) getActivity()).backWithoutFinish();
        }
    }

    private void goToNextScreen(){
        // The delayed runnable can fire after the fragment has been detached, and then
        // getActivity() is null and nothing is done.
        if (getActivity() != null) {
            if (BaseSessionManager.isSignedIn()) {
                goToBack();
            } else {
                // The login fragment is created from its class-name string by ClassUtils, not by a
                // direct constructor call.
                BaseFragment next = (BaseFragment) ClassUtils.getFragmentWithClassName("UserLoginFragment");
                ((FragmentsSwitcher) getActivity()).switchFragment(next, false);
            }
        }
    }

    private void goToLocationSettings(){
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(myIntent);
    }
}
