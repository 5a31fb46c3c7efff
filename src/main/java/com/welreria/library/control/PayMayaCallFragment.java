/*
 * Runs the PayMaya variant of the card registration or validation flow built on
 * BaseCardCallFragment. The two static getFragment factories put the launch values into the
 * argument Bundle, and init sets the inherited provider to PAY_MAYA. The overrides supply the
 * fragment and result tags, parse a JSON result into a PayMayaResponse, and map error codes to
 * text. On success in any mode but CARD_VALIDATION, the PayMaya card fields are copied into a
 * Bundle for the next fragment.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.PayMayaResponse;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

/**
 * Fragment in charge of calling PayMaya external web page that manages card registration
 * or card validation;
 */

public class PayMayaCallFragment extends BaseCardCallFragment{

    private static final String TAG = "PayMayaCallFragment";
    private static final String PAY_MAYA_RESULT_TAG = "PayMayaResult";

    /**
     * Payment variant. putInt unboxes amount, amountBase and loginSubId, so each must be non-null.
     * The type is stored as its integer value. params_container is put only when cmd is non-null,
     * so whatever reads these arguments must allow that key to be missing.
     */
    public static PayMayaCallFragment getFragment(String cmd, Integer amount, Integer amountBase, String currency, Integer loginSubId, Enums.PaymentMethodRegistrationMode type) {
        PayMayaCallFragment fr = new PayMayaCallFragment();
        Bundle b = new Bundle();
        b.putInt("amount", amount);
        b.putInt("amount_base", amountBase);
        b.putString("currency", currency);
        b.putInt("subscription_type", loginSubId);
        b.putInt("type", type.getValue());
        if (cmd != null) {
            b.putString("params_container", cmd);

        }
        fr.setArguments(b);
        return fr;
    }

    /**
     * URL variant: only type and url go into the arguments, so the amount, currency and
     * subscription keys are absent on this path.
     */
    public static PayMayaCallFragment getFragment(Enums.PaymentMethodRegistrationMode type, String url) {
        PayMayaCallFragment fr = new PayMayaCallFragment();
        Bundle b = new Bundle();
        b.putInt("type", type.getValue());
        b.putString("url", url);
        fr.setArguments(b);
        return fr;
    }

    @Override
    public void init() {
        mCreditCardProvider = Enums.CreditCardProvider.PAY_MAYA;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return PAY_MAYA_RESULT_TAG;
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {
        // The cast relies on the response having come from getResponse below, which parses into
        // PayMayaResponse; any other BaseCardResponse subtype throws ClassCastException.
        PayMayaResponse payMayaResponse = (PayMayaResponse)response;
        // A validation only checks the card, so no card data is collected or forwarded in this
        // mode.
        if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION)
            return;
        // Keys keep the paymaya_ prefix and mirror the response field names one to one. Renaming a
        // key here breaks any reader that looks up the old string.
        Bundle savedValues = new Bundle();
        savedValues.putString("paymaya_card_hash", payMayaResponse.paymaya_card_hash);
        savedValues.putString("paymaya_card_reference", payMayaResponse.paymaya_card_reference);
        savedValues.putString("paymaya_card_scheme", payMayaResponse.paymaya_card_scheme);
        savedValues.putString("paymaya_masked_card_number", payMayaResponse.paymaya_masked_card_number);
        savedValues.putString("paymaya_expires_end_month", payMayaResponse.paymaya_expires_end_month);
        savedValues.putString("paymaya_expires_end_year", payMayaResponse.paymaya_expires_end_year);
        savedValues.putString("paymaya_transaction_id", payMayaResponse.paymaya_transaction_id);
        savedValues.putString("paymaya_date_time_local_fmt", payMayaResponse.paymaya_date_time_local_fmt);
        savedValues.putString("paymaya_reference", payMayaResponse.paymaya_reference);
        savedValues.putString("paymaya_auth_code", payMayaResponse.paymaya_auth_code);
        
        goToNextFragment(savedValues, Enums.CreditCardProvider.PAY_MAYA);
    }

    @Override
    public String getCardErrorMessage(String anError, String anErrorMsg) {
        return UiUtils.getPayMayaErrorMessage(anError, anErrorMsg, getActivity());
    }

    @Override
    public BaseCardResponse getResponse(String inputCommand) {
        Gson gson = new Gson();
        // Gson fills PayMayaResponse fields whose names match the JSON keys, and unmatched fields
        // keep their defaults. Malformed JSON throws JsonSyntaxException rather than returning a
        // partial object.
        return gson.fromJson(inputCommand, PayMayaResponse.class);
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayMayaCallScreen.getName());
    }
   
}
