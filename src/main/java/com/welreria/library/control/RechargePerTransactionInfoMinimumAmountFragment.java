/*
 * Shows the minimum recharge amount with its currency. On confirm it goes back and reports
 * RESULT_OK to the target fragment. fillParameters builds the argument Bundle, here storing the
 * mode as a Serializable, and onCreateView reads it back. A zero amount confirms by itself in
 * onActivityCreated, so the screen is left before the user acts.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.telvero.utilslib.Enums.PaymentMethodRegistrationMode;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class RechargePerTransactionInfoMinimumAmountFragment extends BaseFragment {

	private final String TAG = "RechargePerTransactionInfoMinimumAmountFragment";
	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_CURRENCY = "currency";
	private static final String EXTRA_MODE = "type";

	private PaymentMethodRegistrationMode mode;
	private Integer quantity = null;
	private String currency = null;
	private AQuery aq;

	/**
	 * putInt unboxes quantity, so it must be non-null. The mode is written as a Serializable and
	 * cast back on read, unlike the integer form used by RechargePerTransactionInfoFragment.
	 */
	public static Bundle fillParameters(
			Integer quantity,
			String currency,
			PaymentMethodRegistrationMode mode) {
		Bundle ret = new Bundle();

		ret.putInt(EXTRA_AMOUNT, quantity);
		ret.putSerializable(EXTRA_CURRENCY, currency);
		ret.putSerializable(EXTRA_MODE, mode);

		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_recharge_pertransaction_info_minimum_amount, null);

		FontManager.overrideFonts(v);

		aq = new AQuery(v);

		aq.id(R.id.btn_back).clicked(buttonClickListener);
		aq.id(R.id.btn_confirm).clicked(buttonClickListener);

		Bundle extras = this.getArguments();
		if (extras != null) {
			this.quantity = extras.getInt(EXTRA_AMOUNT);
			this.currency = extras.getString(EXTRA_CURRENCY);
			this.mode = (PaymentMethodRegistrationMode) extras.getSerializable(EXTRA_MODE);
		}

		// Always uses the currency overload of formatMoney, even when currency is null or empty.
		aq.id(R.id.tv_pertransaction_info_minimum_amount_message2).text(UiUtils.formatMoney(this.quantity.intValue(), this.currency));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An amount of 0 confirms at once, just as a tap on btn_confirm would.
		if (this.quantity == 0) {

			goBackWithConfirmAction();
		}
	}

	/*
	 * Private methods
	 */

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (id == R.id.btn_confirm) {
				goBackWithConfirmAction();
			} else if (id == R.id.btn_back) {
				goToBack();
			}

		}
	};

	/**
	 * Manually dispatch an activity result ({@link android.app.Activity#RESULT_OK}) to the target
	 * Fragment, if any, and go back.
	 */
	private void goBackWithConfirmAction() {
		// Goes back first and delivers the result with null data once the target is shown again:
		// a replaced target is not added and ignores it. With no target, the screen just goes back.
		Fragment target = getTargetFragment();
		// The target and the manager are fetched before goToBack, so both stay available whatever
		// the back step does to this fragment's attachment.
		FragmentManager fragmentManager = getParentFragmentManager();

		// Go back
		goToBack();
		if (target != null) {
			// Applies queued transactions, including any back step queued by goToBack, before the
			// result is delivered.
			fragmentManager.executePendingTransactions();
			// Calls onActivityResult directly with the stored target request code, so no Intent
			// data is passed.
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
		}
	}
}
