/*
 * Barcode screen for the FARMACIAS_AHORRO recharge type, supplying only its analytics name and
 * title string.
 */
package com.welreria.library.control;

import com.welreria.library.R;

/**
 * Created by callToGenerateBarcode for FARMACIAS_AHORRO.
 */
public class UserRechargeFarmaciasAhorroBarcodeFragment extends UserRechargeDeferredBarcodeFragment {

    private static final String TAG = UserRechargeFarmaciasAhorroBarcodeFragment.class.getSimpleName();

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechFarmaciasAhorroBarcode.getName();
    }

    @Override
    public int getTitleResource() {
        return R.string.urech_farmacias_ahorro_explanation_3;
    }
}
