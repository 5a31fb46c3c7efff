/*
 * Shows the parking map for the driving school service. The argument constructor tags the given
 * parameters with DrivingSchool and keeps them. City changes are turned off once the activity
 * exists. Every filter is then disabled except driving school, which is enabled only when the
 * cached city data has GIS zones with driving school zones.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.welreria.library.model.ParkingParamsContainer;

public class UserParkMapDrivingSchoolFragment extends UserParkMapFragment {

    /**
     * Empty constructor used by the system when the fragment is recreated.
     */
    public UserParkMapDrivingSchoolFragment() {
        super();
    }

    public UserParkMapDrivingSchoolFragment(ParkingParamsContainer params) {
        super();

        // The service type is set on the caller's container, which this fragment then keeps and
        // shares.
        params.setTypeOfServiceType(Enums.eTypeOfServiceType.DrivingSchool);
        mParkingParamsContainer = params;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set after the base call, so this value is what stays once super returns.
        mUserCanChangeCity = false;
    }

    @Override
    public void configureEnabledFilters() {
        super.configureEnabledFilters();

        QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();

        mFilterByOnStreetEnabled    = false;
        mFilterByOffStreetEnabled   = false;
        mFilterByCurbsideEnabled    = false;
        mFilterByMallEnabled        = false;
        mFilterByGasstationEnabled  = false;
        mFilterByDumEnabled         = false;
        mFilterByPMREnabled         = false;
        // False when the city response has no zoneGIS, which also keeps zones from being read.
        mFilterByDrivingSchoolEnabled =
                queryLoginCityResponse.zoneGIS != null
                && thereAreDrivingSchoolZones(queryLoginCityResponse.zoneGIS.zones);
    }
}
