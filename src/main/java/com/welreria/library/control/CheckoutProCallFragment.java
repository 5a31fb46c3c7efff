/*
 * Handles the checkout pro card flow, which runs through a custom tab, by overriding the hooks of
 * BaseCardCallFragment for analytics, tags, JSON parsing, error text and success handling. Gateway
 * results arrive by two routes. A JSON response is parsed by getResponse into MercadoPagoResponse
 * and passed to manageSuccess. A returning intent is accepted by
 * isCustomTabsIntentValidForPaymentGateway and handled by managePaymentGatewayCustomTabsReturn.
 * Both routes end in finishCustomTabProcessWithTransactionDetails with a Bundle of mercadopago_*
 * keys. init must run before intents are checked, because the deep link prefix is looked up for
 * mCreditCardProvider, which init sets.
 */
package com.welreria.library.control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.MercadoPagoResponse;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;

public class CheckoutProCallFragment extends BaseCardCallFragment {
    private static final String TAG = "CheckoutProCallFragment";
    private static final String CHECKOUT_PRO_RESULT_TAG = "MercadoPagoResult";
    /**
     * Holds each external_reference already turned into transaction details, so a repeated return
     * intent with the same reference finishes the process at most once; the list lives only as
     * long as this fragment instance and is not written to any Bundle.
     */
    private final ArrayList<String> processedMercadoPagoPayments = new ArrayList<>();

    /**
     * Builds the payment-flow instance. putInt unboxes the amount and subscription arguments, so
     * none of them may be null, while paramsContainer is optional and its key is simply left out
     * when null.
     */
    public static CheckoutProCallFragment getFragment(String paramsContainer, Integer netAmount, Integer grossAmount,
                                                      String currencySymbol, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type) {
        CheckoutProCallFragment fragment = new CheckoutProCallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("amount", netAmount);
        bundle.putInt("amount_base", grossAmount);
        bundle.putString("currency", currencySymbol);
        bundle.putInt("subscription_type", subscriptionType);
        bundle.putInt("type", type.getValue());
        if (paramsContainer != null) {
            bundle.putString("params_container", paramsContainer);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds an instance that carries only the mode and a url, with no amounts or currency.
     */
    public static CheckoutProCallFragment getFragment(Enums.PaymentMethodRegistrationMode type, String url) {
        CheckoutProCallFragment fragment = new CheckoutProCallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type.getValue());
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CheckoutProCallScreen.getName());
    }

    @Override
    public void init() {
        // intentPathIsMercadoPago looks up the deep link prefix for this value, so it has to be
        // set before return intents are checked.
        mCreditCardProvider = Enums.CreditCardProvider.CHECKOUT_PRO;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return CHECKOUT_PRO_RESULT_TAG;
    }

    @Override
    public BaseCardResponse getResponse(String response) {
        // manageSuccess casts the result back to MercadoPagoResponse, so this parser and that cast
        // must agree on the concrete type.
        return new Gson().fromJson(response, MercadoPagoResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {
        MercadoPagoResponse mercadopagoResponse = (MercadoPagoResponse) response;
        // Only card validation produces transaction details here; in any other mode a successful
        // response causes no further action.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
            Bundle transactionDetails = createTransactionDetails(mercadopagoResponse);
            finishCustomTabProcessWithTransactionDetails(transactionDetails);
        }
    }

    @Override
    public String getCardErrorMessage(String response, String errorMessage) {
        return UiUtils.getMercadoPagoErrorMessage(response, errorMessage, getActivity());
    }

    @Override
    public boolean isCustomTabsIntentValidForPaymentGateway(Intent intent) {
        return intentPathIsMercadoPago(intent);
    }

    @Override
    public void managePaymentGatewayCustomTabsReturn(Intent intent) {
        Uri intentPath = intent.getData();
        // An intent with no data URI is ignored.
        if (intentPath != null) {
            String payment_id = intentPath.getQueryParameter("payment_id");
            String external_reference = intentPath.getQueryParameter("external_reference");
            // Each external reference is only processed once
            if (!processedMercadoPagoPayments.contains(external_reference)) {
                processedMercadoPagoPayments.add(external_reference);
                // This bundle holds only the reference and the payment id taken from the query,
                // unlike the response overload, which also carries card fields and ccProvider.
                Bundle transactionDetails = createTransactionDetails(payment_id, external_reference);
                finishCustomTabProcessWithTransactionDetails(transactionDetails);
            }
        }
    }

    private Bundle createTransactionDetails(String payment_id, String external_reference) {
        Bundle result = new Bundle();
        result.putString("mercadopago_reference", external_reference);
        result.putString("mercadopago_transaction_id", payment_id);
        return result;
    }

    /**
     * Copies each card field of the response under its own mercadopago_* key and adds ccProvider
     * set to CHECKOUT_PRO's value, so whoever receives the bundle can tell which provider produced
     * it.
     */
    private Bundle createTransactionDetails(MercadoPagoResponse mercadopagoResponse) {
        Bundle result = new Bundle();
        result.putString("mercadopago_reference", mercadopagoResponse.mercadopago_reference);
        result.putString("mercadopago_card_hash", mercadopagoResponse.mercadopago_card_hash);
        result.putString("mercadopago_card_scheme", mercadopagoResponse.mercadopago_card_scheme);
        result.putString("mercadopago_card_type", mercadopagoResponse.mercadopago_card_type);
        result.putString("mercadopago_masked_card_number", mercadopagoResponse.mercadopago_masked_card_number);
        result.putString("mercadopago_expires_end_month", mercadopagoResponse.mercadopago_expires_end_month);
        result.putString("mercadopago_expires_end_year", mercadopagoResponse.mercadopago_expires_end_year);
        result.putString("mercadopago_date_time_local_fmt", mercadopagoResponse.mercadopago_date_time_local_fmt);
        result.putString("mercadopago_card_reference", mercadopagoResponse.mercadopago_card_reference);
        result.putString("mercadopago_document_id", mercadopagoResponse.mercadopago_document_id);
        result.putString("mercadopago_document_type", mercadopagoResponse.mercadopago_document_type);
        result.putString("mercadopago_installaments", mercadopagoResponse.mercadopago_installaments);
        result.putString("mercadopago_transaction_id", mercadopagoResponse.mercadopago_transaction_id);
        result.putString("mercadopago_cvv_length", mercadopagoResponse.mercadopago_cvv_length);
        result.putInt("ccProvider", Enums.CreditCardProvider.CHECKOUT_PRO.getValue());
        return result;
    }

    /**
     * Accepts an intent only when its full URI string starts with the deep link URL for
     * mCreditCardProvider and checkParams passes; a missing URI or a null deep link URL yields
     * false. For example, the deep link URL followed by ?payment_id=7&external_reference=ab is
     * accepted, but the same URL with payment_id=null is not.
     */
    private boolean intentPathIsMercadoPago(Intent intent) {
        boolean isMercadoPagoPath = false;
        Uri intentPath = intent.getData();
        if (intentPath != null) {
            String intentPathStr = intentPath.toString();
            String deepLinkPath = IntegraCommonApiClient.getPaymentGatewayDeepLinkURL(mCreditCardProvider);
            if (deepLinkPath != null) {
                if (intentPathStr.startsWith(deepLinkPath) && checkParams(intentPath)) {
                    isMercadoPagoPath = true;
                }
            }
        }
        return isMercadoPagoPath;
    }

    /**
     * Both query parameters must be present and must not be the literal text null in any letter
     * case, so payment_id=NULL or a missing external_reference both return false.
     */
    private boolean checkParams(Uri uri) {
        String payment_id = uri.getQueryParameter("payment_id");
        String external_reference = uri.getQueryParameter("external_reference");
        return payment_id != null && !payment_id.equalsIgnoreCase("null") && external_reference != null && !external_reference.equalsIgnoreCase("null");
    }

    @Override
    public boolean gatewayRequiresCustomTabs() {
        return true;
    }
}
