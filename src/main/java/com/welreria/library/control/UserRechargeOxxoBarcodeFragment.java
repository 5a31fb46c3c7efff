/*
 * Barcode screen for the OXXO recharge type, supplying only its analytics name and title string.
 */
package com.welreria.library.control;

import com.welreria.library.R;

/**
 * Created by callToGenerateBarcode for OXXO.
 */
public class UserRechargeOxxoBarcodeFragment extends UserRechargeDeferredBarcodeFragment {

    private static final String TAG = UserRechargeOxxoBarcodeFragment.class.getSimpleName();

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechOxxoBarcode.getName();
    }

    @Override
    public int getTitleResource() {
        return R.string.urech_oxxo_explanation_3;
    }
}
