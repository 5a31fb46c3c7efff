/*
 * Shows the merchant registration success screen, with buttons for the slide menu and the main
 * menu. On each resume it grabs focus so its key listener can intercept the back key.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class NewMerchantReceiptFragment extends BaseFragment{
	
	private AQuery aq;
	
	private final String TAG = "NewMerchantReceiptFragment";

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if(id == R.id.btn_main_menu) {
				goToMainMenu();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_new_merchant_receipt, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_main_menu).clicked(onClickListener);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// getView is non-null here because onCreateView always returns the inflated view.
		View currentView = getView();
		
		// A view receives key events only while it has focus, so it is made focusable in touch
		// mode and focus is requested before the listener is set.
		currentView.setFocusableInTouchMode(true);
		currentView.requestFocus();
		// Swallows the release of the back key so the user cannot leave the receipt with it
		currentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any other key, and the back key's press, return false and pass on unhandled.
				return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewMerchantSuccess.getName());
	}
}
