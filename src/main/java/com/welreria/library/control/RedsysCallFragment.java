/*
 * Runs the card-gateway web step for one provider, in two modes chosen by the "type" argument. In
 * card validation the caller supplies a ready URL, and on success the 3-D Secure fields are handed
 * straight back to the target fragment. In payment and card change the URL is built here from the
 * user's email, amount, currency, a localized description, a UTC timestamp and culture, signed
 * with AuthenticationHash, and on success the card and transaction fields are packed into a Bundle
 * for the next fragment. The overridden methods supply the URL, tags, JSON parsing, result
 * handling and error text.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.RedsysResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class RedsysCallFragment extends BaseCardCallFragment {

    private static final String TAG = "RedsysCallFragment";
    private static final String REDSYS_RESULT_TAG = "BSRedsysResult";

    /**
     * Builds the fragment for the payment and card-change modes. putInt unboxes amount, amountBase
     * and subscriptionType, so a null in any of them throws NullPointerException here; a null
     * paramsContainer just leaves the "params_container" key out.
     */
    public static RedsysCallFragment getFragment(String paramsContainer, Integer amount, Integer amountBase, String amount_currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode mode) {

        RedsysCallFragment fragment = new RedsysCallFragment();
        Bundle b = new Bundle();
        b.putInt("amount", amount);
        b.putInt("amount_base", amountBase);
        b.putString("currency", amount_currency);
        b.putInt("subscription_type", subscriptionType);
        b.putInt("type", mode.getValue());
        if (paramsContainer != null){
            b.putString("params_container", paramsContainer);
        }

        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds the fragment for validation mode, carrying only the mode and the URL to open, with no
     * amount or currency keys.
     */
    public static RedsysCallFragment getFragment(Enums.PaymentMethodRegistrationMode mode, String urlValidation) {

        RedsysCallFragment fragment = new RedsysCallFragment();
        Bundle b = new Bundle();
        b.putInt("type", mode.getValue());
        b.putString("url", urlValidation);

        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.BSRedsysCallScreen.getName());
    }

    @Override
    public void loadWebViewUrl() {

        // The given URL is kept, except that every "amp;" is stripped so HTML-escaped separators
        // work again, e.g. "a=1&amp;b=2" becomes "a=1&b=2". No hash or extra query parameters are
        // added in this mode.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION){
            url = url.replace("amp;", "");
            return;
        }

        String description;
        // CARD_CHANGE gets the change-card label and any other mode reaching here gets the
        // payment-details label; the chosen text feeds both the hash and the Description
        // parameter.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE)
            description = getString(R.string.urech_menu_change_card);
        else
            description = getString(R.string.payment_details);

        String email = UserAccountSaver.getCurrentUserEmail();
        // Each value is read once and reused, so the hash input and the query parameters carry the
        // same timestamp and strings; reading the time twice could make them disagree.
        String dateTime = DateTimeUtils.getPlainUTCDateTime();
        String culture = LangUtils.getLocale();

        // The hash covers GUID, email, amount, currency, description, date and culture joined in
        // that order with no separators, e.g. amount 250 and currency "EUR" contribute "250EUR".
        // appvers and OSID are sent but not hashed.
        String hash = AuthenticationHash.generate(
                C.PAYMENT_GATEWAY_REDSYS_GUID + email + amount + amount_currency + description + dateTime + culture, getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);

        url = Uri.parse(C.PAYMENT_GATEWAY_REDSYS_TOKEN_URL).buildUpon()
                .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_REDSYS_GUID)
                .appendQueryParameter("Email", email)
                .appendQueryParameter("Amount", String.valueOf(amount))
                .appendQueryParameter("CurrencyISOCODE", amount_currency)
                .appendQueryParameter("Description", description)
                .appendQueryParameter("UTCDate", dateTime)
                .appendQueryParameter("Culture", culture)
                .appendQueryParameter("appvers", IntegraApp.getAppVersion())
                .appendQueryParameter("OSID", IntegraApp.getOSID())
                .appendQueryParameter("Hash", hash)
                .build().toString();
    }

    @Override
    public String getAuthHashSeedKey() {
        return C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return REDSYS_RESULT_TAG;
    }

    /**
     * A new Gson instance maps the raw JSON onto RedsysResponse; malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    @Override
    public BaseCardResponse getResponse(String rawResponse) {
        return new Gson().fromJson(rawResponse, RedsysResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse baseResponse) {

        // The cast relies on getResponse having built a RedsysResponse.
        RedsysResponse response = (RedsysResponse) baseResponse;
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {

            try {

                // With no target fragment the 3-D Secure fields are dropped, but the fragment
                // still goes back.
                if (getTargetFragment() != null) {

                    // The result is delivered by calling the target's onActivityResult directly
                    // with RESULT_OK and its registered request code, plus the BSREDSYS provider
                    // value under "ccProvider".
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            new Intent()
                                    .putExtra("bsredsys_3ds_trans_id", response.bsredsys_3ds_trans_id)
                                    .putExtra("bsredsys_3ds_pares", response.bsredsys_3ds_pares)
                                    .putExtra("bsredsys_3ds_cres", response.bsredsys_3ds_cres)
                                    .putExtra("bsredsys_3ds_methoddata", response.bsredsys_3ds_methoddata)
                                    .putExtra("ccProvider", Enums.CreditCardProvider.BSREDSYS.getValue())
                    );
                }

                goToBack();
            } catch (Exception e) {
                // Any exception while delivering the result or going back sends the user to the
                // main menu instead.
                goToMainMenu();
            }

            return;
        }

        // Payment and card-change results: the eleven response fields are copied under keys equal
        // to their field names and passed to goToNextFragment with the BSREDSYS provider.
        Bundle b = new Bundle();

        b.putString("bsredsys_reference", response.bsredsys_reference);
        b.putString("bsredsys_auth_code", response.bsredsys_auth_code);
        b.putString("bsredsys_auth_result", response.bsredsys_auth_result);
        b.putString("bsredsys_card_hash", response.bsredsys_card_hash);
        b.putString("bsredsys_card_reference", response.bsredsys_card_reference);
        b.putString("bsredsys_card_scheme", response.bsredsys_card_scheme);
        b.putString("bsredsys_date_time_local_fmt", response.bsredsys_date_time_local_fmt);
        b.putString("bsredsys_masked_card_number", response.bsredsys_masked_card_number);
        b.putString("bsredsys_transaction_id", response.bsredsys_transaction_id);
        b.putString("bsredsys_expires_end_month", response.bsredsys_expires_end_month);
        b.putString("bsredsys_expires_end_year", response.bsredsys_expires_end_year);

        goToNextFragment(b, Enums.CreditCardProvider.BSREDSYS);
    }

    @Override
    public String getCardErrorMessage(String errorMessage, String textMessage) {
        return UiUtils.getRedsysErrorMessage(errorMessage, textMessage, getActivity());
    }
}
