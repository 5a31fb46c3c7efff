/*
 * Sets up the amount-selection recharge screen for the FARMACIAS_AHORRO type. Each list hook reads
 * the matching list from the shared app configuration, and the other hooks give the title,
 * analytics name and type. The four lists are read together in onCreateView and indexed by the
 * same spinner position, so the configuration must keep them the same length and order.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;

import java.util.List;

public class UserRechargeFarmaciasAhorroFragment extends UserRechargeDeferredFragment {

    private static final String TAG = UserRechargeFarmaciasAhorroFragment.class.getSimpleName();

    @Override
    public List<Integer> getRechargeAmountValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasAhorroRechargeValues();
    }

    @Override
    public List<Integer> getRechargeAmountBaseValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasAhorroRechargeBaseValues();
    }

    @Override
    public List<Integer> getRechargeAmountVatValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasAhorroRechargeVatValues();
    }

    @Override
    public List<Integer> getRechargeAmountFeeValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getFarmaciasAhorroRechargeFeeValues();
    }

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechFarmaciasAhorro.getName();
    }

    @Override
    public String getTextTitle() {
        // getString needs an attached fragment; the base class calls this from onCreateView.
        return getString(R.string.urech_farmacias_ahorro);
    }

    @Override
    public Enums.eRechargeType getRechargeType() {
        // Makes a confirmed recharge open UserRechargeFarmaciasAhorroBarcodeFragment.
        return Enums.eRechargeType.FARMACIAS_AHORRO;
    }
}
