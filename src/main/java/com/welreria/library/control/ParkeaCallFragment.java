/*
 * Configures a card-call screen for the PARKEA provider on top of BaseCardCallFragment by filling
 * in its hooks: provider, fragment and result tags, analytics screen name, JSON parsing and error
 * text. Two factory methods pack launch arguments into a Bundle. One carries amount, currency,
 * subscription type, mode and the current user id. The other carries only the mode and a url.
 * getResponse turns a JSON string into a ParkeaPagoResponse, and manageSuccess casts its argument
 * back to that type. Outside CARD_VALIDATION mode, manageSuccess copies the card and transaction
 * fields into a Bundle and passes them to goToNextFragment.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.ParkeaPagoResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

public class ParkeaCallFragment extends BaseCardCallFragment {

    private static final String TAG = "ParkeaCallFragment";
    private static final String PARKEA_RESULT_TAG = "ParkeaResult";
    
    public ParkeaCallFragment() {}

    /**
     * The Integer parameters are unboxed by putInt, so a null amount, amountBase or
     * subscriptionType throws NullPointerException. user_id falls back to an empty string when no
     * user info is loaded. params_container is added only when non-null, so readers must check for
     * the key.
     */
    public static ParkeaCallFragment getFragment(String paramsContainer, Integer amount, Integer amountBase, String currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode mode) {
        ParkeaCallFragment fragment = new ParkeaCallFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("amount", amount);
        arguments.putInt("amount_base", amountBase);
        arguments.putString("currency", currency);
        arguments.putInt("subscription_type", subscriptionType);
        arguments.putInt("type", mode.getValue());
        UserInfo userInfo = UserModel.single().getUserInfo();
        arguments.putString("user_id", userInfo == null ? "" : userInfo.getUserUniqueId());
        if (paramsContainer != null) {
            arguments.putString("params_container", paramsContainer);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only the mode and url are stored. Bundle.getInt returns 0 for the amount and subscription
     * keys when they are read from this variant.
     */
    public static ParkeaCallFragment getFragment(Enums.PaymentMethodRegistrationMode mode, String url) {
        ParkeaCallFragment fragment = new ParkeaCallFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("type", mode.getValue());
        arguments.putString("url", url);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkeaCallScreen.getName());
    }

    @Override
    public void init() {
        // Sets the provider field inherited from the base class, so the shared card flow knows it
        // is handling PARKEA.
        mCreditCardProvider = Enums.CreditCardProvider.PARKEA;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return PARKEA_RESULT_TAG;
    }

    @Override
    public BaseCardResponse getResponse(String jsonObject) {
        Gson gson = new Gson();
        // A new Gson instance is built per call. Field names in the JSON must match the
        // ParkeaPagoResponse fields to be filled.
        return gson.fromJson(jsonObject, ParkeaPagoResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {

        // The cast holds because getResponse always builds a ParkeaPagoResponse. Any other
        // BaseCardResponse passed in would throw ClassCastException.
        ParkeaPagoResponse parkeaResponse = (ParkeaPagoResponse)response;
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION)
        {
            // nothing to do when only validating the card
        }
        else
        {
            // Bundle keys are the response field names verbatim, so the fragment reached through
            // goToNextFragment must read these exact strings. Null fields are stored as null.
            Bundle bundle = new Bundle();
            bundle.putString("Parkea_card_hash", parkeaResponse.Parkea_card_hash);
            bundle.putString("Parkea_card_reference", parkeaResponse.Parkea_card_reference);
            bundle.putString("Parkea_card_scheme", parkeaResponse.Parkea_card_scheme);
            bundle.putString("Parkea_masked_card_number", parkeaResponse.Parkea_masked_card_number);
            bundle.putString("Parkea_expires_end_month", parkeaResponse.Parkea_expires_end_month);
            bundle.putString("Parkea_expires_end_year", parkeaResponse.Parkea_expires_end_year);
            bundle.putString("Parkea_card_name", parkeaResponse.Parkea_card_name);
            bundle.putString("Parkea_document_id", parkeaResponse.Parkea_document_id);
            bundle.putString("Parkea_transaction_id", parkeaResponse.Parkea_transaction_id);
            bundle.putString("Parkea_date_time_local_fmt", parkeaResponse.Parkea_date_time_local_fmt);
            bundle.putString("Parkea_reference", parkeaResponse.Parkea_reference);
            bundle.putString("Parkea_auth_code", parkeaResponse.Parkea_auth_code);

            goToNextFragment(bundle, Enums.CreditCardProvider.PARKEA);
        }

    }

    @Override
    public String getCardErrorMessage(String errorCode, String message) {
        return UiUtils.getParkeaPagoErrorMessage(errorCode, message, getActivity());
    }



}
