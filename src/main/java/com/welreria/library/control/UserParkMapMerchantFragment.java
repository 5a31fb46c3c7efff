/*
 * Adapts the parking map for the merchant flow by overriding the base map's city hooks: it hides
 * the installation arrow, always shows the back button, and makes city switching and polygon
 * drawing do nothing.
 */
package com.welreria.library.control;

import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;

import java.util.HashMap;

public class UserParkMapMerchantFragment extends UserParkMapFragment {

	public UserParkMapMerchantFragment() {
	}

    public UserParkMapMerchantFragment(ParkingParamsContainer parkingParamsContainer) {
        mParkingParamsContainer = parkingParamsContainer;
    }

    @Override
	public void loadSyncCityPolygons() {
		// An empty map rather than loaded data, so no city polygons are held for this view.
		syncInstallationPolygons = new HashMap<>();
	}
	
	@Override
	public void loadChangeCityLayout() {
		aq.id(R.id.installation_label_arrow).gone();
	}
	
	@Override
	public void updateBackButtonVisibility() {
		aq.id(R.id.btn_back).visible();
	}
	
	@Override
	public void goToChangeCity() {
		// Do nothing
	}
	
	@Override
	public void drawSyncCityPolygons() {
		// Do nothing
	}
	
}
