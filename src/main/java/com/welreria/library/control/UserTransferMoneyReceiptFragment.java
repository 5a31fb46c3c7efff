/*
 * Shows the result of a money transfer from arguments packed by fillParameters. onCreateView reads
 * them, picks the title by transfer type and formats the amount and both balances into labels.
 * onResume adds the optional back button, installs back-key handling and reports the screen to
 * analytics. onRequestPermissionsResult saves or sends an image of the capture view once
 * permission is granted. The back button and back key navigate only when setDoSimpleBack was
 * called before the fragment resumes.
 */
package com.welreria.library.control;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

public class UserTransferMoneyReceiptFragment extends BaseReceiptFragment {
	
	private static final String EXTRA_TRANSFER_TYPE = "type";
	private static final String EXTRA_TRANSFER_AMOUNT = "amount";
	private static final String EXTRA_RECEIVER_EMAIL = "email";
	private static final String EXTRA_TRANSFER_BAL = "bal";
	private static final String EXTRA_TRANSFER_NEWBAL = "newbal";
	
	/**
	 * Set only by setDoSimpleBack; while false, the back key is swallowed without navigating.
	 */
	private boolean mDoSimpleBack = false;
	
	/**
	 * Each Integer is unboxed by putInt, so a null type, amount or balance throws
	 * NullPointerException.
	 */
	public static Bundle fillParameters(	Integer moneyTransferType, 
											Integer moneyTransferAmount, 
											String moneyTransferReceiver,
											Integer moneyTransferOldBalance,
											Integer moneyTransferNewBalance ){

		Bundle args = new Bundle();
		args.putInt(EXTRA_TRANSFER_TYPE, moneyTransferType);
		args.putInt(EXTRA_TRANSFER_AMOUNT, moneyTransferAmount);
		args.putString(EXTRA_RECEIVER_EMAIL, moneyTransferReceiver);
		args.putInt(EXTRA_TRANSFER_BAL, moneyTransferOldBalance);
		args.putInt(EXTRA_TRANSFER_NEWBAL, moneyTransferNewBalance);
		
		return args;
	}
	
	public void setDoSimpleBack(){ mDoSimpleBack = true; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_transfer_receipt, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		// Arguments must be present; a missing key yields 0 for the integers and null for the
		// email.
		Bundle args = getArguments();

        // Only the reception type gets the reception title; any other value, including 0 from a
        // missing key, shows the generic transfer title.
        if (args.getInt(EXTRA_TRANSFER_TYPE) == Enums.eTransferType.Reception.getValue()) {
            aq.id(R.id.text_view_receipt_title).text(getString(R.string.transfer_receipt_reception_first_title));
        } else {
            aq.id(R.id.text_view_receipt_title).text(getString(R.string.transfer_receipt_first_title));
        }
		
		int amount = args.getInt(EXTRA_TRANSFER_AMOUNT);
		aq.id(R.id.amount_label).text(UiUtils.formatMoney(amount));
		
		String email = args.getString(EXTRA_RECEIVER_EMAIL);
		aq.id(R.id.receptor_label).text(email);
		
		int oldBal = args.getInt(EXTRA_TRANSFER_BAL);
		aq.id(R.id.balance_label).text(UiUtils.formatMoney(oldBal));
		
		int newBal = args.getInt(EXTRA_TRANSFER_NEWBAL);
		aq.id(R.id.new_balance_label).text(UiUtils.formatMoney(newBal));
		
		aq.id(R.id.btn_menu).clicked(onClickListener);
		
		aq.id(R.id.btn_save_capture).clicked(onClickListener);
		aq.id(R.id.btn_send_receipt).clicked(onClickListener);
				
		return view;
	}
	
	/**
	 * Receipt onClick listener
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			
			// The hosting activity must implement FragmentsSwitcher, or the cast throws
			// ClassCastException.
			if (viewId == R.id.btn_menu) {
				((FragmentsSwitcher)getActivity()).openSlideMenu();
			}
			
			if (mDoSimpleBack){
				if (viewId == R.id.btn_back) {
					((FragmentsSwitcher)getActivity()).back();
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The back button is shown and wired here rather than in onCreateView, so setDoSimpleBack
		// only has to be called before the fragment resumes.
		if( mDoSimpleBack ){
			aq.id(R.id.btn_back).visible();
			aq.id(R.id.btn_back).clicked(onClickListener);
		}	
		
		// this code makes screen responsive to back key pressed
		View view = getView();
		// The root view must be focusable and hold focus to receive key events through
		// setOnKeyListener.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key release is handled and the press passes through, so one back press acts
				// once.
				if (event.getAction() != KeyEvent.ACTION_UP) return false;
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					
					// Back is consumed in both modes; without mDoSimpleBack it does nothing and
					// the user stays on the receipt.
					if( mDoSimpleBack ) ((FragmentsSwitcher)getActivity()).back();
					
					return true;
				}
				
				return false;
			}
		
		});
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MoneyTransferInfoScreen.getName());
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty result array, as after a cancelled request, counts as denied; only the first
		// permission's result is checked.
		boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) return;
		
		if (requestCode == UiUtils.REQUEST_CAPTURE) {
			UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
		} else if (requestCode ==  UiUtils.REQUEST_SEND_EMAIL){
			UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
		}
	}
	
	/**
	 * Passes this fragment's sendReceipt, saveCapture and gotoHelpScreen to the action bar as its
	 * callbacks.
	 */
	@Override
    public void createActionButtons() {
        ((ActionButtons)aq.id(R.id.action_buttons).getView()).createTransferReceiptActionButtons(
                this::sendReceipt,
                this::saveCapture,
                this::gotoHelpScreen);
    }
}
