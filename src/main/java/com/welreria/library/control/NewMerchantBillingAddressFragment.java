/*
 * Collects a merchant's company and billing details from six text fields, checks that none is
 * blank, and sends them as a shop-keeper request. A result of 1 chains a user-info refresh, which
 * is stored in the UserModel singleton before the screen is replaced with the receipt fragment.
 * Other result codes and network errors are shown as toasts. The progress dialog opened before the
 * first request is dismissed on each outcome path, but only while the fragment is still attached.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ShopKeeperRequestResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class NewMerchantBillingAddressFragment extends BaseFragment{
	
	private AQuery aq;
	
	private final String TAG = "NewMerchantBillingAddressFragment";
	/**
	 * Filled from the trimmed field text on each press of Continue and read right after by
	 * validateData.
	 */
	private String mCompanyName, mCompanyAddress,
			mCompanyAddressNumber, mCompanyAddressPostalCode,
			mCompanyAddressCity, mCompanyAddressVat;

	/**
	 * One listener serves all three buttons and dispatches on the view id; any other id is
	 * ignored.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btn_back) {
				goToBack();
			} else if(id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if(id == R.id.btn_continue) {
				registerNewMerchant();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_new_merchant_billing_address, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_continue).clicked(onClickListener);
		
		TextView editText = aq.id(R.id.editText_company).getEditText();
		// One span instance is shared by all six hints; each hint gets its own SpannableString
		// with the span covering index 0 to its full length.
		CustomTypefaceSpan customTypeface = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		SpannableString text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_company_hint));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		editText = aq.id(R.id.editText_address_street).getEditText();
		text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_street));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		editText = aq.id(R.id.editText_address_number).getEditText();
		text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_number));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		editText = aq.id(R.id.editText_address_postcode).getEditText();
		text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_postcode));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		editText = aq.id(R.id.editText_address_city).getEditText();
		text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_address_city));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		editText = aq.id(R.id.editText_address_vat).getEditText();
		text = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_vat_hint));
		text.setSpan(customTypeface, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(text);
		
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewMerchantBillingAddress.getName());
		
		return view;
	}
	
	private void registerNewMerchant() {
		// Trimming makes a field holding only spaces count as empty in validateData.
		mCompanyName = aq.id(R.id.editText_company).getText().toString().trim();
		mCompanyAddress = aq.id(R.id.editText_address_street).getText().toString().trim();
		mCompanyAddressNumber = aq.id(R.id.editText_address_number).getText().toString().trim();
		mCompanyAddressPostalCode = aq.id(R.id.editText_address_postcode).getText().toString().trim();
		mCompanyAddressCity = aq.id(R.id.editText_address_city).getText().toString().trim();
		mCompanyAddressVat = aq.id(R.id.editText_address_vat).getText().toString().trim();
		
		final Activity activity = getActivity();
		if (validateData() == true) {
			// The dialog stays open across both chained requests and is closed only in their
			// callbacks.
			final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
			final IntegraApiClient client = new IntegraApiClient(getActivity());
			client.shopKeeperRequest(mCompanyName, mCompanyAddress, mCompanyAddressNumber, 
					mCompanyAddressPostalCode, mCompanyAddressCity, mCompanyAddressVat, new IntegraBaseApiClient.ApiCallback<ShopKeeperRequestResponse>() {
				@Override
				public void callback(ShopKeeperRequestResponse response) {
					// Callbacks can arrive after the fragment is detached; then the dialog is not
					// dismissed and no toast is shown.
					if(NewMerchantBillingAddressFragment.this.isAdded()) {
						if (response.result == 1) {
							// The second request runs on the same client; navigation waits for its
							// response.
							client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
								@Override
								public void callback(UpdateInfoQueryResponse response) {
									if(NewMerchantBillingAddressFragment.this.isAdded()) {
										aq.dismiss(pd);
										if (response.result == 1) {
											// User info is saved before the switch, so the shared
											// model is updated before the receipt screen is
											// created.
											UserModel.single().saveUserInfo(response);
											NewMerchantReceiptFragment newMerchantReceiptFragment = new NewMerchantReceiptFragment();
											((FragmentsSwitcher) getActivity()).switchFragment(newMerchantReceiptFragment);
										} else {
											// UiUtils maps the non-1 result code to a message
											// resource id.
											Toast.showToast(activity, UiUtils.getErrorMessageId(response.result));
										}	
									}
								}

								@Override
								public void error() {
									if(NewMerchantBillingAddressFragment.this.isAdded()) {
										aq.dismiss(pd);
										Toast.showToast(activity, R.string.upzz_toast_network_error);
									}
								}
							});
							
						} else {
							aq.dismiss(pd);
							Toast.showToast(activity, UiUtils.getErrorMessageId(response.result));
						}
					}
				}

				@Override
				public void error() {
					if(NewMerchantBillingAddressFragment.this.isAdded()) {
						aq.dismiss(pd);
						Toast.showToast(activity, R.string.upzz_toast_network_error);
					}
				}
			});
		}
		else {
			// No request is sent and no dialog is shown when validation fails.
			Toast.showToast(activity, R.string.Complete_information);
		}
	}
	
	/**
	 * True only when all six values are non-empty; TextUtils.isEmpty treats both null and "" as
	 * empty, so a single blank field makes it false.
	 */
	private boolean validateData() {
		return !TextUtils.isEmpty(mCompanyName) &&
				!TextUtils.isEmpty(mCompanyAddress) &&
				!TextUtils.isEmpty(mCompanyAddressNumber) &&
				!TextUtils.isEmpty(mCompanyAddressPostalCode) &&
				!TextUtils.isEmpty(mCompanyAddressCity) &&
				!TextUtils.isEmpty(mCompanyAddressVat);
	}
}
