/*
 * Shows a searchable spinner of the city's selectable parking zones and records the zone the user
 * picks. The ParkingParamsContainer arrives as JSON in the fragment arguments and is rebuilt in
 * onCreateView. onActivityCreated first attaches the selection listener and then loads zones on a
 * worker thread, which hands finished adapters to the UI thread. Picking an on-street zone or lot
 * that allows bypassing the map writes it into the container and confirms it at once; any other
 * non-blank pick returns to the "parkingContainer" back-stack marker.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.SearchSpinner;
import com.welreria.library.view.ZonesAdapter;
import com.welreria.library.view.ZonesAutoCompleteAdapter;

import java.util.List;

public class UserParkZoneSearchFragment extends BaseFragment {
    private AQuery aq;
    private SearchSpinner mSearchSpinnerZones;
    private List<ZonesAdapter.ZoneContainer> mAvailableZones;
    private ZonesAdapter.ZoneContainer selectedZone;
    private final String TAG = "UserParkZoneSearchFragment";

    private static final String PARAM_PARKING_PARAMS_CONTAINER = "parking_params_container";

    private ParkingParamsContainer mParkingParamsContainer = null;

    /**
     * The container is serialized with Gson so it fits in the argument Bundle, and the fragment
     * later works on the object deserialized from that JSON.
     */
    public static UserParkZoneSearchFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        UserParkZoneSearchFragment userParkZoneSearchFragment = new UserParkZoneSearchFragment();
        Bundle args = new Bundle();
        String jsonParkingParams = new Gson().toJson(parkingParamsContainer);
        args.putString(PARAM_PARKING_PARAMS_CONTAINER, jsonParkingParams);
        userParkZoneSearchFragment.setArguments(args);
        return userParkZoneSearchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_zone_search, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        Bundle args = getArguments();
        // Without arguments the container stays null, and the selection listener then ignores
        // every pick.
        if(args != null) {
            String jsonParkingParams = args.getString(PARAM_PARKING_PARAMS_CONTAINER);
            mParkingParamsContainer = new Gson().fromJson(jsonParkingParams, ParkingParamsContainer.class);
        }

        mSearchSpinnerZones =  (SearchSpinner) aq.id(R.id.search_zone).getView();

        aq.id(R.id.btn_back).clicked(onCLickListener);
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingZoneSearchScreen.getName());
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureSpinner();
        loadZones();
    }

    private void loadZones() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads cached city data off the UI thread; any exception here, such as
                    // missing city data, is only logged and the spinner never gets an adapter.
                    List<QueryLoginCityResponse.Zone> mZones = CityDataSaver.getInstance().getCityData().getSelectableZones();
                    // Empty first entry so nothing is selected initially
                    QueryLoginCityResponse.Zone emptyZone = new QueryLoginCityResponse.Zone();
                    emptyZone.setZoneDescription("");
                    emptyZone.setNumberDescription("");
                    emptyZone.setId(0);
                    // The blank zone sits at index 0 so spinner indices still match
                    // mAvailableZones, and its id 0 is the value the listener treats as "nothing
                    // chosen".
                    mZones.add(0, emptyZone);
                    mAvailableZones = ZonesAdapter.createList(mZones);

                    ZonesAdapter adapter = new ZonesAdapter(getActivity(), mAvailableZones);
                    showZones(adapter);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load zones", e);
                }
            }
        }).start();
    }

    private void configureSpinner() {
        mSearchSpinnerZones.setOnItemSelectedListener(new SearchSpinner.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(View v, int selectedIndex) {
                // selectedIndex is used directly as an index into mAvailableZones, so the adapters
                // must be built from this same list.
                selectedZone = mAvailableZones.get(selectedIndex);

                if(mParkingParamsContainer != null && selectedZone.getId() != 0) {
                    QueryLoginCityResponse.Zone zone = null;
                    // Only ON_STREET_ZONE and ON_STREET_LOT pass their zone on; any other type
                    // leaves zone null and goes to the else branch.
                    if (selectedZone.getZoneType() == Enums.eGroupType.ON_STREET_ZONE || selectedZone.getZoneType() == Enums.eGroupType.ON_STREET_LOT) {
                        zone = selectedZone.zone;
                    }
                    if(zone != null && zone.allowBypassMap()) {
                        mParkingParamsContainer.setZone(zone);
                        // The tariff is reset to null so the container does not carry a tariff
                        // together with the newly chosen zone.
                        mParkingParamsContainer.setTariff(null);
                        UserParkMapBaseFragment.confirmParkingZoneSelection(mParkingParamsContainer, getActivity());
                    } else {
                        ((FragmentsSwitcher)getActivity()).backToMarker("parkingContainer");
                    }
                }

            }
        });

    }

    /**
     * Adapters are attached through runOnUiThread because loadZones calls this from a worker
     * thread and views must be changed on the UI thread.
     */
    private void showZones(final ZonesAdapter zonesAdapter) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the spinner adapter and the autocomplete adapter are built from
                // mAvailableZones, which keeps search results and index lookups on the same list.
                ZonesAutoCompleteAdapter itemsCompleteAdapter = new ZonesAutoCompleteAdapter(getActivity(), mAvailableZones, mSearchSpinnerZones.getSpinnerElementViewLayout());
                mSearchSpinnerZones.setAdapter(zonesAdapter, itemsCompleteAdapter);
            }
        });
    }

    private View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

}
