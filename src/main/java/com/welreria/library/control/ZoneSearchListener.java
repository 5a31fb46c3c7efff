/*
 * Handles search-box events for a map fragment and reads and writes that fragment's fields
 * directly. Selecting an entry marks the position as changed by the user and closes the box. After
 * 500 ms it applies the zone according to its type. manageAutoConfirmZone runs at once, before the
 * delayed selection is applied. Clearing the search disables confirm.
 */
package com.welreria.library.control;

import android.os.Handler;
import android.view.View;

import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.ZonesAdapter;

class ZoneSearchListener implements SearchTextListener {

	final UserParkMapBaseFragment fragment;

	public ZoneSearchListener(final UserParkMapBaseFragment fragment_) {
		fragment = fragment_;
	}

	@Override
	public void OnItemSelected(View v, final int position) {
		// Positions outside mAvailableZones are ignored.
		if (position < 0 || position >= fragment.mAvailableZones.size()) {
			return;
		}
		final ZonesAdapter.ZoneContainer zoneContainer = (ZonesAdapter.ZoneContainer) fragment.mAvailableZones.get(position);

		// An entry whose id is 0 is ignored, so nothing changes.
		if (zoneContainer.getId() == 0) {
			return;
		}

        fragment.mUserHasChangedParkingPosition = true;

        fragment.closeSearchBox();
		// the selected zone is applied after a short delay
		new Handler().postDelayed(()->{
			switch (zoneContainer.getZoneType()) {
			case ON_STREET_ZONE:
				fragment.mParkingParamsContainer.setZone(zoneContainer.zone);
				// The tariff is reset so that none from the previous zone stays with the new one.
				fragment.mParkingParamsContainer.setTariff(null);

				fragment.aq.id(R.id.btn_confirm).enabled(true);

				fragment.showCurrentCity();
				fragment.initMapWithSelectedZone();

				break;
			case OFF_STREET_ZONE:
				fragment.initMapWithSelectedOffStreetParking(zoneContainer.zoneOffstreet);
				break;
			case ON_STREET_LOT:
				fragment.initMapWithSelectedOnStreetLot(zoneContainer.zone);
				break;
			}

		}, 500);

    /* confirm zone automatically                                 */
    fragment.manageAutoConfirmZone();
	}

	@Override
	public void onClick(View v) {
		fragment.showCloseSearchBoxButton(true);
		fragment.closeOffStreetInfo();
	}

	@Override
	public void onClearClick(View v) {
		 // Clearing the text disables confirm until a zone is selected again.
		 fragment.aq.id(R.id.btn_confirm).enabled(false);
	}

	@Override
	public void onBackClick(View v) {
	}

	@Override
	public void onLostFocus(View v) {
	}

}
