/*
 * A deferred barcode screen that only sets the 7-Eleven title text and analytics screen name.
 */
package com.welreria.library.control;

import com.welreria.library.R;

public class UserRechargeSevenElevenBarcodeFragment extends UserRechargeDeferredBarcodeFragment {

    private static final String TAG = "UserRechargeSevenElevenBarcodeFragment";

    @Override
    public int getTitleResource() {
        return R.string.urech_seven_eleven_explanation_3;
    }

    @Override
    public String getScreenNameAnalytics() { return ScreenAndEventNames.RechSevenElevenBarcode.getName(); }

}
