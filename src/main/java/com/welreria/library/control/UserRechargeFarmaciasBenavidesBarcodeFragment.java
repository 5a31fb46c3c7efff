/*
 * Barcode screen for the FARMACIAS_BENAVIDES recharge type, supplying only its analytics name and
 * title string.
 */
package com.welreria.library.control;

import com.welreria.library.R;

/**
 * Created by callToGenerateBarcode for FARMACIAS_BENAVIDES.
 */
public class UserRechargeFarmaciasBenavidesBarcodeFragment extends UserRechargeDeferredBarcodeFragment {

    private static final String TAG = UserRechargeFarmaciasBenavidesBarcodeFragment.class.getSimpleName();

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechFarmaciasBenavidesBarcode.getName();
    }

    @Override
    public int getTitleResource() {
        return R.string.urech_farmacias_benavides_explanation_3;
    }
}
