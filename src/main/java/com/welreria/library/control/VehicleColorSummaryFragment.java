/*
 * Reuses the color picker, but after a color is chosen or confirmed it returns to the previous
 * screen instead of advancing.
 */
package com.welreria.library.control;

public class VehicleColorSummaryFragment extends VehicleColorFragment {
    public static final String TAG = "VehicleColorSummaryFragment";

    public static VehicleColorSummaryFragment newInstance() {
        return new VehicleColorSummaryFragment();
    }

    @Override
    public void onDataSaved() {
        goToBack();
    }
}
