/*
 * Builds the Transbank payment gateway URL with a signed query string, then turns the gateway's
 * JSON result into a TransbankResponse and forwards its card fields to the next step. The methods
 * override hooks of BaseCardCallFragment, and they rely on its fields mode, amount,
 * amount_currency and url. The hash in loadWebViewUrl is computed from the same values it places
 * in the query, so the two must be kept in step.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.TransbankResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class TransbankCallFragment extends BaseCardCallFragment {

	private final static String TAG = "TransbankCallFragment";

	/**
	 * Packs the payment parameters into the fragment arguments. Bundle.putInt unboxes amount,
	 * amountBase and subscriptionType, so none of them may be null, and type must be non-null for
	 * getValue; only paramsContainer is optional and its key is left out when it is null.
	 */
	public static TransbankCallFragment getFragment(String paramsContainer, Integer amount, Integer amountBase, String currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type) {
		TransbankCallFragment fragment = new TransbankCallFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("amount", amount);
		bundle.putInt("amount_base", amountBase);
		bundle.putString("currency", currency);
		bundle.putInt("subscription_type", subscriptionType);
		bundle.putInt("type", type.getValue());
		if (paramsContainer != null)
			bundle.putString("params_container", paramsContainer);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void sendScreenToAnalytics() {
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TransbankCallScreen.getName());
	}

	@Override
	public void loadWebViewUrl() {
		String transactionDetailsString;
		// The description is chosen by mode: a card change uses the change-card string and every
		// other mode uses the payment details string; the chosen text goes into both the hash and
		// the Description parameter.
		if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
			transactionDetailsString = getString(R.string.urech_menu_change_card);
		} else {
			transactionDetailsString = getString(R.string.payment_details);
		}
		// generate seed and hash
		String email = UserAccountSaver.getCurrentUserEmail();
		String utcDateTimeString = DateTimeUtils.getPlainUTCDateTime();
		String hash = null;
		// Concatenates the gateway GUID, email, amount, currency, description and UTC time in this
		// exact order and signs the result with the Transbank seed key; reordering or changing any
		// of these values changes the hash.
		hash = AuthenticationHash.generate(C.PAYMENT_GATEWAY_TRANSBANK_GUID + email + amount + amount_currency + transactionDetailsString + utcDateTimeString, getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);

		// Uri.Builder encodes each query value. The appvers and OSID parameters are sent but are
		// not part of the hashed string.
		url = Uri.parse(C.PAYMENT_GATEWAY_TRANSBANK_TOKEN_URL).buildUpon().appendQueryParameter("Guid", C.PAYMENT_GATEWAY_TRANSBANK_GUID).appendQueryParameter("Email", email)
				.appendQueryParameter("Amount", String.valueOf(amount)).appendQueryParameter("CurrencyISOCODE", amount_currency).appendQueryParameter("Description", transactionDetailsString)
				.appendQueryParameter("UTCDate", utcDateTimeString).appendQueryParameter("appvers", IntegraApp.getAppVersion()).appendQueryParameter("OSID", IntegraApp.getOSID())
				.appendQueryParameter("Hash", hash).build().toString();
	}

	@Override
	public String getAuthHashSeedKey() {
		return C.PAYMENT_GATEWAY_TRANSBANK_HASH_SEED_KEY;
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	private static final String TRANSBANK_RESULT_TAG = "TransBankResult";

	@Override
	public String getResultTag() {
		return TRANSBANK_RESULT_TAG;
	}

	@Override
	public BaseCardResponse getResponse(String content) {
		// Gson throws JsonSyntaxException on malformed content, so a bad payload fails here before
		// manageSuccess is reached.
		return new Gson().fromJson(content, TransbankResponse.class);
	}

	@Override
	public void manageSuccess(BaseCardResponse response) {
		// The cast assumes the response came from getResponse above, which always builds a
		// TransbankResponse.
		TransbankResponse tbResponse = (TransbankResponse) response;
		Bundle callbackData = new Bundle();
		callbackData.putString("transbank_reference", tbResponse.transbank_reference);
		callbackData.putString("transbank_auth_code", tbResponse.transbank_auth_code);
		callbackData.putString("transbank_card_hash", tbResponse.transbank_card_hash);
		callbackData.putString("transbank_card_reference", tbResponse.transbank_card_reference);
		callbackData.putString("transbank_card_scheme", tbResponse.transbank_card_scheme);
		callbackData.putString("transbank_date_time_local_fmt", tbResponse.transbank_date_time_local_fmt);
		callbackData.putString("transbank_masked_card_number", tbResponse.transbank_masked_card_number);
		callbackData.putString("transbank_transaction_id", tbResponse.transbank_transaction_id);
		// The fields are copied under transbank_* keys and handed on tagged with the TRANSBANK
		// provider.
		goToNextFragment(callbackData, Enums.CreditCardProvider.TRANSBANK);
	}

	@Override
	public String getCardErrorMessage(String errorCode, String errorMessage) {
		return UiUtils.getTransbankErrorMessage(errorCode, errorMessage, getActivity());
	}

}
