/*
 * Sets up the amount-selection recharge screen for the FARMACIAS_BENAVIDES type. Each list hook
 * reads the matching list from the shared app configuration, and the other hooks give the title,
 * analytics name and type. The four lists are read together in onCreateView and indexed by the
 * same spinner position, so the configuration must keep them the same length and order.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;

import java.util.List;

public class UserRechargeFarmaciasBenavidesFragment extends UserRechargeDeferredFragment {

    private static final String TAG = UserRechargeFarmaciasBenavidesFragment.class.getSimpleName();

    @Override
    public List<Integer> getRechargeAmountValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasBenavidesRechargeValues();
    }

    @Override
    public List<Integer> getRechargeAmountBaseValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasBenavidesRechargeBaseValues();
    }

    @Override
    public List<Integer> getRechargeAmountVatValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasBenavidesRechargeVatValues();
    }

    @Override
    public List<Integer> getRechargeAmountFeeValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasBenavidesRechargeFeeValues();
    }

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechFarmaciasBenavides.getName();
    }

    @Override
    public String getTextTitle() {
        // getString needs an attached fragment; the base class calls this from onCreateView.
        return getString(R.string.urech_farmacias_benavides);
    }

    @Override
    public Enums.eRechargeType getRechargeType() {
        // Makes a confirmed recharge open UserRechargeFarmaciasBenavidesBarcodeFragment.
        return Enums.eRechargeType.FARMACIAS_BENAVIDES;
    }
}
