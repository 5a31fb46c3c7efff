/*
 * Builds the signed PayPal gateway URL for a recharge and handles its result. getFragment packs
 * the amounts into arguments, loadBundleArguments copies them into fields, and loadWebViewUrl
 * turns those fields into the url inherited from BaseCardCallFragment. The other overrides supply
 * the result tag, JSON parsing, success handling and error screen for that parent class.
 */
package com.welreria.library.control;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.PaypalResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class PaypalCallFragment extends BaseCardCallFragment {

	private static final String TAG = "PaypalCallFragment";

	private static final String PAYPAL_RESULT_TAG = "PayPalResult";

	/**
	 * Keys for the three extra amounts, which getFragment and loadBundleArguments must share;
	 * amount, amount_base and currency use literal keys instead.
	 */
	private static final String EXTRA_AMOUNT_FEE = "amount_fee";
	private static final String EXTRA_AMOUNT_VAT = "amount_vat";
	private static final String EXTRA_AMOUNT_TOTAL = "amount_total";

	private int amount_fee;
	private int amount_vat;
	private int amount_total;

	/**
	 * putInt unboxes each Integer, so passing null for any amount throws NullPointerException
	 * here.
	 */
	public static PaypalCallFragment getFragment(Integer paramAmount, Integer paramAmountBase, Integer paramAmountFee,Integer paramAmountVat, Integer paramAmountTotal, String currency) {
		PaypalCallFragment fragment = new PaypalCallFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("amount", paramAmount);
		bundle.putInt("amount_base", paramAmountBase);
		bundle.putString("currency", currency);
		bundle.putInt(EXTRA_AMOUNT_FEE, paramAmountFee);
		bundle.putInt(EXTRA_AMOUNT_VAT, paramAmountVat);
		bundle.putInt(EXTRA_AMOUNT_TOTAL, paramAmountTotal);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void loadBundleArguments() {
		Bundle bundle = getArguments();
		// Without arguments the amount and currency fall back to 0 and an empty string, but fee,
		// VAT and total are left as they are, which is 0 on a new instance.
		if (bundle != null) {
			amount = bundle.getInt("amount");
			amount_base = bundle.getInt("amount_base");
			amount_vat = bundle.getInt(EXTRA_AMOUNT_VAT);
			amount_fee = bundle.getInt(EXTRA_AMOUNT_FEE);
			amount_total = bundle.getInt(EXTRA_AMOUNT_TOTAL);
			amount_currency = bundle.getString("currency");
		} else {
			amount=0;
			amount_base = 0;
			amount_currency = "";
		}
	}

	@Override
	public void setTitle() {
		aq.id(R.id.text_title).text("PayPal");
	}

	@Override
	public void sendScreenToAnalytics() {
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaypalCallScreen.getName());
	}

	@Override
	public void loadWebViewUrl() {
		String transaction_description =  String.format("ParkNova - %1$s", getString(R.string.urech_summary_title));
		String userEmail = UserAccountSaver.getCurrentUserEmail();
		String date = DateTimeUtils.getPlainUTCDateTime();
		// Turns an underscore locale into hyphen form, so en_US becomes en-US; the same string is
		// hashed and sent as Culture, so both must stay identical.
		String culture=LangUtils.getLocale().replace("_", "-");				

		String hash;		
		// The hashed text is the values joined with no separators, so amount 500 and currency EUR
		// contribute 500EUR; fee, VAT, total, app version and OS id are sent below but are not
		// part of the hash.
		hash = AuthenticationHash.generate(C.PAYMENT_GATEWAY_PAYPAL_GUID+ userEmail + amount + amount_currency + transaction_description + date+culture, getAuthHashSeedKey() , AuthenticationHash.BIG_PRIME_NUMBER);		

		url = Uri.parse(C.PAYMENT_GATEWAY_PAYPAL_TOKEN_URL).buildUpon()
				.appendQueryParameter("Guid", 				C.PAYMENT_GATEWAY_PAYPAL_GUID)
				.appendQueryParameter("Email", 				userEmail)
				.appendQueryParameter("Amount", 			String.valueOf(amount))
				.appendQueryParameter("CurrencyISOCODE", 	amount_currency)
				.appendQueryParameter("Description", 		transaction_description)
				.appendQueryParameter("UTCDate", 			date)
				.appendQueryParameter("Culture", 			culture)
				.appendQueryParameter("QFEE",				String.valueOf(amount_fee))
				.appendQueryParameter("QVAT",				String.valueOf(amount_vat))
				.appendQueryParameter("Total",				String.valueOf(amount_total))
				.appendQueryParameter("appvers", 			IntegraApp.getAppVersion())
				.appendQueryParameter("OSID", 				IntegraApp.getOSID())
				.appendQueryParameter("Hash",				hash).build().toString();

	}

	@Override
	public String getAuthHashSeedKey() {
		return C.PAYMENT_GATEWAY_PAYPAL_HASH_SEED_KEY;
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public String getResultTag() {
		return PAYPAL_RESULT_TAG;
	}

	@Override
	public BaseCardResponse getResponse(String stringFromJS) {
		Gson gson = new Gson();
		return gson.fromJson(stringFromJS, PaypalResponse.class);
	}

	@Override
	public void manageSuccess(BaseCardResponse data) {
		// The result goes back through a static field on the recharge screen instead of a Bundle;
		// the cast relies on getResponse having built a PaypalResponse.
		UserRechargePayPalFragment.paypalResponse = (PaypalResponse) data;
		goToBack();
	}

	@Override
	public String getCardErrorMessage(String errorId,String errorMessage) {
		return UiUtils.getPaypalErrorMessage(errorId ,errorMessage, getActivity());
	}

	@Override
	public void goToErrorScreen() {
		((FragmentsSwitcher)getActivity()).switchFragment(new UserRechargePaypalErrorFragment(), false);
	}

}
