/*
 * Fills in the Moneris-specific methods of BaseCardCallFragment: the page URL, the hash seed key,
 * the two tags, JSON parsing of the result and the handling of a success. Two factories set the
 * arguments. One carries amounts, currency, subscription type, mode and an optional parameters
 * JSON for a payment or card registration; the other carries only a mode and a ready URL for card
 * validation. On success, validation sends three Moneris values back to the target fragment and
 * goes back. Other modes copy the card and authorisation fields into a bundle for the next screen.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.MonerisResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class MonerisCallFragment extends BaseCardCallFragment {

    private static final String TAG = MonerisCallFragment.class.getSimpleName();
    private static final String MONERIS_RESULT_TAG = "MonerisResult";

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MonerisCallScreen.getName());
    }

    @Override
    public void loadWebViewUrl() {
        // In validation mode the URL comes from the two-argument factory. Removing "amp;" turns
        // HTML-escaped separators back into plain ones, e.g. "a=1&amp;b=2" becomes "a=1&b=2".
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
            url = url.replace("amp;", "");
        } else {
            // The description is one of two strings: the change-card text in CARD_CHANGE mode, and
            // the payment-details text in every other mode that reaches this branch.
            String description = "";
            if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
                description = getString(R.string.urech_menu_change_card);
            } else {
                description = getString(R.string.payment_details);
            }
            String userEmail = UserAccountSaver.getCurrentUserEmail();
            String utcDateTime = DateTimeUtils.getPlainUTCDateTime();
            String locale = LangUtils.getLocale();

            // Joins the guid, email, amount, currency, description, UTC date and locale with no
            // separator and in that order; these are the same values sent as query parameters.
            // appvers and OSID are sent but not hashed, so reordering or changing any joined value
            // changes the hash.
            String hashText = C.PAYMENT_GATEWAY_MONERIS_GUID +
                    userEmail +
                    amount +
                    amount_currency +
                    description +
                    utcDateTime +
                    locale;

            // The seed comes from getAuthHashSeedKey, so the Moneris seed key is the one used for
            // this provider.
            String hash = AuthenticationHash.generate(hashText, getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);

            // Uri.Builder percent-encodes each parameter value, so an email or description
            // containing spaces or "&" keeps the query intact; the hash above is computed on the
            // raw values before encoding.
            url = Uri.parse(C.PAYMENT_GATEWAY_MONERIS_TOKEN_URL).buildUpon()
                    .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_MONERIS_GUID)
                    .appendQueryParameter("Email", userEmail)
                    .appendQueryParameter("Amount", String.valueOf(amount))
                    .appendQueryParameter("CurrencyISOCODE", amount_currency)
                    .appendQueryParameter("Description", description)
                    .appendQueryParameter("UTCDate", utcDateTime)
                    .appendQueryParameter("Culture", locale)
                    .appendQueryParameter("appvers", IntegraApp.getAppVersion())
                    .appendQueryParameter("OSID", IntegraApp.getOSID())
                    .appendQueryParameter("Hash", hash).build().toString();
        }
    }

    @Override
    public String getAuthHashSeedKey() {
        return C.PAYMENT_GATEWAY_MONERIS_HASH_SEED_KEY;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return MONERIS_RESULT_TAG;
    }

    @Override
    public BaseCardResponse getResponse(String jsonString) {
        // Gson fills MonerisResponse fields by matching JSON names, so fields missing from the
        // JSON stay null; malformed JSON throws JsonSyntaxException.
        return new Gson().fromJson(jsonString, MonerisResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse baseCardResponse) {
        MonerisResponse monerisResponse = (MonerisResponse) baseCardResponse;
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
            try {
                // With no target fragment the values are dropped, but the screen still goes back.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK,
                            new Intent()
                                    .putExtra("moneris_md", monerisResponse.moneris_md)
                                    .putExtra("moneris_cavv", monerisResponse.moneris_cavv)
                                    .putExtra("moneris_eci", monerisResponse.moneris_eci)
                                    .putExtra("ccProvider", Enums.CreditCardProvider.MONERIS.getValue()));
                }
                goToBack();
            } catch (Exception e) {
                // Any exception while delivering the result or going back sends the user to the
                // main menu instead.
                goToMainMenu();
            }
        } else {
            // Twelve string fields of the response are copied under their own names and passed to
            // goToNextFragment with the MONERIS provider.
            Bundle bundle = new Bundle();
            bundle.putString("moneris_reference", monerisResponse.moneris_reference);
            bundle.putString("moneris_auth_code", monerisResponse.moneris_auth_code);
            bundle.putString("moneris_auth_result", monerisResponse.moneris_auth_result);
            bundle.putString("moneris_card_hash", monerisResponse.moneris_card_hash);
            bundle.putString("moneris_card_reference", monerisResponse.moneris_card_reference);
            bundle.putString("moneris_card_scheme", monerisResponse.moneris_card_scheme);
            bundle.putString("moneris_date_time_local_fmt", monerisResponse.moneris_date_time_local_fmt);
            bundle.putString("moneris_masked_card_number", monerisResponse.moneris_masked_card_number);
            bundle.putString("moneris_transaction_id", monerisResponse.moneris_transaction_id);
            bundle.putString("moneris_expires_end_month", monerisResponse.moneris_expires_end_month);
            bundle.putString("moneris_expires_end_year", monerisResponse.moneris_expires_end_year);
            bundle.putString("moneris_cardholder_name", monerisResponse.moneris_cardholder_name);
            goToNextFragment(bundle, Enums.CreditCardProvider.MONERIS);
        }
    }

    /**
     * amount, amountBase and type are boxed Integers passed to putInt, so a null in any of them
     * throws NullPointerException through unboxing. Only parametersContainerJson may be null, and
     * it is then left out of the bundle.
     */
    public static MonerisCallFragment getFragment(String parametersContainerJson,
                                                  Integer amount,
                                                  Integer amountBase,
                                                  String currency, Integer type,
                                                  Enums.PaymentMethodRegistrationMode mode) {
        MonerisCallFragment monerisCallFragment = new MonerisCallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        bundle.putInt("amount_base", amountBase);
        bundle.putString("currency", currency);
        bundle.putInt("subscription_type", type);
        // The registration mode is stored as its integer value under "type", separately from the
        // subscription type stored under "subscription_type".
        bundle.putInt("type", mode.getValue());
        if (parametersContainerJson != null)
            bundle.putString("params_container", parametersContainerJson);
        monerisCallFragment.setArguments(bundle);
        return monerisCallFragment;
    }

    /**
     * Stores only the mode and a ready URL, with no amount, currency or parameters JSON.
     */
    public static MonerisCallFragment getFragment(Enums.PaymentMethodRegistrationMode mode, String url) {
        MonerisCallFragment monerisCallFragment = new MonerisCallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", mode.getValue());
        bundle.putString("url", url);
        monerisCallFragment.setArguments(bundle);
        return monerisCallFragment;
    }

    @Override
    public String getCardErrorMessage(String error, String errorCode) {
        // Both the error text and its code are passed to UiUtils.getMonerisErrorMessage together
        // with the current activity.
        return UiUtils.getMonerisErrorMessage(error, errorCode, getActivity());
    }
}
