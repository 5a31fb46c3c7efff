/*
 * Shows the receipt of a merchant cash recharge: recipient email, fee, final balance and total,
 * all read from the fragment arguments. The aq field it fills is inherited from
 * BaseReceiptFragment. While the receipt is shown, the back key is swallowed. Saving a capture of
 * the receipt view or sending it by email runs only after the matching permission request is
 * granted. The action buttons hand the send, save and help actions to the inherited methods.
 */
package com.welreria.library.control;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

public class MerchantCashRechargeReceiptFragment extends BaseReceiptFragment {
	
	private final String TAG = "MerchantCashRechargeReceiptFragment";

	/****************************
	 * Parameters
	 ****************************/
	private final static String PARAM_EMAIL = "email";
	private final static String PARAM_RECHARGE_AMOUNT = "recharge_amount";
	private final static String PARAM_RECHARGE_PROFIT = "recharge_profit";
	private final static String PARAM_RECHARGE_TO_TRANSFER = "recharge_to_transfer";
	private String mEmail;
	private int mRechargeAmount;
	private int mRechargeProfit;
	private int mRechargeToTransfer;
	
	public MerchantCashRechargeReceiptFragment() {
		
	}
	
	/**
	 * Packs the four receipt values into the argument Bundle under the PARAM keys that
	 * onCreateView reads back.
	 */
	public static MerchantCashRechargeReceiptFragment getFragment(String email, int rechargeAmount, int rechargeProfit, int rechargeToTransfer) {
		// create fragment
		MerchantCashRechargeReceiptFragment fr = new MerchantCashRechargeReceiptFragment();

		// create parameters
		Bundle params = new Bundle();
		params.putString(PARAM_EMAIL, email);
		params.putInt(PARAM_RECHARGE_AMOUNT, rechargeAmount);
		params.putInt(PARAM_RECHARGE_PROFIT, rechargeProfit);
		params.putInt(PARAM_RECHARGE_TO_TRANSFER, rechargeToTransfer);
		
		fr.setArguments(params);

		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fr_merchant_cash_recharge_receipt, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		// set click listeners
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_save_capture).clicked(onClickListener);
		aq.id(R.id.btn_send_receipt).clicked(onClickListener);
		
		// get data from arguments
		Bundle b = this.getArguments();
		// With no arguments the fields keep their defaults: a null email and zero amounts.
		if (b != null) {
			mEmail = b.getString(PARAM_EMAIL);
			mRechargeAmount = b.getInt(PARAM_RECHARGE_AMOUNT);
			mRechargeProfit = b.getInt(PARAM_RECHARGE_PROFIT);
			mRechargeToTransfer = b.getInt(PARAM_RECHARGE_TO_TRANSFER);
		}
		
		// The summary is filled only after the arguments are read, since it displays those fields.
		showSummary();
		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		View view = getView();
		// The view must be focusable in touch mode and focused, or it would not receive the back
		// key events the listener filters.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {

			// consume the back key so the receipt can't be left that way
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of BACK returns true. The key-down passes through unconsumed.
				return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
			}
		});


		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MerchantCashRechargeReceipt.getName());
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If the grant results are not empty and the permission granted
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The request code picks the action the permission was asked for: saving the capture
			// view, or emailing it.
			if (requestCode == UiUtils.REQUEST_CAPTURE) {
				UiUtils.saveCapture(aq.id(R.id.capture_view).getView() , getActivity());
			}
			else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
				UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
			}
		}
	}
	
	
	/****************************
	 * Action Buttons
	 ****************************/
	@Override
	public void createActionButtons(){
		((ActionButtons)aq.id(R.id.action_buttons).getView()).
			createRechargeReceiptActionButtons(() -> sendReceipt(),
					() -> saveCapture(),
					() -> gotoHelpScreen());
	}


	/*******************
	 * UI events
	 *******************/
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_menu) {
				((FragmentsSwitcher)getActivity()).openSlideMenu();
			}
		}
	};
	
	/****************************
	 * View Handling
	 ****************************/
	private void showSummary() {
		// Selected state lets a marquee-ellipsized TextView scroll a long email address.
		aq.id(R.id.cr_email).text(mEmail).getView().setSelected(true);
		// Profit is shown as the fee, the amount to transfer as the final balance, and the full
		// recharge amount as the total.
		aq.id(R.id.cr_fee).text(UiUtils.formatMoney(mRechargeProfit));
		aq.id(R.id.cr_final_balance).text(UiUtils.formatMoney(mRechargeToTransfer));
		aq.id(R.id.cr_total).text(UiUtils.formatMoney(mRechargeAmount));
	}
}
