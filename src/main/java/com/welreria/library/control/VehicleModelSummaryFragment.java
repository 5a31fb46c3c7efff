/*
 * Reuses the vehicle model screen, but after a pick or confirm it returns to the previous screen
 * instead of advancing to the next step.
 */
package com.welreria.library.control;

/**
 * Manages Vehicle Model Summary page
 */
public class VehicleModelSummaryFragment extends VehicleModelFragment {

	public static final String TAG = "VehicleModelSummaryFragment";

	public static VehicleModelSummaryFragment newInstance() {

		VehicleModelSummaryFragment rfr = new VehicleModelSummaryFragment();

		return rfr;
	}

    @Override
    public void onDataSaved() {

        goToBack();
    }

}
