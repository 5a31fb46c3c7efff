/*
 * Narrows the parking map to reduced-mobility parking. The parameter constructor tags the
 * container with that service type, city changing is switched off once the activity exists, and
 * every filter except PMR is disabled after the base filter setup.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.welreria.library.model.ParkingParamsContainer;

public class UserParkMapReducedMobilityFragment extends UserParkMapFragment {

	public UserParkMapReducedMobilityFragment() {
		super();
	}

	public UserParkMapReducedMobilityFragment(ParkingParamsContainer parkingParamsContainer) {
        parkingParamsContainer.setTypeOfServiceType(Enums.eTypeOfServiceType.ReducedMobility);
        mParkingParamsContainer = parkingParamsContainer;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set after super so it overrides whatever the base setup assigned.
		mUserCanChangeCity = false;
	}
	
	@Override
	public void configureEnabledFilters() {
		super.configureEnabledFilters();
		
		QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
		
		mFilterByOnStreetEnabled = false;
		mFilterByOffStreetEnabled = false;
		mFilterByCurbsideEnabled = false;
		mFilterByMallEnabled = false;
		mFilterByGasstationEnabled = false;
		mFilterByDumEnabled = false;

		QueryLoginCityResponse.ZoneGis zoneGis = cityData.zoneGIS;
		// PMR stays on only if the city data has a zone GIS block containing reduced-mobility
		// zones; with no zone GIS it is off as well.
		mFilterByPMREnabled = zoneGis != null && thereAreReducedMobilityZones(zoneGis.zones);
		mFilterByDrivingSchoolEnabled = false;

	}
}
