/*
 * Builds the signed PayU gateway URL for a card payment or card change and passes the card details
 * it returns to the next step. Arguments come from getFragment, and loadWebViewUrl combines them
 * with the user's email, the UTC time and the stored user locale to set url. After the result
 * string is parsed into a PayuResponse, manageSuccess copies its fields into a Bundle tagged as
 * PAYU.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.PayuResponse;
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

public class PayuCallFragment extends BaseCardCallFragment {

	private static final String TAG = "PayuCallFragment";
	private static final String PAYU_RESULT_TAG = "PayuResult";

	/**
	 * Uses the same argument keys as the Paysafe version, so an inherited reader can handle both;
	 * putInt unboxes each Integer, so a null amount, subscription value or mode throws
	 * NullPointerException.
	 */
	public static PayuCallFragment getFragment(String params_container, Integer paramAmount, Integer paramAmountBase, String paramCurrency, Integer amountSubs,Enums.PaymentMethodRegistrationMode mode) {
		PayuCallFragment fragment = new PayuCallFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("amount", 			paramAmount);
		bundle.putInt("amount_base", 		paramAmountBase);
		bundle.putString("currency", 		paramCurrency);
		bundle.putInt("subscription_type", amountSubs);
		bundle.putInt("type", mode.getValue());
		if (params_container!= null)
			bundle.putString("params_container", params_container);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void sendScreenToAnalytics() {
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayuCallScreen.getName());
	}

	@Override
	public void loadWebViewUrl() {
		// A CARD_CHANGE mode shows the change-card text and any other mode shows the payment
		// details text; the text is both hashed and sent.
		String transaction_description = (mode==Enums.PaymentMethodRegistrationMode.CARD_CHANGE)
				? getString(R.string.urech_menu_change_card) : getString(R.string.payment_details);

		String userEmail = UserAccountSaver.getCurrentUserEmail();
		String date = DateTimeUtils.getPlainUTCDateTime();
		UserLoginInformationSaver devsave=UserLoginInformationSaver.getInstance();
		// Unlike the PayPal and Paysafe versions, the culture comes from the saved user locale
		// passed through getValidLocale, and no underscore-to-hyphen replacement is made.
		String culture= LangUtils.getValidLocale(devsave.getUserLocale()).toString();
		String hash;
		// Joins GUID, email, amount, currency, description, date and culture with no separators,
		// so the same values must go into the query below; app version and OS id are left out of
		// the hash.
		hash = AuthenticationHash.generate(C.PAYMENT_GATEWAY_PAYU_GUID+ userEmail + amount + amount_currency + transaction_description + date+culture, getAuthHashSeedKey() , AuthenticationHash.BIG_PRIME_NUMBER);
		url = Uri.parse(C.PAYMENT_GATEWAY_PAYU_TOKEN_URL).buildUpon()
				.appendQueryParameter("Guid", 				C.PAYMENT_GATEWAY_PAYU_GUID)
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
		return C.PAYMENT_GATEWAY_PAYU_HASH_SEED_KEY;
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public String getResultTag() {
		return PAYU_RESULT_TAG;
	}

	@Override
	public BaseCardResponse getResponse(String stringFromJS) {
		Gson gson = new Gson();
		return gson.fromJson(stringFromJS, PayuResponse.class);
	}

	@Override
	public void manageSuccess(BaseCardResponse data) {
		// Copies eleven response fields into a Bundle with payu_ keys before going to the next
		// screen; the cast relies on getResponse having built a PayuResponse.
		PayuResponse res = (PayuResponse) data;
		Bundle bundle = new Bundle();
		bundle.putString("payu_reference", 				res.payu_reference);
		bundle.putString("payu_auth_code", 				res.payu_auth_code);
		bundle.putString("payu_card_hash", 				res.payu_card_hash);
		bundle.putString("payu_card_reference", 		res.payu_card_reference);
		bundle.putString("payu_card_scheme", 			res.payu_card_scheme);
		bundle.putString("payu_date_time_local_fmt",	res.payu_date_time_local_fmt);
		bundle.putString("payu_masked_card_number", 	res.payu_masked_card_number);


		bundle.putString("payu_transaction_id", 		res.payu_transaction_id);
		bundle.putString("payu_name", 					res.payu_name);
		bundle.putString("payu_document_id", 			res.payu_document_id);

		bundle.putString("payu_cvd", 					res.payu_cvc);

		goToNextFragment(bundle, Enums.CreditCardProvider.PAYU);
	}

	@Override
	public String getCardErrorMessage(String errorId,String errorMessage) {
		return UiUtils.getPayuErrorMessage(errorId ,errorMessage, getActivity());
	}

}
