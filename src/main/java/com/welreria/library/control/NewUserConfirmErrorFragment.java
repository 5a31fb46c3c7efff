/*
 * Error screen shown after a failed new-user confirmation: Retry asks the hosting activity to go
 * back and retry, and Back uses the base-class navigation.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class NewUserConfirmErrorFragment extends BaseFragment{
	
	private final String TAG = "NewUserConfirmErrorFragment";

	private AQuery aq;
	
	private OnClickListener onCLickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btn_retry) {
				registerUser();
				
			} else if(id == R.id.btn_back) {
				goToBack();
				
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_new_user_confirm_error, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		aq.id(R.id.btn_retry).clicked(onCLickListener);
		aq.id(R.id.btn_back).clicked(onCLickListener);
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserConfirmErrorScreen.getName());
		
		return view;
	}
	
	/**
	 * Delegates entirely to backWithRetry; the cast throws ClassCastException if the hosting
	 * activity does not implement FragmentsSwitcher.
	 */
	private void registerUser() {
		FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
		activity.backWithRetry();
	}
}
