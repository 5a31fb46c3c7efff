/*
 * Confirms a sent parking receipt by showing the plate and the end date and time taken from the
 * arguments. The back key is disabled on each resume, so the user leaves through the exit button,
 * which goes home, or through the slide menu.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class UserParkMerchantSendReceiptSuccessFragment extends BaseFragment {
	private static final String TAG = UserParkMerchantSendReceiptSuccessFragment.class.getSimpleName();
	
	private AQuery aq;
	
	private String mPlate;
	private String mStepEndDate;
	
	public static UserParkMerchantSendReceiptSuccessFragment getFragment(
			String pPlate, String pStepEndDate){
		UserParkMerchantSendReceiptSuccessFragment fragment = new UserParkMerchantSendReceiptSuccessFragment();
		Bundle bundle = new Bundle();
		bundle.putString("plate", pPlate);
		bundle.putString("stepEndDate", pStepEndDate);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_user_park_merchant_send_receipt_success, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		Bundle bundle = getArguments();
		if (bundle!=null){
			mPlate = bundle.getString("plate");
			mStepEndDate = bundle.getString("stepEndDate");
		}
		
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_exit).clicked(onClickListener);
		
		// Called only after the arguments are read, since showData formats mStepEndDate; missing
		// arguments leave it null for the UiUtils formatters.
		showData();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		// The root view must be focusable and hold focus, or its key listener receives no back key
		// events.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Swallow the back key so the user cannot return to the send screen
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of the back key is consumed; every other key and action returns
				// false and is handled normally.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_exit) {
				gotoMainMenu();
			}
			else if (id == R.id.btn_menu) {
				FragmentsSwitcher fs = (FragmentsSwitcher) getActivity();
				fs.openSlideMenu();
			}
		}
	};
	
	private void gotoMainMenu(){
		FragmentsSwitcher fs = (FragmentsSwitcher) getActivity();
		fs.gotoHome();
	}
	
	private void showData(){
		aq.id(R.id.parking_plate).text(mPlate);
		// The same end timestamp string supplies both lines: one is formatted as a date with its
		// day name, the other as a time.
		aq.id(R.id.parking_end_date).text(UiUtils.formatDateWithDayName(mStepEndDate));
		aq.id(R.id.parking_end_time).text(UiUtils.formatTime(mStepEndDate));
	}
}
