/*
 * Reuses the brand picker, but after a brand is chosen or confirmed it returns to the previous
 * screen instead of advancing.
 */
package com.welreria.library.control;

public class VehicleBrandSummaryFragment extends VehicleBrandFragment {
    public static final String TAG = "VehicleBrandSummaryFragment";

    public static VehicleBrandSummaryFragment newInstance() {
        return new VehicleBrandSummaryFragment();
    }

    @Override
    public void onDataSaved() {
        goToBack();
    }
}
