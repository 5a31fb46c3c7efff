/*
 * Shows an information screen before card registration, with a title chosen by registration mode
 * and the amount formatted with or without a currency. fillParameters builds the argument Bundle,
 * and onCreateView reads it back into fields. The confirm button and the zero-amount case both
 * hand those fields to CreditCardMenuFragment.goToCardCallFragment through the private helper.
 * When the amount is 0, onActivityCreated forwards straight away, so the screen is passed over
 * without a tap.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.utilslib.Enums.CreditCardProvider;
import com.telvero.utilslib.Enums.PaymentMethodRegistrationMode;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class RechargePerTransactionInfoFragment extends BaseFragment {

	private final String TAG = "RechargePerTransactionInfoFragment";
	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_AMOUNT_BASE = "amount_base";
	private static final String EXTRA_CURRENCY = "currency";

	private static final String EXTRA_MODE = "type";
	private static final String EXTRA_SUBSCRIPTION_TYPE = "subscription_type";
	private static final String EXTRA_CC_PROVIDER = "ccprovider";

	private String paramsContainer;
	private PaymentMethodRegistrationMode mode;
	private Integer quantity = null;
	private Integer ccProvider = null;
	private Integer subscriptionType = null;
	private String currency = null;
	private AQuery aq;

	/**
	 * putInt unboxes quantity, quantityBase and subscriptionType, so each must be non-null. The
	 * mode is stored as its integer value and rebuilt with fromInteger in onCreateView.
	 * params_container is left out when it is null.
	 */
	public static Bundle fillParameters(
			String paramsContainer, Integer quantity, Integer quantityBase,
			String currency, Integer subscriptionType,
			PaymentMethodRegistrationMode mode, int ccProvider) {
		Bundle ret = new Bundle();

		ret.putInt(EXTRA_AMOUNT, quantity);
		ret.putInt(EXTRA_AMOUNT_BASE, quantityBase);
		ret.putSerializable(EXTRA_CURRENCY, currency);
		ret.putInt(EXTRA_MODE, mode.getValue());
		ret.putInt(EXTRA_SUBSCRIPTION_TYPE, subscriptionType);
		ret.putInt(EXTRA_CC_PROVIDER, ccProvider);

		if (paramsContainer != null) {
			ret.putString("params_container", paramsContainer);
		}

		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_recharge_pertransaction_info, null);

		FontManager.overrideFonts(v);

		aq = new AQuery(v);

		aq.id(R.id.btn_back).clicked(buttonClickListener);
		aq.id(R.id.btn_confirm).clicked(buttonClickListener);
		aq.id(R.id.btn_menu).clicked(buttonClickListener);

		Bundle extras = this.getArguments();
		if (extras != null) {
			// getInt yields 0 for a missing key, so an absent amount, type or provider reads as 0
			// rather than null.
			this.quantity = extras.getInt(EXTRA_AMOUNT);
			this.currency = extras.getString(EXTRA_CURRENCY);
			this.mode = PaymentMethodRegistrationMode.fromInteger(extras.getInt(EXTRA_MODE));
			this.subscriptionType = extras.getInt(EXTRA_SUBSCRIPTION_TYPE);
			this.ccProvider = extras.getInt(EXTRA_CC_PROVIDER);

			// Checks for the key, so paramsContainer stays null when fillParameters did not write
			// it.
			if (extras.containsKey("params_container"))
				this.paramsContainer = extras.getString("params_container");
		}

		// Only NEW_USER mode reports this analytics screen.
		if (mode == PaymentMethodRegistrationMode.NEW_USER)
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargePerTransactionInfo.getName());

		if (mode == PaymentMethodRegistrationMode.CARD_CHANGE)
			aq.id(R.id.text_title).text(getString(R.string.urech_menu_change_card));
		else
			aq.id(R.id.text_title).text(getString(R.string.urech_add_new_card));
		// A null or empty currency falls back to the one-argument formatMoney.
		if (TextUtils.isEmpty(currency))
			aq.id(R.id.tv_pertransaction_info_message2).text(UiUtils.formatMoney(this.quantity.intValue()));
		else
			aq.id(R.id.tv_pertransaction_info_message2).text(UiUtils.formatMoney(this.quantity.intValue(), this.currency));


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A zero amount skips the screen: the card flow opens as soon as the activity exists.
		if (this.quantity == 0) {
			goToCardCallFragment(this.paramsContainer, this.quantity, this.currency, this.subscriptionType, this.mode, this.ccProvider);


		}
	}

	/**
	 * Returns quietly when the fragment is detached. Otherwise it passes quantity for both the
	 * second and third arguments and turns the stored provider int back into a CreditCardProvider.
	 */
	private void goToCardCallFragment(String paramsContainer, int quantity, String currency, int subscriptionType, PaymentMethodRegistrationMode mode, int ccProvider) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		CreditCardMenuFragment.goToCardCallFragment(
				paramsContainer,
				quantity,
				quantity,
				subscriptionType,
				currency,
				mode,
				CreditCardProvider.fromInteger(ccProvider),
				null,
				false,
				activity);
	}

	/*
	 * Private methods
	 */

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Confirm follows the same forward path as the zero-amount case. Menu casts the host
			// activity to FragmentsSwitcher, so that activity must implement it.
			int id = v.getId();

			if (id == R.id.btn_confirm) {
				goToCardCallFragment(paramsContainer, quantity, currency, subscriptionType, mode, ccProvider);
			} else if (id == R.id.btn_back) {
				goToBack();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			}

		}
	};
}
