/*
 * Builds the signed Paysafe gateway URL for a card payment or card change and passes the card
 * details it returns to the next step. getFragment stores the amounts, currency, subscription type
 * and registration mode as arguments. loadWebViewUrl uses the inherited amount, currency and mode
 * fields to build url, and the remaining overrides give BaseCardCallFragment its result tag, JSON
 * parsing, seed key and error text.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.PaysafeResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class PaysafeCallFragment extends BaseCardCallFragment {

	private static final String TAG = "PaysafeCallFragment";

	private static final String PAYSAFE_RESULT_TAG = "PaysafeResult";
	
	/**
	 * The mode is stored under type as its int value, so a null mode throws NullPointerException.
	 * The amount arguments are unboxed Integers and fail the same way on null.
	 */
	public static PaysafeCallFragment getFragment(String params_container, Integer paramAmount, Integer paramAmountBase, String paramCurrency, Integer amountSubs,Enums.PaymentMethodRegistrationMode mode) {
		PaysafeCallFragment fragment = new PaysafeCallFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("amount", paramAmount);
		bundle.putInt("amount_base", paramAmountBase);
		bundle.putString("currency", paramCurrency);
		bundle.putInt("subscription_type", amountSubs);
		bundle.putInt("type", mode.getValue());
		// params_container is added only when it is not null, so a reader sees the key missing
		// instead of a null value.
		if (params_container!= null)
			bundle.putString("params_container", params_container);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void sendScreenToAnalytics() {
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaysafeCallScreen.getName());
	}

	@Override
	public void loadWebViewUrl() {
		// A CARD_CHANGE mode shows the change-card text, and any other mode shows the payment
		// details text. Because the description is part of the hash, it must match the Description
		// parameter exactly.
		String transaction_description = (mode==Enums.PaymentMethodRegistrationMode.CARD_CHANGE)
				? getString(R.string.urech_menu_change_card) : getString(R.string.payment_details);

		String userEmail = UserAccountSaver.getCurrentUserEmail();
		String date = DateTimeUtils.getPlainUTCDateTime();
		String culture=LangUtils.getLocale().replace("_", "-");

		String hash;
		// Hashes the values joined with no separators in this order; the app version and OS id are
		// sent but not hashed.
		hash = AuthenticationHash.generate(C.PAYMENT_GATEWAY_PAYSAFE_GUID+ userEmail + amount + amount_currency + transaction_description + date+culture, getAuthHashSeedKey() , AuthenticationHash.BIG_PRIME_NUMBER);		

		url = Uri.parse(C.PAYMENT_GATEWAY_PAYSAFE_TOKEN_URL).buildUpon()
				.appendQueryParameter("Guid", 				C.PAYMENT_GATEWAY_PAYSAFE_GUID)
				.appendQueryParameter("Email", 				userEmail)
				.appendQueryParameter("Amount", 			String.valueOf(amount))
				.appendQueryParameter("CurrencyISOCODE", 	amount_currency)
				.appendQueryParameter("Description", 		transaction_description)
				.appendQueryParameter("UTCDate", 			date)
				.appendQueryParameter("Culture", 			culture)
				.appendQueryParameter("appvers", 			IntegraApp.getAppVersion())
				.appendQueryParameter("OSID", 				IntegraApp.getOSID())
				.appendQueryParameter("Hash",				hash).build().toString();

	}

	@Override
	public String getAuthHashSeedKey() {
		return C.PAYMENT_GATEWAY_PAYSAFE_HASH_SEED_KEY;
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public String getResultTag() {
		return PAYSAFE_RESULT_TAG;
	}

	@Override
	public BaseCardResponse getResponse(String stringFromJS) {
		Gson gson = new Gson();
		return gson.fromJson(stringFromJS, PaysafeResponse.class);
	}

	@Override
	public void manageSuccess(BaseCardResponse data) {
		// Copies twelve response fields into a Bundle under keys that match the field names, then
		// hands the Bundle to goToNextFragment tagged as PAYSAFE; the cast relies on getResponse
		// having built a PaysafeResponse.
		PaysafeResponse res = (PaysafeResponse) data;
		Bundle bundle = new Bundle();
		bundle.putString("paysafe_reference", res.paysafe_reference);
		bundle.putString("paysafe_auth_code", res.paysafe_auth_code);
		bundle.putString("paysafe_auth_result", res.paysafe_auth_result);
		bundle.putString("paysafe_card_hash", res.paysafe_card_hash);
		bundle.putString("paysafe_card_reference", res.paysafe_card_reference);
		bundle.putString("paysafe_card_scheme", res.paysafe_card_scheme);
		bundle.putString("paysafe_date_time_local_fmt", res.paysafe_date_time_local_fmt);
		bundle.putString("paysafe_masked_card_number", res.paysafe_masked_card_number);
		bundle.putString("paysafe_transaction_id", res.paysafe_transaction_id);
		bundle.putString("paysafe_expires_end_month", res.paysafe_expires_end_month);
		bundle.putString("paysafe_expires_end_year", res.paysafe_expires_end_year);
		bundle.putString("paysafe_zip", res.paysafe_zip);
		goToNextFragment(bundle, Enums.CreditCardProvider.PAYSAFE);
	}

	@Override
	public String getCardErrorMessage(String errorId,String errorMessage) {
		return UiUtils.getPaysafeErrorMessage(errorId ,errorMessage, getActivity());
	}

}
