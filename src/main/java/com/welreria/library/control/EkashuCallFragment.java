/*
 * Builds the card-entry web page request for the ekashu flow and handles its result by overriding
 * the hooks of BaseCardCallFragment. getFragment packs the payment values into the argument
 * bundle. loadWebViewUrl uses the inherited mode, amount and amount_currency fields to build a
 * signed token URL and stores it in url. getResponse turns the page's JSON reply into an
 * EkashuCallResponse. manageSuccess copies that reply's fields into a Bundle and passes it on with
 * goToNextFragment.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.EkashuCallResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class EkashuCallFragment extends BaseCardCallFragment {

    private static final String TAG = "EkashuCallFragment";
    private static final String EKASHU_RESULT_TAG = "CreditCallResult";

    /**
     * amount, amount_base and subscriptionType are unboxed by putInt, so a null for any of them,
     * or a null type, throws NullPointerException. Only container may be null, and then
     * "params_container" is left out of the bundle.
     */
    public static EkashuCallFragment getFragment(String container, Integer amount, Integer amount_base, String amount_currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type) {
        EkashuCallFragment f = new EkashuCallFragment();
        Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putInt("amount_base", amount_base);
        args.putString("currency", amount_currency);
        args.putInt("subscription_type", subscriptionType);
        // The mode is stored as its getValue() int rather than as the enum itself.
        args.putInt("type", type.getValue());
        if (container != null)
            args.putString("params_container", container);
        f.setArguments(args);
        return f;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.EkashuCallScreen.getName());
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return EKASHU_RESULT_TAG;
    }

    @Override
    public String getAuthHashSeedKey() {
        // The seed key is passed to AuthenticationHash.generate in loadWebViewUrl together with
        // the concatenated request values.
        return C.PAYMENT_GATEWAY_CREDITCALL_HASH_SEED_KEY;
    }

    @Override
    public void loadWebViewUrl() {
        String description;
        // CARD_CHANGE gets the change-card text, and every other mode gets payment_details. The
        // same localized string is both hashed and sent, so both uses always match.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
            description = getString(R.string.urech_menu_change_card);
        } else {
            description = getString(R.string.payment_details);
        }

        String guid = C.PAYMENT_GATEWAY_CREDITCALL_GUID;
        String email = UserAccountSaver.getCurrentUserEmail();
        // The timestamp is read only once, so the hashed value and the UTCDate parameter cannot
        // differ the way two separate clock reads could.
        String utcDate = DateTimeUtils.getPlainUTCDateTime();

        // The hash input is six raw values joined with no separators, in this fixed order. For
        // example, an amount of 500 with currency EUR adds "500EUR" between the email and the
        // description. The appvers and OSID parameters are sent but are not part of this string.
        StringBuilder sb = new StringBuilder()
        .append(guid)
        .append(email)
        .append(amount).append(amount_currency)
        .append(description)
        .append(utcDate);

        String hash = AuthenticationHash.generate(sb.toString(), getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);
        // Uri.Builder percent-encodes each query value, while the hash was computed over the
        // unencoded values.
        url = Uri.parse(C.PAYMENT_GATEWAY_CREDITCALL_TOKEN_URL).buildUpon()
                    .appendQueryParameter("Guid", guid)
                    .appendQueryParameter("Email", email)
                    .appendQueryParameter("Amount", String.valueOf(amount))
                    .appendQueryParameter("CurrencyISOCODE", amount_currency)
                    .appendQueryParameter("Description", description)
                    .appendQueryParameter("UTCDate", utcDate)
                    .appendQueryParameter("appvers", IntegraApp.getAppVersion())
                    .appendQueryParameter("OSID", IntegraApp.getOSID())
                    .appendQueryParameter("Hash", hash)
                .build().toString();
    }

    @Override
    public BaseCardResponse getResponse(String response) {
        return new Gson().fromJson(response, EkashuCallResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {
        // The cast assumes the response came from getResponse; any other BaseCardResponse subtype
        // throws ClassCastException.
        EkashuCallResponse data = (EkashuCallResponse) response;
        // Each bundle key repeats its field name, and a field missing from the JSON is stored as a
        // null string.
        Bundle r = new Bundle();
        r.putString("ekashu_reference", data.ekashu_reference);
        r.putString("ekashu_auth_code", data.ekashu_auth_code);
        r.putString("ekashu_auth_result", data.ekashu_auth_result);
        r.putString("ekashu_card_hash", data.ekashu_card_hash);
        r.putString("ekashu_card_reference", data.ekashu_card_reference);
        r.putString("ekashu_card_scheme", data.ekashu_card_scheme);
        r.putString("ekashu_date_time_local_fmt", data.ekashu_date_time_local_fmt);
        r.putString("ekashu_masked_card_number", data.ekashu_masked_card_number);
        r.putString("ekashu_transaction_id", data.ekashu_transaction_id);
        r.putString("ekashu_expires_end_month", data.ekashu_expires_end_month);
        r.putString("ekashu_expires_end_year", data.ekashu_expires_end_year);

        goToNextFragment(r, Enums.CreditCardProvider.EKASHU);
    }

    @Override
    public String getCardErrorMessage(String result, String statusCode) {
        // The mapping from result and status code to a message is delegated to UiUtils, using the
        // current activity for resources.
        return UiUtils.getEkashuErrorMessage(result, statusCode, getActivity());
    }
}
