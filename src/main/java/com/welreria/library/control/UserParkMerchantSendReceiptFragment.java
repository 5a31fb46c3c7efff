/*
 * Lets the user e-mail a parking receipt. getFragment packs plate, end date and operation id into
 * the arguments, and onCreateView reads them back and wires the buttons. Pressing send posts the
 * trimmed address with the operation id; on a result of 1 this screen is replaced by the success
 * fragment, which receives plate and end date. The host activity must implement FragmentsSwitcher,
 * since all navigation casts to it.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.SendParkingEmailToResponse;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class UserParkMerchantSendReceiptFragment extends BaseFragment {
	private static final String TAG = UserParkMerchantSendReceiptFragment.class.getSimpleName();
	
	private AQuery aq;
	
	private String mPlate;
	private String mStepEndDate;
	private String mOperationId;
	
	/**
	 * Argument key for the operation id; plate and end date use literal keys that onCreateView
	 * must match exactly.
	 */
	public static final String EXTRA_OPERATION_ID = "operation_id";
	
	public static UserParkMerchantSendReceiptFragment getFragment(
			String pPlate, String pStepEndDate, String pOperationId){
		UserParkMerchantSendReceiptFragment fragment = new UserParkMerchantSendReceiptFragment();
		Bundle bundle = new Bundle();
		bundle.putString("plate", pPlate);
		bundle.putString("stepEndDate", pStepEndDate);
		bundle.putString(EXTRA_OPERATION_ID, pOperationId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_user_park_merchant_send_receipt, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		Bundle bundle = getArguments();
		// When no arguments were set, the three fields stay null.
		if (bundle!=null){
			mPlate = bundle.getString("plate");
			mStepEndDate = bundle.getString("stepEndDate");
			mOperationId = bundle.getString(EXTRA_OPERATION_ID);
		}
		
		AQuery editText = aq.id(R.id.et_email);
		
		TextView editTextComponent = editText.getEditText();
		// The hint is wrapped in a span so it renders in the font held by
		// FontManager.POPPINS_REGULAR instead of the field's default.
		CustomTypefaceSpan fontSpan = 
				new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		
		SpannableString emailString = new SpannableString("");
		emailString.setSpan(fontSpan, 0, emailString.length(), 
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		editTextComponent.setHint(emailString);
    	
	
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_send).clicked(onClickListener);
	
		return view;
	}
	
	private void sendReceipt(){
		String email = aq.id(R.id.et_email).getText().toString().trim();
		
		// An empty or whitespace-only address is ignored without any dialog, request or message.
		if (!TextUtils.isEmpty(email)) {
			// Captured before the request so both callbacks use the same activity for their
			// toasts.
			final Activity act = getActivity();
			
			final ProgressWindowDialog pd = 
					ProgressWindowDialog.show(getString(R.string.pt_summary_query), act);
				
			IntegraApiClient client = new IntegraApiClient(act);
			client.sendParkingEmailTo(email, mOperationId, 
					new IntegraBaseApiClient.ApiCallback<SendParkingEmailToResponse>() {
			            
						@Override
						public void callback(SendParkingEmailToResponse obj) {
							// Callbacks arrive after the request finishes; if the fragment has
							// been detached by then, they skip all UI work.
							if (isAdded()) {
								aq.dismiss(pd);
								
								if (obj.result == 1) {
									goToReceipt();
								} else {
									// Any other result code is mapped to a message resource by
									// UiUtils.getErrorMessageId and shown as a toast, and the user
									// stays on this screen to try again.
									Toast.showToast(act, UiUtils.getErrorMessageId(obj.result));
								}
							}
						}
			
			
						@Override
						public void error() {
							if (isAdded()) {
								// On a transport or server failure, a generic server error is
								// shown and the dialog is closed.
								Toast.showToast(act, R.string.error_server);
								aq.dismiss(pd);
							}
						}
						
			}); // ApiCallback
			
			
		
		}
	}


	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_send) {
				sendReceipt();
			} else if (id == R.id.btn_back) {
				goToBack();
			} else if (id == R.id.btn_menu) {
				// Opening the menu relies on the host activity being a FragmentsSwitcher;
				// otherwise the cast throws ClassCastException.
				FragmentsSwitcher fs = (FragmentsSwitcher) getActivity();
				fs.openSlideMenu();
			}
		}
	};
	
	private void goToReceipt() {
		UserParkMerchantSendReceiptSuccessFragment fr = 
				UserParkMerchantSendReceiptSuccessFragment.getFragment(mPlate, mStepEndDate);
		FragmentsSwitcher fs = (FragmentsSwitcher) getActivity();
		fs.switchFragment(fr);
	}
}
