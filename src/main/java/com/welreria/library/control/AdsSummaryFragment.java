/*
 * Shows the closing screen after a completed poll and adds 300 to the user's balance the first
 * time its view is created. The balanceCredited flag is restored in onCreate and saved in
 * onSaveInstanceState. It keeps the credit from being applied again when the view is rebuilt or
 * the fragment is recreated from saved state.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;

public class AdsSummaryFragment extends BaseFragment {
	
	public static String TAG = "AdsSummaryFragment";
	
	private AQuery aq;
	
	private static final String KEY_BALANCE_CREDITED = "balance_credited";
	
	private boolean balanceCredited = false;
	
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				goToBack();
			}
			else if (id == R.id.btn_menu) {
				goToMainMenu();
			}
			else if (id == R.id.btn_exit) {
				goToMainMenu();
			}
		}
	};
	
	
	public AdsSummaryFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			balanceCredited = savedInstanceState.getBoolean(KEY_BALANCE_CREDITED, false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_BALANCE_CREDITED, balanceCredited);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fr_ads_summary, null);
		aq = new AQuery(view);
		// Button bar
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		// Buttons
		aq.id(R.id.btn_exit).clicked(onClickListener);
		
		// Update balance
		if (!balanceCredited) {
			// The flag is set before the balance changes, so any later onCreateView on this
			// instance skips the credit. For example, a balance of 1000 becomes 1300 locally, and
			// that total is the value adjustBalance receives.
			balanceCredited = true;
			UserInfo userInfo = UserModel.single().getUserInfo();
			userInfo.setBalance(userInfo.getBalance()+300);
			
			UserModel.single().adjustBalance(userInfo.getBalance());
		}
		
		// Analytics
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.AdsSummary.getName());
		
		return view;
	}	
}
