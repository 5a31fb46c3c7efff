/*
 * Builds a signed gateway URL for registering or changing a card through a web page, and turns the
 * gateway's JSON reply into a bundle for the next step. The amount, amount_currency, mode and url
 * fields are inherited. loadWebViewUrl writes url from them. getResponse parses a reply string
 * into an IecisaResponse, and manageSuccess copies its fields into a bundle that is passed on with
 * the IECISA provider.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.IecisaResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class IecisaCallFragment extends BaseCardCallFragment {
    private static final String TAG = "IecisaCallFragment";
    private static final String IECISA_RESULT_TAG = "iecisaResult";
    
    /**
     * Packs the payment arguments into the fragment's bundle. putInt unboxes the Integer
     * arguments, so each of them, and registrationMode, must be non-null or a NullPointerException
     * is thrown. paramsContainer is optional and its key is left out entirely when null. The
     * registration mode is stored as its int value, not as the enum.
     */
    public static IecisaCallFragment getFragment(
            final String paramsContainer,
            final Integer _amount,
            final Integer _amountBase,
            final String _amountCurrency,
            final Integer _subscriptionType,
            final Enums.PaymentMethodRegistrationMode registrationMode
    ){
        final IecisaCallFragment fragment = new IecisaCallFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("amount", _amount);
        bundle.putInt("amount_base", _amountBase);
        bundle.putString("currency", _amountCurrency);
        bundle.putInt("subscription_type", _subscriptionType);
        bundle.putInt("type", registrationMode.getValue());
        if (paramsContainer != null) {
            bundle.putString("params_container", paramsContainer);
        }
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.IecisaCallScreen.getName());
    }
    
    /**
     * N.B. this is a WebView call to the gateway provider
     */
    @Override
    public void loadWebViewUrl() {
        // The description is the change-card label only in CARD_CHANGE mode and the
        // payment-details label otherwise. It is both signed and sent, so it is computed once and
        // reused.
        final String amount_description = (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE ? getString(R.string.urech_menu_change_card) : getString(R.string.payment_details));
        final String userEmail = UserAccountSaver.getCurrentUserEmail();
        // One timestamp is taken and used for both the hash and the UTCDate parameter, so the two
        // always agree.
        final String UTCDateTime = DateTimeUtils.getPlainUTCDateTime();
        final String cultureCode = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale()).toString();
        // The hash input is the GUID, email, amount, currency, description, timestamp and culture,
        // joined with no separators in this exact order; these are the same values sent as
        // parameters below. appvers and OSID are sent but not signed. Reordering or changing one
        // side without the other gives a hash that no longer matches the parameters.
        final String hash = AuthenticationHash.generate(
                C.PAYMENT_GATEWAY_IECISA_GUID +
                        userEmail +
                        amount +
                        amount_currency +
                        amount_description +
                        UTCDateTime +
                        cultureCode, getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);
        // appendQueryParameter encodes each value, so characters such as spaces or '@' in the
        // email or description are escaped in the URL.
        url = Uri.parse(C.PAYMENT_GATEWAY_IECISA_TOKEN_URL).buildUpon()
                .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_IECISA_GUID)
                .appendQueryParameter("Email", userEmail)
                .appendQueryParameter("Amount", String.valueOf(amount))
                .appendQueryParameter("CurrencyISOCODE", amount_currency) // EUR, USD, AED... etc.
                .appendQueryParameter("Description", amount_description)
                .appendQueryParameter("UTCDate", UTCDateTime)
                .appendQueryParameter("Hash", hash)
                .appendQueryParameter("Culture", cultureCode)
                .appendQueryParameter("appvers", IntegraApp.getAppVersion())
                .appendQueryParameter("OSID", IntegraApp.getOSID())
                .build().toString();
    }
    
    @Override
    public String getAuthHashSeedKey() {
        return C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY;
    }
    
    @Override
    public String getFragmentTag() {
    	return TAG;
    }
    
    @Override
    public String getResultTag() {
        return IECISA_RESULT_TAG;
    }
    
    @Override
    public BaseCardResponse getResponse(final String response) {
        // Gson maps the JSON reply onto IecisaResponse; manageSuccess depends on this concrete
        // type when it casts.
        return new Gson().fromJson(response, IecisaResponse.class);
    }
    
    @Override
    public void manageSuccess(final BaseCardResponse response) {
        // The cast assumes the response came from getResponse; any other BaseCardResponse subtype
        // would throw ClassCastException.
        final IecisaResponse iecisaResponse = (IecisaResponse) response;
        
        // Attach the fields from the IecisaResponse object
        final Bundle bundle = new Bundle();
        
        // Whatever reads these values must use these exact key strings, including their mixed case
        // and spelling.
        bundle.putString("iecisa_cf_ticket_number", iecisaResponse.cardCFTicketNumber);
        bundle.putString("iecisa_cf_auth_code", iecisaResponse.cardCFAuthCode);
        bundle.putString("iecisa_cf_result", iecisaResponse.result);
        bundle.putString("iecisa_cf_transaction_id", iecisaResponse.cardCFTransactionID);
        bundle.putString("iecisa_transaction_id", iecisaResponse.cardTransactionID);
        bundle.putString("iecisa_cf_tokent", iecisaResponse.cardToken);
        bundle.putString("iecisa_cf_pan", iecisaResponse.cardPAN);
        bundle.putString("iecisa_gateway_date", iecisaResponse.chargeDateTime);
        bundle.putString("iecisa_cf_expiration_date", iecisaResponse.cardExpirationDate);
        bundle.putString("iecisa_CF_CardHash", iecisaResponse.cardHash);
        
        goToNextFragment(bundle, Enums.CreditCardProvider.IECISA);
    }
    
    @Override
    public String getCardErrorMessage(final String arg1, final String description) {
        // Builds the error text with a shared helper from the gateway's code and description,
        // using the hosting activity as context.
        return UiUtils.getIecisaErrorMessage(arg1, description, getActivity());
    }
    
}
