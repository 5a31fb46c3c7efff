/*
 * Runs the Paygate variant of the card registration or validation flow built on
 * BaseCardCallFragment. Both static getFragment factories put the launch values into the argument
 * Bundle, and both add the current user's unique id. init sets the inherited provider to PAYGATE.
 * The overrides supply the fragment and result tags, parse a JSON result into a PaygateResponse,
 * and map error codes to text. On success in any mode but CARD_VALIDATION, the Paygate card fields
 * are copied into a Bundle for the next fragment.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.PaygateResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

/**
 * Fragment in charge of calling Paygate external web page that manages card registration
 * or card validation;
 */

public class PaygateCallFragment extends BaseCardCallFragment{

    private static final String TAG = "PaygateCallFragment";
    private static final String PAYGATE_RESULT_TAG = "PaygateResult";

    /**
     * Same arguments as the PayMaya payment variant, plus user_id. putInt unboxes amount,
     * amountBase and loginSubId, so none may be null. params_container is put only when cmd is
     * non-null.
     */
    public static PaygateCallFragment getFragment(String cmd, Integer amount, Integer amountBase, String currency, Integer loginSubId, Enums.PaymentMethodRegistrationMode type) {
        PaygateCallFragment fr = new PaygateCallFragment();
        Bundle b = new Bundle();
        b.putInt("amount", amount);
        b.putInt("amount_base", amountBase);
        b.putString("currency", currency);
        b.putInt("subscription_type", loginSubId);
        b.putInt("type", type.getValue());
        UserInfo userModel = UserModel.single().getUserInfo();
        // When no user info is loaded, user_id becomes an empty string, so the key is present in
        // every case.
        b.putString("user_id", userModel != null ? userModel.getUserUniqueId() : "");
        if (cmd != null) {
            b.putString("params_container", cmd);

        }
        fr.setArguments(b);
        return fr;
    }

    /**
     * URL variant: only type, url and user_id go into the arguments, so the amount, currency and
     * subscription keys are absent here.
     */
    public static PaygateCallFragment getFragment(Enums.PaymentMethodRegistrationMode type, String url) {
        PaygateCallFragment fr = new PaygateCallFragment();
        Bundle b = new Bundle();
        b.putInt("type", type.getValue());
        b.putString("url", url);
        UserInfo userModel = UserModel.single().getUserInfo();
        b.putString("user_id", userModel != null ? userModel.getUserUniqueId() : "");
        fr.setArguments(b);
        return fr;
    }

    @Override
    public void init() {
        mCreditCardProvider = Enums.CreditCardProvider.PAYGATE;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return PAYGATE_RESULT_TAG;
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {
        // The cast relies on the response having come from getResponse below, which parses into
        // PaygateResponse; any other subtype throws ClassCastException.
        PaygateResponse payMayaResponse = (PaygateResponse)response;
        // A validation only checks the card, so no card data is collected or forwarded in this
        // mode.
        if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION)
            return;
        // Keys use the Paygate_ prefix with a capital P, matching the PaygateResponse field names
        // exactly. Unlike the PayMaya set, this one also carries the card name. Renaming a key
        // breaks any reader that looks up the old string.
        Bundle savedValues = new Bundle();
        savedValues.putString("Paygate_card_hash", payMayaResponse.Paygate_card_hash);
        savedValues.putString("Paygate_card_reference", payMayaResponse.Paygate_card_reference);
        savedValues.putString("Paygate_card_scheme", payMayaResponse.Paygate_card_scheme);
        savedValues.putString("Paygate_masked_card_number", payMayaResponse.Paygate_masked_card_number);
        savedValues.putString("Paygate_expires_end_month", payMayaResponse.Paygate_expires_end_month);
        savedValues.putString("Paygate_expires_end_year", payMayaResponse.Paygate_expires_end_year);
        savedValues.putString("Paygate_card_name", payMayaResponse.Paygate_card_name);
        savedValues.putString("Paygate_transaction_id", payMayaResponse.Paygate_transaction_id);
        savedValues.putString("Paygate_date_time_local_fmt", payMayaResponse.Paygate_date_time_local_fmt);
        savedValues.putString("Paygate_reference", payMayaResponse.Paygate_reference);
        savedValues.putString("Paygate_auth_code", payMayaResponse.Paygate_auth_code);

        goToNextFragment(savedValues, Enums.CreditCardProvider.PAYGATE);
    }

    @Override
    public String getCardErrorMessage(String anError, String anErrorMsg) {
        return UiUtils.getPaygateErrorMessage(anError, anErrorMsg, getActivity());
    }

    @Override
    public BaseCardResponse getResponse(String inputCommand) {
        Gson gson = new Gson();
        // Gson fills PaygateResponse fields whose names match the JSON keys, so the JSON must use
        // the same capitalised Paygate_ names. Malformed JSON throws JsonSyntaxException.
        return gson.fromJson(inputCommand, PaygateResponse.class);
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaygateCallScreen.getName());
    }
   
}
