/*
 * Reuses the nickname screen under its own tag; after a valid confirm it returns to the previous
 * screen instead of asking the container for the next step.
 */
package com.welreria.library.control;

public class VehicleNicknameSummaryFragment extends VehicleNicknameFragment {

    public static final String TAG = "VehicleNicknameSummaryFragment";

    public static VehicleNicknameSummaryFragment newInstance() {
        VehicleNicknameSummaryFragment rfr = new VehicleNicknameSummaryFragment();
        return rfr;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onDataSaved() {
        goToBack();
    }

}
