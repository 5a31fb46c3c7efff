/*
 * Builds the web page address for a card payment or a card validation through the payment gateway,
 * and turns the JSON the page returns into the next step. A caller makes the fragment with one of
 * the two factories, which only store arguments. The web view flow then calls loadWebViewUrl,
 * getResponse and, on success, manageSuccess, each of which branches on the inherited mode. In
 * CARD_VALIDATION mode the given URL is used and the charge is reported back to the target
 * fragment. In other modes a signed URL is built and the card details are passed forward in a
 * Bundle.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.StripeResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

/**
 * Webview fragment to call to Stripe API
 */

public class StripeCallFragment extends BaseCardCallFragment {
	private static final String TAG = "StripeCallFragment";
	private static final String STRIPE_RESULT_TAG = "StripeResult";

	/**
	 * Stores the payment arguments under fixed keys. amount, serverAmount and subscriptionType are
	 * unboxed by putInt, so a null in any of them throws. A null urlFormParams just leaves
	 * params_container out.
	 */
	public static StripeCallFragment getFragment(String urlFormParams,
											   Integer amount,
											   Integer serverAmount,
											   String currencyCode,
											   Integer subscriptionType,
											   Enums.PaymentMethodRegistrationMode mode) {
		StripeCallFragment stripeCallFragment = new StripeCallFragment();
		Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putInt("amount_base", serverAmount);
        args.putString("currency", currencyCode);
        args.putInt("subscription_type", subscriptionType);
        args.putInt("type", mode.getValue());
        if (urlFormParams != null) {
        	args.putString("params_container", urlFormParams);
        }
        stripeCallFragment.setArguments(args);
		return stripeCallFragment;
	}

	/**
	 * Stores only the mode and a ready URL, with no amounts. loadWebViewUrl uses such a URL as
	 * given only in CARD_VALIDATION mode; in any other mode it overwrites url with the one it
	 * builds.
	 */
	public static StripeCallFragment getFragment(Enums.PaymentMethodRegistrationMode mode, String url) {
		StripeCallFragment stripeCallFragment = new StripeCallFragment();
		Bundle args = new Bundle();
		args.putInt("type", mode.getValue());
		args.putString("url", url);
		stripeCallFragment.setArguments(args);
		return stripeCallFragment;
	}

	@Override
	public void sendScreenToAnalytics() {
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StripeCallScreen.getName());
	}

	@Override
	public void loadWebViewUrl() {
		if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
			// The URL is used as given, except that every "amp;" is removed, so "a=1&amp;b=2"
			// becomes "a=1&b=2". An "amp;" inside a value is removed as well.
			url = url.replace("amp;", "");
		} else {
			// CARD_CHANGE gets the change-card text and every other non-validation mode gets the
			// payment-details text. The chosen text is both signed and sent, so the two always
			// match.
			String description;
			if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
				description = getString(R.string.urech_menu_change_card);
			} else {
				description = getString(R.string.payment_details);
			}
			String userName = UserAccountSaver.getCurrentUserEmail();
			// The date is read once so the signed text and the UTCDate parameter carry the same
			// value; reading it twice could make them differ.
			String dateUtc = DateTimeUtils.getPlainUTCDateTime();
			StringBuilder msg = new StringBuilder();
			// The signed text is six values joined with no separator, in the order Guid, Email,
			// Amount, currency, description, date. With amount 250 and currency EUR, the middle
			// reads ...250EUR.... appvers and OSID are sent but are not part of the hash.
			msg.append(C.PAYMENT_GATEWAY_STRIPE_GUID).append(userName)
					.append(amount).append(amount_currency).append(description).append(dateUtc);

			final String secHash = AuthenticationHash.generate(
					msg.toString(), getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);

			// appendQueryParameter percent-encodes each value, so an email or description with
			// spaces or '@' is escaped in the URL, while the hash was computed on the raw text.
			url = Uri.parse(C.PAYMENT_GATEWAY_STRIPE_TOKEN_URL).buildUpon()
					.appendQueryParameter("Guid", C.PAYMENT_GATEWAY_STRIPE_GUID)
					.appendQueryParameter("Email", userName)
					.appendQueryParameter("Amount", String.valueOf(amount))
					.appendQueryParameter("CurrencyISOCODE", amount_currency)
					.appendQueryParameter("Description", description)
					.appendQueryParameter("UTCDate", dateUtc)
					.appendQueryParameter("appvers", IntegraApp.getAppVersion())
					.appendQueryParameter("OSID", IntegraApp.getOSID())
					.appendQueryParameter("Hash", secHash)
					.build()
					.toString();
		}
	}

	@Override
	public String getAuthHashSeedKey() {
		return C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY;
	}

	@Override
	public String getFragmentTag() {
		return  TAG;
	}

	@Override
	public String getResultTag() {
		return STRIPE_RESULT_TAG;
	}

	@Override
	public BaseCardResponse getResponse(String jsonResult) {
		return new Gson().fromJson(jsonResult, StripeResponse.class);
	}

	@Override
	public void manageSuccess(BaseCardResponse response) {
		// The cast holds for responses built by getResponse, which always parses into
		// StripeResponse.
		final StripeResponse stripeResponse = (StripeResponse) response;
		if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
			try {
				// With no target fragment nothing is reported, but the screen is still left
				// through goToBack.
				if (getTargetFragment() != null) {
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
							new Intent()
									.putExtra("stripe_transaction_id", stripeResponse.chargeID)
									.putExtra("stripe_date_time_utc", stripeResponse.chargeDateTime)
									.putExtra("ccProvider", Enums.CreditCardProvider.STRIPE.getValue()));
				}
				goToBack();
			} catch (Exception e) {
				goToMainMenu();
			}
		} else {
			// The other modes pass the card fields and the charge fields forward, under stripe_
			// keys, to the screen that goToNextFragment opens.
			Bundle bundle = new Bundle();
			bundle.putString("stripe_customer_id", stripeResponse.customerID);
			bundle.putString("stripe_card_reference", stripeResponse.cardToken);
			bundle.putString("stripe_card_scheme", stripeResponse.cardScheme);
			bundle.putString("stripe_masked_card_number", stripeResponse.cardPAN);
			bundle.putString("stripe_expires_end_month", stripeResponse.cardExpMonth);
			bundle.putString("stripe_expires_end_year", stripeResponse.cardExpYear);
			bundle.putString("stripe_transaction_id", stripeResponse.chargeID);
			bundle.putString("stripe_date_time_utc", stripeResponse.chargeDateTime);
			goToNextFragment(bundle, Enums.CreditCardProvider.STRIPE);
		}
	}

	@Override
	public String getCardErrorMessage(String message, String errorMessage) {
		return UiUtils.getStripeErrorMessage(message, errorMessage, getActivity());
	}
}
