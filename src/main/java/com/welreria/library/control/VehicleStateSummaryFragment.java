package com.welreria.library.control;

/**
 * Same state screen, but saving returns to the summary.
 */
public class VehicleStateSummaryFragment extends VehicleStateFragment {

    public static final String TAG = VehicleStateSummaryFragment.class.getSimpleName();

    public static VehicleStateSummaryFragment newInstance() {
        return new VehicleStateSummaryFragment();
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
