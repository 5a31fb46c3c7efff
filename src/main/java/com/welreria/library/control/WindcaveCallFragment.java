/*
 * Carries out card payment or card validation through an external gateway page opened in a Custom
 * Tab, supplying gateway-specific hooks to BaseCardCallFragment. The two factories pack either
 * amount, currency, subscription type and optional params, or a ready URL, into the arguments
 * together with the mode. When the browser comes back through a deep link, intentPathIsWindcave
 * accepts it only if it starts with the configured prefix and carries an r query parameter, and
 * the return handler passes that value to saveResponseFromData. getResponse parses the raw JSON
 * with Gson, and manageSuccess either returns 3-D Secure values to the target fragment or forwards
 * transaction details to the next step.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.WindcaveResponse;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;

public class WindcaveCallFragment extends BaseCardCallFragment {

    private static final String TAG = "WindcaveCallFragment";
    private final static String WINDCAVE_RESULT_TAG = "WindcaveResult";
    private final ArrayList<String> processedWindcavePayments = new ArrayList<>();

    /**
     * Payment-mode factory. amount, amountBase and subscriptionType are unboxed by putInt, so a
     * null in any of them throws NullPointerException; params is optional and stored only when
     * non-null.
     */
    public static WindcaveCallFragment getFragment(String params, Integer amount,
                                                   Integer amountBase, String currency,
                                                   Integer subscriptionType, Enums.PaymentMethodRegistrationMode type) {
        WindcaveCallFragment fragment = new WindcaveCallFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        bundle.putInt("amount_base", amountBase);
        bundle.putString("currency", currency);
        bundle.putInt("subscription_type", subscriptionType);
        // The mode is stored as its integer value, not as the enum itself.
        bundle.putInt("type", type.getValue());
        if (params != null) {
            bundle.putString("params_container", params);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Factory for when a gateway URL is already known; it stores only the mode and the URL, with
     * no amount or currency.
     */
    public static WindcaveCallFragment getFragment(Enums.PaymentMethodRegistrationMode type, String url) {
        WindcaveCallFragment fragment = new WindcaveCallFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type.getValue());
        bundle.putString("url", url);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void sendScreenToAnalytics() {
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WindcaveCallScreen.getName());
    }

    @Override
    public void init() {
        // intentPathIsWindcave looks up the deep-link prefix with this provider, so it has to be
        // set before any return intent is checked.
        mCreditCardProvider = Enums.CreditCardProvider.WINDCAVE;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getResultTag() {
        return WINDCAVE_RESULT_TAG;
    }

    @Override
    public BaseCardResponse getResponse(String rawResponse) {
        Gson gson = new Gson();
        return gson.fromJson(rawResponse, WindcaveResponse.class);
    }

    @Override
    public void manageSuccess(BaseCardResponse response) {
        // The cast relies on the response having been built by getResponse above.
        WindcaveResponse windcaveResponse = (WindcaveResponse) response;

        // In validation mode the 3-D Secure values and the provider code go to the fragment that
        // started this one, through onActivityResult with RESULT_OK, and then this screen closes.
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
            try {
                if (getTargetFragment() != null) {
                    Intent result = new Intent();
                    result.putExtra("windcave_3ds_trans_id", windcaveResponse.windcave_3ds_trans_id);
                    result.putExtra("windcave_3ds_pares", windcaveResponse.windcave_3ds_pares);
                    result.putExtra("windcave_3ds_cres", windcaveResponse.windcave_3ds_cres);
                    result.putExtra("windcave_3ds_methoddata", windcaveResponse.windcave_3ds_methoddata);
                    result.putExtra("ccProvider", Enums.CreditCardProvider.WINDCAVE.getValue());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                }
                // Runs even when there is no target fragment, so the screen closes with no result
                // delivered.
                goToBack();
            } catch (Exception e) {
                // Any exception while returning the result or going back sends the user to the
                // main menu instead.
                goToMainMenu();
            }
        } else {
            // In payment mode each gateway field is copied as a string under its own field name,
            // and goToNextFragment carries the bundle on with the provider.
            Bundle data = new Bundle();
            data.putString("windcave_reference", windcaveResponse.windcave_reference);
            data.putString("windcave_auth_code", windcaveResponse.windcave_auth_code);
            data.putString("windcave_auth_result", windcaveResponse.windcave_auth_result);
            data.putString("windcave_card_hash", windcaveResponse.windcave_card_hash);
            data.putString("windcave_card_reference", windcaveResponse.windcave_card_reference);
            data.putString("windcave_card_scheme", windcaveResponse.windcave_card_scheme);
            data.putString("windcave_date_time_local_fmt", windcaveResponse.windcave_date_time_local_fmt);
            data.putString("windcave_masked_card_number", windcaveResponse.windcave_masked_card_number);
            data.putString("windcave_transaction_id", windcaveResponse.windcave_transaction_id);
            data.putString("windcave_expires_end_month", windcaveResponse.windcave_expires_end_month);
            data.putString("windcave_expires_end_year", windcaveResponse.windcave_expires_end_year);

            goToNextFragment(data, Enums.CreditCardProvider.WINDCAVE);
        }
    }

    @Override
    public String getCardErrorMessage(String result, String errorMessage) {
        return UiUtils.getWindcaveErrorMessage(result, errorMessage, getActivity());
    }

    @Override
    public boolean isCustomTabsIntentValidForPaymentGateway(@NonNull Intent intent) {
        return intentPathIsWindcave(intent);
    }

    @Override
    public void managePaymentGatewayCustomTabsReturn(@NonNull Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // The gateway reply travels in the r query parameter; an intent without data is
            // ignored.
            saveResponseFromData(uri.getQueryParameter("r"));
        }
    }

    /**
     * With a configured prefix P, a link "P?r=abc" is accepted, "P" with no r is rejected, and a
     * link not starting with P is rejected.
     */
    private boolean intentPathIsWindcave(@NonNull Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            String windcaveDeeplinkURL = IntegraCommonApiClient.getPaymentGatewayDeepLinkURL(mCreditCardProvider);
            // A null prefix rejects every link; checking it first also keeps startsWith from
            // receiving null, which would throw.
            return windcaveDeeplinkURL != null
                    && url.startsWith(windcaveDeeplinkURL)
                    && checkParams(uri);
        }
        return false;
    }

    private boolean checkParams(Uri uri) {
        // Only presence is tested, so an empty value such as "r=" still passes.
        return uri.getQueryParameter("r") != null;
    }

    @Override
    public boolean gatewayRequiresCustomTabs() {
        return true;
    }
}
