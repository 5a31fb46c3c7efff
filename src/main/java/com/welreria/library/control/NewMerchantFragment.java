/*
 * Shows the merchant introduction screen, filling its texts with two commission percentages from
 * the app configuration. Continue opens the billing-address form through the hosting
 * FragmentsSwitcher activity.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class NewMerchantFragment extends BaseFragment{

	private AQuery aq;
	
	private final String TAG = "NewMerchantFragment";

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btn_back) {
				goToBack();
			} else if(id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if(id == R.id.btn_continue) {
				goToNewMerchant();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_new_merchant, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		// The configuration is read from the singleton once per view creation.
		AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();
		// Example: if shopKeeperParkComissionPercentatge is 5, the format receives the string "5%"
		// and percentage1 below becomes "+5%"; the format string must accept one string argument.
		String info1 = String.format(getString(R.string.mer_new_text_1), String.valueOf(configuration.shopKeeperParkComissionPercentatge) + "%");
		String info2 = String.format(getString(R.string.mer_new_text_2), String.valueOf(configuration.shopKeeperBalanceTransComissionPercentatge) + "%");
		
		String percentage1 = "+" + String.valueOf(configuration.shopKeeperParkComissionPercentatge) + "%";
		String percentage2 = "+" + String.valueOf(configuration.shopKeeperBalanceTransComissionPercentatge) + "%";
		
		aq.id(R.id.textview_info1).text(info1);
		aq.id(R.id.textview_info2).text(info2);
		aq.id(R.id.textview_percentage1).text(percentage1);
		aq.id(R.id.textview_percentage2).text(percentage2);
		
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_continue).clicked(onClickListener);

		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewMerchant.getName());
		
		return view;
	}
	
	/**
	 * A fresh billing fragment is built on each press, so no field values carry over from an
	 * earlier visit.
	 */
	private void goToNewMerchant() {
		NewMerchantBillingAddressFragment newMerchantBillingAddressFragment = new NewMerchantBillingAddressFragment();
		((FragmentsSwitcher) getActivity()).switchFragment(newMerchantBillingAddressFragment);
	}
}
