/*
 * Shows the parking-zone choice screen, with options to pick a zone from a list, from a map, by
 * space number, from the user's favorite zone, or from the zone that matches the current location.
 * The caller's ParkingParamsContainer arrives as Gson JSON in the arguments and is decoded in
 * onCreateView. The zone found from the location is kept across recreation in the saved-instance
 * bundle. onResume recomputes that zone each time the screen shows. Choosing the favorite or GPS
 * row reads the zone from that row's view tag, stores it in the container and returns to the
 * marker screen.
 */
package com.welreria.library.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;

public class UserParkZoneFragment extends BaseFragment {

    private static final String TAG = "UserParkZoneFragment";

    private static final String PARAM_PARKING_PARAMS_CONTAINER = "parking_params_container";
    private static final String PARAM_PLATE_NUMBER = "plateNumberparam";
    private static final String PARAM_ZONE_BY_GPS = "gpsZone";

    private ParkingParamsContainer mParkingParamsContainer;
    private AQuery aq;
    private QueryLoginCityResponse.Zone zoneByLocation;

    public static final int LOCATION_SETTINGS_REQUEST_CODE = 0;

    /**
     * One listener serves every clickable row and branches on the view id. Each branch casts the
     * host activity to FragmentsSwitcher, so an activity that does not implement it throws
     * ClassCastException.
     */
    private View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            } else if (id == R.id.parking_zone) {
                UserParkZoneSelectionFragment fr = UserParkZoneSelectionFragment.getFragment(mParkingParamsContainer);
                ((FragmentsSwitcher) getActivity()).switchFragment(fr);
            } else if (id == R.id.map_position) {
                ((FragmentsSwitcher) getActivity()).switchFragment(new UserParkMapFragment());
            } else if (id == R.id.parking_space_number) {
                IntegraApp.sendEventToAnalytics(ScreenAndEventNames.ZoneSpaceSelectionEvent.getName());
                UserParkZoneSpaceFragment fr = UserParkZoneSpaceFragment.getFragment(mParkingParamsContainer);
                ((FragmentsSwitcher) getActivity()).switchFragment(fr);
            } else if (id == R.id.favorite_location || id == R.id.gps_location) {
                // The zone comes from the tag set in applyZoneByGPS, initFavoriteLocation or
                // launchQueryCity, so a row must be tagged before it can be clicked.
                mParkingParamsContainer.setZone((QueryLoginCityResponse.Zone) v.getTag());
                ((FragmentsSwitcher) getActivity()).backToMarker("parkingContainer");
            }
        }
    };

    /**
     * Writing the params as JSON lets the container travel in the Bundle as a plain String.
     */
    public static UserParkZoneFragment getFragment(ParkingParamsContainer params, String plateNumber) {
        UserParkZoneFragment fragment = new UserParkZoneFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_PARKING_PARAMS_CONTAINER, new Gson().toJson(params));
        args.putString(PARAM_PLATE_NUMBER, plateNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_user_park_zone, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        Bundle args = getArguments();
        // Stays null when there are no arguments or the JSON string is empty.
        mParkingParamsContainer = null;

        if (args != null) {
            String json = args.getString(PARAM_PARKING_PARAMS_CONTAINER);
            if (!TextUtils.isEmpty(json)) {
                mParkingParamsContainer = new Gson().fromJson(json, ParkingParamsContainer.class);
            }
        }

        if (savedInstanceState != null) {
            // Restores the zone found before recreation, so the GPS row can show before onResume
            // asks for a new location.
            zoneByLocation = (QueryLoginCityResponse.Zone) savedInstanceState.getSerializable(PARAM_ZONE_BY_GPS);
        }

        aq.id(R.id.btn_back).clicked(onCLickListener);
        aq.id(R.id.btn_menu).clicked(onCLickListener);
        aq.id(R.id.parking_zone).clicked(onCLickListener);
        aq.id(R.id.map_position).clicked(onCLickListener);
        aq.id(R.id.parking_space_number).clicked(onCLickListener);

        AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();

        // Runs before any location lookup in this pass. With no restored zone, it hides the GPS
        // row.
        applyZoneByGPS();

        // Configuration flags hide the rows whose selection mode is turned off.
        if (!config.isZoneBySpaceEnabled()) {
            aq.id(R.id.parking_space_number).gone();
        }

        if (!config.isZoneByZAndSEnabled()) {
            aq.id(R.id.parking_zone).gone();
        }

        initFavoriteLocation();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a non-null zone is saved, so a zone is restored only if one was known.
        if (zoneByLocation != null) {
            outState.putSerializable(PARAM_ZONE_BY_GPS, zoneByLocation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingMenuScreen.getName());
        // Runs on every resume, so returning from another screen refreshes the location zone.
        updateLocation();
    }

    private void updateLocation() {
        LocationSmartManager manager = LocationSmartManager.getInstance();
        // When location settings are off, nothing changes and any earlier zone stays on screen.
        if (manager.isLocationSettingsEnabled()) {
            applyLocation(manager.getLocation());
        }
    }

    private void applyLocation(Location location) {
        // A null location keeps the previous zone instead of clearing it. The row is redrawn
        // either way.
        if (location != null) {
            zoneByLocation = CityDataSaver.getInstance().getCityData().getZoneByLocation(location);
        }
        applyZoneByGPS();
    }

    private void applyZoneByGPS() {
        if (zoneByLocation == null) {
            aq.id(R.id.gps_location).gone();
        } else {
            // Marks the description view as selected, which lets a marquee-ellipsized TextView
            // scroll long text.
            aq.id(R.id.gps_location_zone_value).text(zoneByLocation.getFullDescription()).getView().setSelected(true);
            // The tag is the zone that the click listener hands to the container.
            aq.id(R.id.gps_location).clicked(onCLickListener).tag(zoneByLocation).visible();
        }
    }

    private void initFavoriteLocation() {
        UserDataCommon.UserPreferences userPreferences = UserModel.single().getUserInfo().getUserData().userPreferences;
        // The last used zone wins over the most used one. If both are empty, the string stays ""
        // and fails to parse below.
        String stringZone = "";

        if (!TextUtils.isEmpty(userPreferences.lastUsedZone)) {
            stringZone = userPreferences.lastUsedZone;
        } else if (!TextUtils.isEmpty(userPreferences.mostUsedZone)) {
            stringZone = userPreferences.mostUsedZone;
        }

        // For example, "12" looks up zone or subzone 12, while "" or "A3" throws
        // NumberFormatException and the favorite row is hidden.
        try {
            int zoneId = Integer.parseInt(stringZone);
            QueryLoginCityResponse.Zone zone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(zoneId);
            // An id the city data does not know also hides the row.
            if (zone != null) {
                aq.id(R.id.favorite_location_zone_value).text(zone.getZoneDescription());
                aq.id(R.id.favorite_location).tag(zone).clicked(onCLickListener);
            } else {
                aq.id(R.id.favorite_location).gone();
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Empty or illegal favorite parking zone string");
            aq.id(R.id.favorite_location).gone();
        }
    }

    /**
     * Offers to open the system location settings, with the result returned under
     * LOCATION_SETTINGS_REQUEST_CODE. Cancel falls back to launchQueryCity with no location.
     */
    private void locationNotAvailable() {
        final Context context = getActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.ul_dialog_title);

        alertDialog.setCancelable(false).setPositiveButton(R.string.ul_dialog_go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(i, LOCATION_SETTINGS_REQUEST_CODE);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                launchQueryCity(null);
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Fills the favorite row with the zone for the given location, but only when the city option
     * parkByFavoriteLocationEnabled is nonzero. Otherwise it hides the row.
     */
    private void launchQueryCity(final Location location) {

        QueryLoginCityResponse response = CityDataSaver.getInstance().getCityData();

        // A null location is passed straight to getZoneByLocation, as the cancel button in
        // locationNotAvailable does.
        QueryLoginCityResponse.Zone gpsZone = response.getZoneByLocation(location);
        if (gpsZone != null
                && response.cityOpt.parkByFavoriteLocationEnabled != 0) {
            // Uses the full description and selected state, as the GPS row does, rather than the
            // short description that initFavoriteLocation uses.
            aq.id(R.id.favorite_location_zone_value).text(gpsZone.getFullDescription()).getView().setSelected(true);
            aq.id(R.id.favorite_location).clicked(onCLickListener).tag(gpsZone);

        } else {
            aq.id(R.id.favorite_location).gone();
        }
    }
}
