package com.welreria.library.control;

/**
 * Same plate screen, but saving returns to the summary.
 */
public class VehiclePlateSummaryFragment extends VehiclePlateFragment {
	
	public static final String TAG = VehiclePlateSummaryFragment.class.getSimpleName();
	
	public static VehiclePlateSummaryFragment newInstance() {
		return new VehiclePlateSummaryFragment();
	}

	@Override
	public String getTAG() {
		return TAG;
	}
	
	/**
	 * In summary, when data is saved, go back to summary fragment
	 */
	@Override
	public void onDataSaved() {
		// Goes back instead of advancing.
		goToBack();
	}
	
}
