/*
 * Reuses the vehicle picture and auto-pay screen under its own tag; once confirm passes
 * verification it returns to the previous screen rather than advancing.
 */
package com.welreria.library.control;

public class VehiclePictureSummaryFragment extends VehiclePictureFragment {

    public static final String TAG = "VehiclePictureSummaryFragment";

    public static VehiclePictureSummaryFragment newInstance() {
        VehiclePictureSummaryFragment rfr = new VehiclePictureSummaryFragment();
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
