/*
 * Shows the parking map for the load-and-unload service. The argument constructor tags the given
 * parameters with LoadAndUnload and keeps them. City changes are turned off after the base setup.
 * Only the DUM filter can be enabled, and only when the cached city data has GIS zones with
 * load-and-unload zones.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.welreria.library.model.ParkingParamsContainer;

public class UserParkMapLoadAndUnloadFragment extends UserParkMapFragment {

    public UserParkMapLoadAndUnloadFragment() {
        super();
    }

    public UserParkMapLoadAndUnloadFragment(ParkingParamsContainer params) {
        super();

        // The service type is written into the caller's container before the fragment keeps it.
        params.setTypeOfServiceType(Enums.eTypeOfServiceType.LoadAndUnload);
        mParkingParamsContainer = params;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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
        // Load-and-unload is tied to the DUM flag. It is false when zoneGIS is absent, which keeps
        // zones from being read.
        mFilterByDumEnabled         =
                queryLoginCityResponse.zoneGIS != null
                && thereAreLoadAndUnloadZones(queryLoginCityResponse.zoneGIS.zones);
        mFilterByPMREnabled         = false;
        mFilterByDrivingSchoolEnabled = false;
    }
}
