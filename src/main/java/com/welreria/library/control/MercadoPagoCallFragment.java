/*
 * Plugs Mercado Pago into the shared card-call flow of BaseCardCallFragment by overriding its
 * hooks for the provider, tags, analytics screen, response parsing, success handling and error
 * text. Either factory method packs its inputs into the argument Bundle. getResponse turns the
 * JSON string into a MercadoPagoResponse, and manageSuccess casts the result back to that type.
 * What happens on success depends on the inherited mode. In card validation, only the token and
 * card id go back to the target fragment. In any other mode, the card and transaction fields are
 * forwarded to the next fragment.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.MercadoPagoResponse;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

public class MercadoPagoCallFragment extends BaseCardCallFragment {

    private static final String TAG = "MercadoPagoCallFragment";
    private static final String MERCADO_PAGO_RESULT_TAG = "MercadoPagoResult";

    public MercadoPagoCallFragment(){
        //Required empty constructor
    }

    /**
     * Builds a payment-flow instance. amount, amount_base and subscriptionType are unboxed into
     * putInt, so each must be non-null or a NullPointerException is thrown.
     */
    public static MercadoPagoCallFragment getFragment(String paramsContainer, Integer amount, Integer amount_base, String currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type) {
        MercadoPagoCallFragment fragment = new MercadoPagoCallFragment();
        Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putInt("amount_base", amount_base);
        args.putString("currency", currency);
        args.putInt("subscription_type", subscriptionType);
        args.putInt("type", type.getValue());
        // The key is left out when no container is given, so a reader of the arguments finds it
        // absent rather than null.
        if (paramsContainer != null) {
            args.putString("params_container", paramsContainer);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a lighter instance that carries only the registration mode and a url, with no amount
     * or currency keys.
     */
    public static MercadoPagoCallFragment getFragment(Enums.PaymentMethodRegistrationMode type, String url) {
        MercadoPagoCallFragment fragment = new MercadoPagoCallFragment();
        Bundle args = new Bundle();
        args.putInt("type", type.getValue());
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MercadoPagoCallScreen.getName());
    }

    @Override
    public void init() {
        // Sets the inherited provider field so the shared base logic knows which card provider it
        // is driving.
        mCreditCardProvider = Enums.CreditCardProvider.MERCADO_PAGO;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return MERCADO_PAGO_RESULT_TAG;
    }

    @Override
    public BaseCardResponse getResponse(String paramsContainer) {
        // Gson leaves any field missing from the JSON as null, and a null input string yields a
        // null response.
        return new Gson().fromJson(paramsContainer, MercadoPagoResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse bcr) {
        // The cast relies on bcr coming from getResponse above, which always builds a
        // MercadoPagoResponse.
        MercadoPagoResponse mercadoPagoResponse = (MercadoPagoResponse) bcr;
        if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
            try {
                // Without a target fragment the result is dropped, but the screen still goes back.
                if (getTargetFragment() != null) {
                    // Reports RESULT_OK with the token and card id. ccProvider carries the
                    // provider value so the receiver can tell which provider produced them.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent()
                            .putExtra("mercadopago_token", mercadoPagoResponse.mercadopago_token)
                            .putExtra("mercadopago_cardid", mercadoPagoResponse.mercadopago_cardid)
                            .putExtra("ccProvider", Enums.CreditCardProvider.MERCADO_PAGO.getValue())
                    );
                }
                goToBack();
            }
            catch (Exception e){
                // Any exception while delivering the result or going back falls back to the main
                // menu instead of crashing.
                goToMainMenu();
            }
        }
        else {
            // In every other mode, each response field is copied as a string under a key equal to
            // its field name, so null fields are stored as null values.
            Bundle params = new Bundle();

            params.putString("mercadopago_reference", mercadoPagoResponse.mercadopago_reference);
            params.putString("mercadopago_card_hash", mercadoPagoResponse.mercadopago_card_hash);
            params.putString("mercadopago_card_scheme", mercadoPagoResponse.mercadopago_card_scheme);
            params.putString("mercadopago_card_type", mercadoPagoResponse.mercadopago_card_type);
            params.putString("mercadopago_masked_card_number", mercadoPagoResponse.mercadopago_masked_card_number);
            params.putString("mercadopago_expires_end_month", mercadoPagoResponse.mercadopago_expires_end_month);
            params.putString("mercadopago_expires_end_year", mercadoPagoResponse.mercadopago_expires_end_year);
            params.putString("mercadopago_date_time_local_fmt", mercadoPagoResponse.mercadopago_date_time_local_fmt);
            params.putString("mercadopago_card_reference", mercadoPagoResponse.mercadopago_card_reference);
            params.putString("mercadopago_document_id", mercadoPagoResponse.mercadopago_document_id);
            params.putString("mercadopago_document_type", mercadoPagoResponse.mercadopago_document_type);
            params.putString("mercadopago_installaments", mercadoPagoResponse.mercadopago_installaments);
            params.putString("mercadopago_transaction_id", mercadoPagoResponse.mercadopago_transaction_id);
            params.putString("mercadopago_cvv_length", mercadoPagoResponse.mercadopago_cvv_length);

            // Passes the provider with the bundle so the next screen knows the fields are Mercado
            // Pago ones.
            goToNextFragment(params, Enums.CreditCardProvider.MERCADO_PAGO);
        }
    }

    @Override
    public String getCardErrorMessage(String title, String message) {
        // Error text formatting is delegated to UiUtils, which needs the activity.
        return UiUtils.getMercadoPagoErrorMessage(title, message, getActivity());
    }
}
