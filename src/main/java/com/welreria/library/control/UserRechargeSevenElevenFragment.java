/*
 * Supplies the 7-Eleven data to the deferred recharge flow: four configuration lists for amounts,
 * base amounts, VAT and fees, plus the analytics name, title text and SEVEN_ELEVEN recharge type.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;

import java.util.List;

public class UserRechargeSevenElevenFragment extends UserRechargeDeferredFragment {

    private static final String TAG = "UserRechargeSevenElevenFragment";

    /**
     * The four list getters read the configuration on every call. The lists are expected to line
     * up index by index, like the PayPal lists.
     */
    @Override
    public List<Integer> getRechargeAmountValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getSevenElevenRechargeValues();
    }

    @Override
    public List<Integer> getRechargeAmountBaseValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getSevenElevenRechargeBaseValues();
    }

    @Override
    public List<Integer> getRechargeAmountVatValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getSevenElevenRechargeVatValues();
    }

    @Override
    public List<Integer> getRechargeAmountFeeValues() {
        return AppConfigurationManager.getInstance().getConfiguration().getSevenElevenRechargeFeeValues();
    }

    @Override
    public String getScreenNameAnalytics() {
        return ScreenAndEventNames.RechSevenEleven.getName();
    }

    @Override
    public String getTextTitle() {
        return getString(R.string.urech_seven_eleven);
    }

    @Override
    public Enums.eRechargeType getRechargeType() {
        return Enums.eRechargeType.SEVEN_ELEVEN;
    }
}
