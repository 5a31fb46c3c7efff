/*
 * Lets the user pick a one-off recharge amount and, optionally, auto-recharge settings, then asks
 * the server to quote the recharge and opens a summary screen with the result. The getInstance
 * factories pack the arguments. onCreateView unpacks them, filters the default amounts against the
 * minimum, builds the auto-recharge option lists from user data and reads the city recharge
 * settings. onActivityCreated binds those lists to spinners and syncs the switch. The spinner
 * listener and the switch then update rechargeAmount, autoRechargeAmount and minAmount, and after
 * each change checkInputs decides whether confirm is enabled. Confirm runs doRequest.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryRechargeResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserBuyCreditFragment extends BaseFragment {

	private AQuery aq;

	/**
	 * Bundle keys shared by the factories, which write them, and onCreateView, which reads them
	 * back.
	 */
	private static String PARAM_PARKING_CONTAINER_JSON = "parking_container_json";
	private static String PARAM_MIN_RECHARGE_AMOUNT = "min_recharge_amount";

	private List<Integer> rechargeAmountValues;
	/**
	 * Auto-recharge option lists: entry 0 is a prompt label and the remaining entries are numeric
	 * strings, so spinner position 0 means "not chosen".
	 */
	private List<String> autoRechargeAmountValues;
	private List<String> autoRechargeBelowValues;
	private Integer rechargeAmount;
	/**
	 * The string "-1" marks an unset auto-recharge value. checkInputs compares against it, and
	 * doRequest parses it with Integer.valueOf, so it reaches the summary as -1.
	 */
	private String autoRechargeAmount = String.valueOf(-1);
	private String minAmount = String.valueOf(-1);
	/**
	 * Evaluated once when the fragment object is constructed, from the user info held at that
	 * moment.
	 */
	private String currency = UserModel.single().getUserInfo().getCurrency();
	private Switch sw;
	/**
	 * Stays 0 when the fragment has no arguments, so then every default amount passes the filter
	 * in onCreateView.
	 */
	private int minRechargeAmount;
	private QueryLoginCityResponse.CityOpt.RechargeSettings rechargeSettings = null;
	private String parkingParamsContainerJson;

	/**
	 * The container is serialised to JSON so it fits in the Bundle. doRequest passes the string on
	 * unchanged to the summary fragment.
	 */
	public static UserBuyCreditFragment getInstance(ParkingParamsContainer parkingParamsContainer, int minRechargeAmount) {
		Bundle bundle = new Bundle();
		Gson gson = new Gson();
		String containerJson = gson.toJson(parkingParamsContainer);
		bundle.putString(PARAM_PARKING_CONTAINER_JSON, containerJson);
		bundle.putInt(PARAM_MIN_RECHARGE_AMOUNT, minRechargeAmount);

		UserBuyCreditFragment userBuyCreditFragment = new UserBuyCreditFragment();
		userBuyCreditFragment.setArguments(bundle);
		return userBuyCreditFragment;
	}

	/**
	 * No container is stored, so parkingParamsContainerJson stays null and doRequest passes null
	 * to the summary.
	 */
	public static UserBuyCreditFragment getInstance(int minRechargeAmount) {
		Bundle bundle = new Bundle();
		bundle.putInt(PARAM_MIN_RECHARGE_AMOUNT, minRechargeAmount);

		UserBuyCreditFragment userBuyCreditFragment = new UserBuyCreditFragment();
		userBuyCreditFragment.setArguments(bundle);
		return userBuyCreditFragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_recharge_card, null);

		aq = new AQuery(view);
		FontManager.overrideFonts(view);
		Bundle args = getArguments();
		if (args != null) {
			parkingParamsContainerJson = args.getString(PARAM_PARKING_CONTAINER_JSON);
			minRechargeAmount = args.getInt(PARAM_MIN_RECHARGE_AMOUNT);
		}

		UserInfo userinfo = UserModel.single().getUserInfo();
		UserDataCommon userdata = userinfo.getUserData();

		sw = (Switch) view.findViewById(R.id.sw_autorecharge);

		// Keeps only default amounts at or above the minimum. For example, defaults [5, 10, 20]
		// with minimum 8 give [10, 20]. With minimum 25 none pass, so the list becomes [25] and
		// the spinner is never empty.
		rechargeAmountValues = AppConfigurationManager.getInstance().getConfiguration().getRechargeDefValues();
		List<Integer> minValuesRecharge = new ArrayList<>();
		for (Integer amount : rechargeAmountValues) {
			if (amount >= minRechargeAmount) {
				minValuesRecharge.add(amount);
			}
		}
		if (minValuesRecharge.size() == 0) {
			minValuesRecharge.add(minRechargeAmount);
		}
		rechargeAmountValues = minValuesRecharge;

		// The prompt is added first so that spinner positions line up with the inner adapter,
		// which treats position 0 as the prompt.
		if (userdata.getVal_autbelow() != null) {
			autoRechargeBelowValues = new ArrayList<>(userdata.getVal_autbelow().size());
			autoRechargeBelowValues.add(getResources().getString(R.string.prepayment_autorecharge_below));
			for (Integer amount : userdata.getVal_autbelow()) {
				autoRechargeBelowValues.add(String.valueOf(amount));
			}
		} else {
			// When user data has no options, the lists are empty rather than null, so the adapters
			// in onActivityCreated still receive a list.
			autoRechargeBelowValues = new ArrayList<>(0);
		}

		if (userdata.getVal_autamo() != null) {
			autoRechargeAmountValues = new ArrayList<>(userdata.getVal_autamo().size());
			autoRechargeAmountValues.add(getResources().getString(R.string.prepayment_autorecharge_amount));
			for (Integer amount : userdata.getVal_autamo()) {
				autoRechargeAmountValues.add(String.valueOf(amount));
			}
		} else {
			autoRechargeAmountValues = new ArrayList<>(0);
		}

		QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();
		// Settings are taken only when the response, cityOpt and rechargeSettings are all present.
		// Otherwise the field stays null, which skips the default selection and leaves the
		// auto-recharge block unopened.
		if (queryLoginCityResponse != null && queryLoginCityResponse.cityOpt != null && queryLoginCityResponse.cityOpt.rechargeSettings != null) {
			rechargeSettings = queryLoginCityResponse.cityOpt.rechargeSettings;
		}

		// All four clickable views share one listener, which dispatches on the view id.
		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);
		aq.id(R.id.layout_autorecharge).clicked(bottomButtonsListener);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();

		if (rechargeAmountValues == null) {
			aq.id(R.id.btn_confirm).enabled(false);
		} else {
			// Binds the Integer list through the view package's QuantityAdapter, not the inner
			// class below, which expects strings with a prompt at position 0.
			aq.id(R.id.amount).adapter(new com.welreria.library.view.QuantityAdapter(activity, rechargeAmountValues, currency)).itemSelected(onSpinnerItemSelectedListener);
			if (rechargeSettings != null && rechargeSettings.rechdefvalue != null) {
				rechargeAmount = rechargeSettings.rechdefvalue;
				// indexOf gives -1 when the city default was filtered out, for example a default
				// of 5 with minimum 8. When no item ends up selected, the check below falls back
				// to the first entry.
				aq.id(R.id.amount).getSpinner().setSelection(rechargeAmountValues.indexOf(rechargeAmount));
				if (aq.id(R.id.amount).getSpinner().getSelectedItem() == null) {
					aq.id(R.id.amount).getSpinner().setSelection(0);
				}
			}
		}
		// These two spinners use the inner adapter, so their first row is the non-selectable
		// prompt.
		aq.id(R.id.recharge_amount).adapter(new QuantityAdapter(activity, autoRechargeAmountValues, currency)).itemSelected(onSpinnerItemSelectedListener);
		aq.id(R.id.min_amount).adapter(new QuantityAdapter(activity, autoRechargeBelowValues, currency)).itemSelected(onSpinnerItemSelectedListener);

		UserInfo userinfo = UserModel.single().getUserInfo();
		UserDataCommon userdata = userinfo.getUserData();
		if (userdata != null) {
			// The switch is set before its listener is attached, so this initial state does not
			// fire setAutoRechargeBlock. That is why the call at the end of this block applies the
			// state explicitly.
			sw.setChecked(userdata.isAutoRecharged());
			// The switch cannot be toggled when the user data marks PayPal.
			sw.setEnabled(!userdata.isPayPal());
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setAutoRechargeBlock(isChecked);
				}
			});
			setAutoRechargeBlock(userdata.isAutoRecharged());
		}

		if (FlavourUtils.showCreditCardInfo()) {
			showCreditCardInfo();
		}
		// Sets the initial confirm state once every spinner and the switch are in place.
		checkInputs();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaypalCreditCardRechargeScreen.getName());
	}

	/**
	 * Shows the stored card number and its card-type image. The panel is hidden when there is no
	 * city data or the number is empty.
	 */
	private void showCreditCardInfo(){

		QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();
		if (queryLoginCityResponse == null) {
			aq.id(R.id.linear_layout_credit_card_info).gone();
			return;
		}
		QueryLoginCityResponse.CreditCardData creditCardData = queryLoginCityResponse.getUserCreditCardData();
		if (!TextUtils.isEmpty(creditCardData.creditCardPan)){
			aq.id(R.id.linear_layout_credit_card_info).visible();
			aq.id(R.id.creditcard_textview).text(creditCardData.creditCardPan);
			aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(creditCardData.creditCardType));
		} else {
			aq.id(R.id.linear_layout_credit_card_info).gone();
		}

	}

	/**
	 * Switching auto-recharge off disables and hides both spinners and resets both values to "-1",
	 * so checkInputs no longer requires them. Switching it on opens the block only when
	 * rechargeSettings exists. Selecting position 0 makes the listener store "-1", so the user
	 * must pick both values again before confirm is enabled.
	 */
	private void setAutoRechargeBlock(boolean isAuto) {
		if (!isAuto || autoRechargeAmountValues == null || autoRechargeBelowValues == null) {
			aq.id(R.id.recharge_amount).enabled(false);
			aq.id(R.id.min_amount).enabled(false);
			aq.id(R.id.auto_settings).invisible();
			autoRechargeAmount = String.valueOf(-1);
			minAmount = String.valueOf(-1);
		} else if (rechargeSettings != null) {
			aq.id(R.id.recharge_amount).enabled(true);
			aq.id(R.id.min_amount).enabled(true);
			aq.id(R.id.auto_settings).visible();
			aq.id(R.id.min_amount).getSpinner().setSelection(0);
			aq.id(R.id.recharge_amount).getSpinner().setSelection(0);
		}

		checkInputs();
	}

	/**
	 * Shows a progress dialog, requests a recharge quote for rechargeAmount, and on success builds
	 * the summary fragment from the response plus the local auto-recharge choices.
	 */
	private void doRequest() {
		final Activity activity = getActivity();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);

		// The switch state is read at click time, so toggling it while the request runs does not
		// change what the summary receives.
		final boolean autoRecharge = sw.isChecked();

		new IntegraApiClient(aq.getContext()).queryRecharge(rechargeAmount,
				new IntegraBaseApiClient.ApiCallback<QueryRechargeResponse>() {
					@Override
					public void callback(QueryRechargeResponse response) {
						// The callback can arrive after the fragment has been detached. This guard
						// stops it from touching the dialog or the activity in that case.
						if (isAdded()) {
							aq.dismiss(pd);
							UserRechargeSummaryFragment rechargeFrag = new UserRechargeSummaryFragment();
							// When auto-recharge is off both strings are "-1", so the summary
							// receives -1 for the auto amount and for the threshold.
							rechargeFrag.setArguments(UserRechargeSummaryFragment.fillArgs(response.baseAmount,
									response.amountToBeRecharged,
									response.bonificationAmount,
									autoRecharge,
									Integer.valueOf(autoRechargeAmount),
									Integer.valueOf(minAmount),
									response,
									parkingParamsContainerJson));
							((FragmentsSwitcher) activity).switchFragment(rechargeFrag);
						}
					}

					@Override
					public void error() {
						// A transport failure only dismisses the dialog and shows a server error,
						// leaving the user on this screen to retry.
						if (isAdded()) {
							aq.dismiss(pd);
							Toast.showToast(activity, R.string.error_server);
						}
					}
				});
	}

	private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if (id == R.id.btn_confirm) {
				// Repeats checkInputs' null check, so confirm cannot start a request without an
				// amount.
				if (rechargeAmount != null) {
					doRequest();
				}
			} else if (id == R.id.layout_autorecharge) {
				// Tapping the whole row toggles the switch, which fires its change listener just
				// like a direct toggle.
				sw.setChecked(!sw.isChecked());
			}
		}
	};

	private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int parentId = parent.getId();
			if (parentId == R.id.amount) {
				// The position indexes the filtered amount list that was bound in
				// onActivityCreated.
				rechargeAmount = rechargeAmountValues.get(position);
				aq.id(R.id.auto_recharge).text(R.string.urech_autorecharge);
			} else if (parentId == R.id.recharge_amount) {
				// Position 0 is the prompt row, so it maps to the "-1" unset marker.
				if (position > 0) {
					autoRechargeAmount = autoRechargeAmountValues.get(position);
				} else {
					autoRechargeAmount = String.valueOf(-1);
				}
			} else if (parentId == R.id.min_amount) {
				if (position > 0) {
					minAmount = autoRechargeBelowValues.get(position);
				} else {
					minAmount = String.valueOf(-1);
				}
			}

			checkInputs();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Spinner adapter for lists whose entry 0 is a prompt. The prompt row is drawn in the
	 * complementary2 colour and cannot be picked. Every other row is parsed as an integer and
	 * shown as money in the given currency.
	 */
	public class QuantityAdapter extends ArrayAdapter<String> {
		private String currency;

		public QuantityAdapter(Context context, List<String> list, String currency) {
			super(context, R.layout.v_spinner, list);
			setDropDownViewResource(R.layout.spinner_checked_dropdown);
			this.currency = currency;
		}

		@Override
		public View getView(int position, View toBeRecycled, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, toBeRecycled, parent);
			FontManager.overrideFonts(view);

			if (position > 0) {
				// parseInt succeeds here because entries after the prompt are built with
				// String.valueOf from integers in onCreateView.
				view.setText(UiUtils.formatMoney(Integer.parseInt(getItem(position)), currency));
				view.setTextColor(getResources().getColor(R.color.text_black));
			} else {
				view.setTextColor(getResources().getColor(R.color.complementary2));
			}

			view.setTypeface(FontManager.POPPINS_REGULAR);
			return view;

		}

		@Override
		public View getDropDownView(int position, View toBeRecycled, ViewGroup parent) {
			CheckedTextView view = (CheckedTextView) super.getDropDownView(position, toBeRecycled, parent);
			FontManager.overrideFonts(view);

			view.setTypeface(FontManager.POPPINS_REGULAR);

			if (position == 0) {
				view.setTextColor(getResources().getColor(R.color.complementary2));
			} else {
				view.setText(UiUtils.formatMoney(Integer.parseInt(getItem(position)), currency));
				view.setTextColor(getResources().getColor(R.color.text_black));
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids run 0, 1, 2 in list order.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling position 0 keeps the prompt from being chosen in the drop-down, although
			// it can still be set in code, as setAutoRechargeBlock does.
			return position != 0;
		}
	}

	/**
	 * Confirm is enabled when an amount is chosen and either auto-recharge is off, or both auto
	 * values differ from "-1". For example, with the switch on, an auto amount of "10" and a
	 * threshold of "-1", confirm stays disabled.
	 */
	private void checkInputs() {
		if (rechargeAmount == null) {
			aq.id(R.id.btn_confirm).enabled(false);
		} else {
			if (!sw.isChecked()) {
				aq.id(R.id.btn_confirm).enabled(true);
			} else if (!String.valueOf(-1).equals(autoRechargeAmount) && !String.valueOf(-1).equals(minAmount)) {
				aq.id(R.id.btn_confirm).enabled(true);
			} else {
				aq.id(R.id.btn_confirm).enabled(false);
			}
		}
	}

}
