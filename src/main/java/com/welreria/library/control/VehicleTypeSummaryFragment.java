/*
 * Reuses the vehicle type list, but after a type is picked it returns to the previous screen
 * instead of moving on, and it reports its own tag.
 */
package com.welreria.library.control;

public class VehicleTypeSummaryFragment extends VehicleTypeFragment {

    public static final String TAG = "VehicleTypeSummaryFragment";

    public static VehicleTypeSummaryFragment newInstance() {
        VehicleTypeSummaryFragment f = new VehicleTypeSummaryFragment();
        return f;
    }

    @Override
    public void onVehicleTypeSelected() {
        goToBack();
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
