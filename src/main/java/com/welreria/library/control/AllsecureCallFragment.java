/*
 * Runs one card gateway's web flow in two modes. One factory packs a mode and a ready URL into the
 * arguments, and the other packs the amount, currency and params. loadWebViewUrl sets the url
 * field from the mode, mode and the amount fields are used here without being declared, and the
 * gateway result string is parsed by getResponse. manageSuccess then either hands selected fields
 * back to the target fragment or passes them on as arguments to the next fragment.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.AllsecureResponse;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

/**
 * <p>
 * Fragment that creates the call to allsecure gateway.
 */
public class AllsecureCallFragment extends BaseCardCallFragment {

    private static final String TAG = "AllsecureCallFragment";
    private static final String ALLSECURE_RESULT_TAG = "AllSecureResult";

    /**
     * Validation-style factory that stores only "type" and "url", so none of the amount, currency
     * or params keys are set.
     */
    public static AllsecureCallFragment getFragment(Enums.PaymentMethodRegistrationMode paymentMode, String url) {

        AllsecureCallFragment fragment = new AllsecureCallFragment();

        Bundle args = new Bundle();
        args.putInt("type", paymentMode.getValue());
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The Integer values are unboxed by putInt, so a null amount, amountBase or type throws
     * NullPointerException. params is stored only when non-null, which leaves "params_container"
     * absent otherwise.
     */
    public static AllsecureCallFragment getFragment(String params, Integer amount, Integer amountBase, String currency,
            Integer type, Enums.PaymentMethodRegistrationMode paymentMode) {

        AllsecureCallFragment fragment = new AllsecureCallFragment();

        Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putInt("amount_base", amountBase);
        args.putString("currency", currency);
        args.putInt("subscription_type", type);
        args.putInt("type", paymentMode.getValue());
        if (params != null) {
            args.putString("params_container", params);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.AllsecureCallScreen.getName());

    }

    @Override
    public void loadWebViewUrl() {

        // In CARD_VALIDATION the supplied url is kept and only cleaned. Every other mode throws
        // away any existing url and builds a signed one from scratch.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {

            // Turns HTML-escaped "&amp;" separators into plain "&" so the query splits correctly,
            // e.g. "a=1&amp;b=2" becomes "a=1&b=2". Any other "amp;" in the URL is stripped too.
            url = url.replace("amp;", "");

        } else {

            String description ;

            // CARD_CHANGE gets the change-card label and every other non-validation mode gets the
            // payment-details label. The chosen text goes into both the hash and the Description
            // parameter.
            if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {

                description = getString(R.string.urech_menu_change_card);

            } else {

                description = getString(R.string.payment_details);
            }

            String email = UserAccountSaver.getCurrentUserEmail();

            String utcDate = DateTimeUtils.getPlainUTCDateTime();

            // Turns the locale into hyphen form, e.g. "en_US" becomes "en-US".
            String cultureIso = LangUtils.getLocale().replace("_", "-");

            // Joins the same values later sent as Guid, Email, Amount, CurrencyISOCODE,
            // Description, UTCDate and Culture, in that order, with no separators. For amount 1500
            // the Amount part is "1500". appvers and OSID are sent but are not part of this input.
            String authInput = C.PAYMENT_GATEWAY_ALLSECURE_GUID + email + String.valueOf(amount) + amount_currency +
                    description + utcDate + cultureIso;

            // The seed comes from getAuthHashSeedKey, so a subclass overriding it changes the hash
            // without touching this method.
            String hash = AuthenticationHash.generate (
                    authInput,
                    getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);

            // The builder percent-encodes each value, so a description containing spaces appears
            // encoded in the URL. The hash input above used the raw text.
            url = Uri.parse(C.PAYMENT_GATEWAY_ALLSECURE_TOKEN_URL)
                    .buildUpon()
                    .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_ALLSECURE_GUID)
                    .appendQueryParameter("Email", email)
                    .appendQueryParameter("Amount", String.valueOf(amount))
                    .appendQueryParameter("CurrencyISOCODE", amount_currency)
                    .appendQueryParameter("Description", description)
                    .appendQueryParameter("UTCDate", utcDate)
                    .appendQueryParameter("Culture", cultureIso)
                    .appendQueryParameter ("appvers",IntegraApp.getAppVersion())
                    .appendQueryParameter ("OSID",IntegraApp.getOSID())
                    .appendQueryParameter("Hash", hash)
                    .build()
                    .toString();

        }
    }

    @Override
    public String getAuthHashSeedKey() {

        return C.PAYMENT_GATEWAY_ALLSECURE_HASH_SEED_KEY;
    }

    @Override
    public String getFragmentTag() {

        return TAG;
    }

    @Override
    public String getResultTag() {

        return ALLSECURE_RESULT_TAG;
    }

    /**
     * Parses the gateway JSON into AllsecureResponse, the concrete type that manageSuccess casts
     * to.
     */
    @Override
    public BaseCardResponse getResponse(String shortcodeData) {

        return new Gson().fromJson(shortcodeData, AllsecureResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {

        // The cast depends on getResponse having produced an AllsecureResponse.
        AllsecureResponse allsecureResponse = (AllsecureResponse) response;

        // Validation returns only five gateway fields plus the provider value. Card hash, scheme,
        // masked number and expiry are not passed back.
        if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {

            try {

                if(getTargetFragment() != null) {

                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            new Intent()
                            .putExtra("allsecure_date_time_local_fmt", allsecureResponse.
                                    allsecure_date_time_local_fmt)
                            .putExtra("allsecure_reference", allsecureResponse.
                                    allsecure_reference)
                            .putExtra("allsecure_transaction_id", allsecureResponse.
                                    allsecure_transaction_id)
                            .putExtra("allsecure_auth_code", allsecureResponse.
                                    allsecure_auth_code)
                            .putExtra("allsecure_eci", allsecureResponse.
                                    allsecure_eci)
                            .putExtra("ccProvider", Enums.CreditCardProvider.ALLSECURE.getValue()));
                }

                // Runs whether or not a target fragment was set, so with no target the result is
                // silently dropped.
                goToBack();

            } catch (Exception e) {

                // Any exception while building or delivering the result sends the user to the main
                // menu instead of back.
                goToMainMenu();
            }

        } else {

            // Copies all eleven response fields under the same key names for the next fragment,
            // tagged with the ALLSECURE provider.
            Bundle args = new Bundle();
            args.putString("allsecure_reference", allsecureResponse.allsecure_reference);
            args.putString("allsecure_auth_code", allsecureResponse.allsecure_auth_code);
            args.putString("allsecure_card_hash", allsecureResponse.allsecure_card_hash);
            args.putString("allsecure_card_reference", allsecureResponse.allsecure_card_reference);
            args.putString("allsecure_card_scheme", allsecureResponse.allsecure_card_scheme);
            args.putString("allsecure_date_time_local_fmt", allsecureResponse.allsecure_date_time_local_fmt);
            args.putString("allsecure_masked_card_number", allsecureResponse.allsecure_masked_card_number);
            args.putString("allsecure_transaction_id", allsecureResponse.allsecure_transaction_id);
            args.putString("allsecure_expires_end_month", allsecureResponse.allsecure_expires_end_month);
            args.putString("allsecure_expires_end_year", allsecureResponse.allsecure_expires_end_year);
            args.putString("allsecure_eci", allsecureResponse.allsecure_eci);

            goToNextFragment(args, Enums.CreditCardProvider.ALLSECURE);
        }
    }

    @Override
    public String getCardErrorMessage(String code, String message) {

        // Builds the user-facing error text from the gateway's code and message using the hosting
        // activity.
        return UiUtils.getAllsecureErrorMessage(code, message, getActivity());
    }
}
