/*
 * Shows the summary screen for a multi-day parking prebooking and sends the confirmed booking on
 * to payment. Its inputs are a Gson-serialized ParkingParamsContainer passed in the fragment
 * arguments and the static QueryParkingOperationWithTimeStepsResponse.savedResponse, whose first
 * tariff step supplies every amount. onCreate parses the arguments. onCreateView then builds the
 * AQuery wrapper and calls showPrebookingData, which fills the dates, the vehicle and zone data,
 * the receipt breakdown, the confirm button, the swipe panel, the excluded days and the card row.
 * Confirming leads to confirmParking, and a successful 3DS card validation re-enters it through
 * onActivityResult.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingPrebookingAvailabilityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;

/**
 * Fragment for the prebooking days summary, hosted by an activity that is also a
 * FragmentsSwitcher, which handles navigation back and the slide menu.
 */
public class UserParkTimePrebookingDaysFragment extends BaseFragment {

	/**
	 * Created in onCreateView; every show and update method reads views through it, so none of
	 * them may run before the view is inflated.
	 */
	private AQuery aq;
	/**
	 * Deserialized from the "params_container" argument; a null value makes the fragment navigate
	 * back immediately.
	 */
	private ParkingParamsContainer mParkingParamsContainer;
	/**
	 * Sector code forwarded unchanged to confirmParkingOperation.
	 */
	private String mParkingSector = "";
	private String mTariffType = "";
	private String mTariffDesc = "";
	private int mTariffBehaviour = 0;

	private Activity mActivity = null;

	/**
	 * Kept as a field so the swipe panel built in createPanelAmountDetails stays referenced for
	 * the life of the view.
	 */
	private PanelManager mAmountPanelGestureDetector;

	/**
	 * One shared click listener for the four clickable views, dispatched by view id.
	 */
	private View.OnClickListener onClickListener = v -> {
		int id = v.getId();
		if (id == R.id.btn_back) {
			goBack();
		}
		else if (id == R.id.btn_menu) {
			((FragmentsSwitcher) mActivity).openSlideMenu();
		}
		else if (id == R.id.btn_confirm) {
			confirm();
		}
		else if (id == R.id.textview_excluded_days) {
			// The excluded days header works as a toggle for the collapsed list of excluded dates.
			manageExcludedDaysVisibility();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The other keys are read only when "params_container" is present; tariffBehaviour falls
		// back to PreBookingDays when missing.
		Bundle mArgs = getArguments();
		if (mArgs != null) {
			if (mArgs.containsKey("params_container")) {
				String paramsString = mArgs.getString("params_container");
				mParkingParamsContainer = new Gson().fromJson(paramsString, ParkingParamsContainer.class);
				mParkingSector = mArgs.getString("parkingSector");
				mTariffDesc = mArgs.getString("tariffDesc");
				mTariffType = mArgs.getString("tariffType");
				mTariffBehaviour = mArgs.getInt("tariffBehaviour", Enums.eTariffBehaviour.PreBookingDays.getValue());
			}
		}

		// Without a parameter container nothing can be shown or booked, so the screen leaves at
		// once and skips recording the last visited fragment.
		if (mParkingParamsContainer == null) {
			goBack();
			return;
		}
		mParkingParamsContainer.setLatestFragmentVisited(UserParkTimePrebookingDaysFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent, so the layout's root layout params are not
		// applied from a container.
		View view = inflater.inflate(R.layout.fr_user_park_time_prebooking_days, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.textview_excluded_days).clicked(onClickListener);

		// Same guard as in onCreate, because onCreateView can still run after goBack was
		// requested.
		if (mParkingParamsContainer != null) {
			showPrebookingData(mParkingParamsContainer);
		}


		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		View view = getView();
		// The root view must be focusable and focused to receive hardware key events for the back
		// key listener below.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener((v, keyCode, event) -> {
			// Only ACTION_UP triggers goBack, so one press of back navigates once instead of once
			// for the down event and once for the up event.
			boolean isUp = event.getAction() == KeyEvent.ACTION_UP;
			if (isUp && keyCode == KeyEvent.KEYCODE_BACK) {
				goBack();
				return true;
			}
			return false;
		});

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PrebookingDaysSummaryScreen.getName());
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The context is stored only when it is an Activity, because goBack and the menu button
		// cast it to FragmentsSwitcher.
		if (activity instanceof Activity) {
			this.mActivity = (Activity) activity;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	//3DS
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful card validation resumes the booking with the returned 3DS details; a
		// cancelled or failed validation does nothing.
		if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION &&
				resultCode == Activity.RESULT_OK) {
			ThreeDSDetails details = CreditCard3DSUtils.getThreeDSDetails(data);
			confirmParking(details);
		}
	}

	private void goBack() {
		((FragmentsSwitcher) mActivity).back();
	}

	// //////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////////////////////////////////////////////

	private QueryParkingOperationWithTimeStepsResponse.Step getParkingStep(QueryParkingOperationWithTimeStepsResponse response) {

		// Returns the first tariff step, or null when the step container or its list is missing or
		// empty; callers treat null as nothing to show.
		if (response
				.getTariffSteps() == null || response.getTariffSteps()
				.getSteps() == null || response.getTariffSteps()
				.getSteps()
				.size() <= 0) {
			return null;
		}

		return response.getTariffSteps()
				.getSteps()
				.get(0);
	}

	private void showStartDayName(DateTime dt) {
		UiUtils.showDayName(dt, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
	}

	private void showEndDayName(DateTime dt) {
		UiUtils.showDayName(dt, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());

	}

	/**
	 * Fills the whole summary from the saved response. If there is no saved response or no step,
	 * it returns before anything is filled, and the confirm button is never made visible or
	 * enabled, because only updateConfirmButton does that.
	 */
	private void showPrebookingData(ParkingParamsContainer parkingParams) {
		DateTime start = null;
		DateTime end = null;

		QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;

		if (response != null) {

			String currency = response.getCurrency();

			QueryParkingOperationWithTimeStepsResponse.Step step = getParkingStep(response);

			if (step == null) {
				return;
			}

			aq.id(R.id.parking_information_plate)
					.text(parkingParams.getPlateNumber());

			start = DateTimeUtils.getFromString(response.initialDate);
			end = DateTimeUtils.getFromString(step.getTariffDate());

			// A step without a parsable tariff date ends on the start date, so the end fields show
			// the same moment as the start.
			if (end == null) {
				end = start;
			}

			if (start != null) {
				aq.id(R.id.start_date)
						.text(UiUtils.formatDateWithMonthDay(start));
				aq.id(R.id.start_time)
						.text(UiUtils.formatTime(start));
				showStartDayName(start);
				// The day name widgets are filled but left invisible, so they keep their space in
				// the layout without showing.
				aq.id(R.id.start_day_name_layout)
						.invisible();

				// The start date label is replaced by a list of the selected period dates
				// separated by commas; three periods give "d1, d2, d3", with no separator after
				// the last one. A null list leaves the label empty.
				StringBuilder initialDates = new StringBuilder();
				List<QueryParkingPrebookingAvailabilityResponse.Period> periodList = mParkingParamsContainer.getSelectedPeriodList();
				if (periodList != null) {
					int size = periodList.size();
					int i = 1;
					for (QueryParkingPrebookingAvailabilityResponse.Period period : periodList) {
						initialDates.append(UiUtils.formatDateWithMonthDay(DateTimeUtils.getFromString(period.initialDate)));
						if (i < size) {
							initialDates.append(", ");
						}
						i++;
					}
				}
				aq.id(R.id.start_date)
						.text(initialDates.toString());
			}
			if (end != null) {
				aq.id(R.id.end_date)
						.text(UiUtils.formatDateWithMonthDay(end));
				aq.id(R.id.end_time)
						.text(UiUtils.formatTime(end));
				showEndDayName(end);
				aq.id(R.id.end_day_name_layout)
						.invisible();

				// The end date text is hidden; of the end block only the time stays visible.
				aq.id(R.id.end_date)
						.gone();
			}

			aq.id(R.id.parking_paidtime_layout)
					.gone();

			QueryLoginCityResponse.Zone zone = parkingParams.getZone();

			if (zone != null) {
				aq.id(R.id.parking_information_zone)
						.text(zone.getZoneDescription());
			} else {
				aq.id(R.id.parking_zone_layout)
						.gone();
			}

			QueryParkingTariffsResponse.Tariff tariff = parkingParams.getTariff();

			if (tariff != null) {
				aq.id(R.id.parking_information_tariff)
						.text(tariff.getTariffDescription());
			} else {
				aq.id(R.id.parking_tariff_layout)
						.gone();
			}

			if (parkingParams.getParkingSpaceDescription() != null) {
				aq.id(R.id.parking_slot)
						.text(parkingParams.getParkingSpaceDescription());
				aq.id(R.id.linear_layout_parking_receipt_parking_slot)
						.visible();
			} else {
				aq.id(R.id.linear_layout_parking_receipt_parking_slot)
						.gone();
			}

			// A street section description overrides the zone text and makes the zone row visible
			// again, even when the zone was null and its row was hidden above.
			if (!TextUtils.isEmpty(parkingParams.getStreetSectionDescription())) {
				aq.id(R.id.parking_information_zone)
						.text(parkingParams.getStreetSectionDescription());
				aq.id(R.id.parking_zone_layout)
						.visible();
			}
			// The same label and total fill both the main summary and the swipe-up amount details
			// panel.
			String totalAmountName = response.totalAmountLabel;
			String totalAmount = UiUtils.formatMoney(step.total, currency);

			aq.id(R.id.total_name)
					.text(totalAmountName);
			aq.id(R.id.total_amount)
					.text(totalAmount);
			aq.id(R.id.amount_details_total_amount_name)
					.text(totalAmountName);
			aq.id(R.id.amount_details_total_amount)
					.text(totalAmount);

			// The balance and both recharge rows are each shown only when the response carries a
			// value; null hides the row instead of showing zero.
			Integer userBalance = response.userBalance;

			if (userBalance != null) {
				String userBalanceText = UiUtils.formatMoney(userBalance.intValue());
				aq.id(R.id.user_balance)
						.text(userBalanceText);
				aq.id(R.id.userbalance_layout)
						.visible();
			} else {
				aq.id(R.id.userbalance_layout)
						.gone();
			}

			Integer walletCharge = step.walletRecharge;

			if (walletCharge != null) {
				String chargeWallet = UiUtils.formatMoney(walletCharge.intValue());
				aq.id(R.id.wallet_charge)
						.text(chargeWallet);
				aq.id(R.id.wallet_charge_layout)
						.visible();
			} else {
				aq.id(R.id.wallet_charge_layout)
						.gone();
			}

			Integer creditCardCharge = step.paymentMethodRecharge;

			if (creditCardCharge != null) {
				String chargeCreditCard = UiUtils.formatMoney(creditCardCharge.intValue());
				aq.id(R.id.creditcard_charge)
						.text(chargeCreditCard);
				aq.id(R.id.creditcard_charge_layout)
						.visible();
			} else {
				aq.id(R.id.creditcard_charge_layout)
						.gone();
			}

			// The order matters: the receipt, the button, the panel and the excluded days all read
			// views that the lines above have already filled or hidden.
			updateAmounts(response);

			updateConfirmButton(step.total, currency);

			createPanelAmountDetails();

			showExcludedDays();

			showCreditCardInfo();
		}
	}

	/**
	 * Chooses one of four receipt breakdowns by layout type.
	 */
	private void updateAmounts(QueryParkingOperationWithTimeStepsResponse response) {
		QueryParkingOperationWithTimeStepsResponse.Step step = getParkingStep(response);

		String currency = response.currency;

		// All four receipt layouts are hidden first, so exactly one ends up visible whatever the
		// layout type.
		aq.id(R.id.linear_layout_receipt_layout_0)
				.gone();
		aq.id(R.id.linear_layout_receipt_layout_1)
				.gone();
		aq.id(R.id.linear_layout_receipt_layout_5)
				.gone();
		aq.id(R.id.linear_layout_receipt_layout_6)
				.gone();

		LayoutType layoutType = response.getLayoutType();

		if (layoutType == LayoutType.NO_FEE) {

			aq.id(R.id.layout_0_total_amount_name)
					.text(response.totalAmountLabel);
			aq.id(R.id.layout_0_total_amount)
					.text(UiUtils.formatMoney(step.total, currency));

			aq.id(R.id.linear_layout_receipt_layout_0)
					.visible();

		}
		else if (layoutType == LayoutType.VATFEEPLUS) {

			aq.id(R.id.layout_5_base_name)
					.text(response.serviceParkingLbl);
			aq.id(R.id.layout_5_base)
					.text(UiUtils.formatMoney(step.q_plus_vat, currency));

			aq.id(R.id.layout_5_service_name)
					.text(response.serviceCostLbl);
			aq.id(R.id.layout_5_service)
					.text(UiUtils.formatMoney(step.q_fee_plus_vat, currency));

			aq.id(R.id.linear_layout_receipt_layout_5)
					.visible();

		}
		else if (layoutType == LayoutType.BONIFICATION) {

			// For the bonification layout the base line shows the amount before bonification, the
			// bonification line shows quantity minus that amount, and the VAT line shows
			// q_plus_vat minus quantity. For example, 200 before bonification, quantity 150 and
			// q_plus_vat 180 show 200, -50 and 30.
			int parkingWithoutBonification = 0;

			// An empty or null value leaves the base at 0, so the bonification line then shows the
			// full quantity.
			if (!TextUtils.isEmpty(step.quantityWithoutBonification)) {

				parkingWithoutBonification = Integer.parseInt(step.quantityWithoutBonification);

			}

			aq.id(R.id.layout_6_base_name)
					.text(getResources().getString(R.string.pt_receipt_amount));
			aq.id(R.id.layout_6_base)
					.text(UiUtils.formatMoney(parkingWithoutBonification, currency));

			String bonificationName = UserParkSelectTimeBaseFragment.getBonificationName(step, response.vehicleType, mActivity);

			aq.id(R.id.layout_6_bonification_name)
					.text(bonificationName);
			aq.id(R.id.layout_6_bonification)
					.text(UiUtils.formatMoney(step.quantity - parkingWithoutBonification, currency));

			int tax = step.q_plus_vat - step.quantity;

			// A zero tax or a zero service fee hides its row rather than showing a zero amount.
			if (tax == 0) {
				aq.id(R.id.linear_layout_layout_6_vat)
						.gone();
			}
			else {
				aq.id(R.id.linear_layout_layout_6_vat)
						.visible();
				aq.id(R.id.layout_6_tax_name)
						.text(response.serviceVATLbl);
				aq.id(R.id.layout_6_tax)
						.text(UiUtils.formatMoney(tax, currency));
			}

			if (step.q_fee_plus_vat == 0) {
				aq.id(R.id.linear_layout_layout_6_service_cost)
						.gone();
			}
			else {
				aq.id(R.id.linear_layout_layout_6_service_cost)
						.visible();
				aq.id(R.id.layout_6_service_name)
						.text(response.serviceFeeVATLbl);
				aq.id(R.id.layout_6_service)
						.text(UiUtils.formatMoney(step.q_fee_plus_vat, currency));
			}

			aq.id(R.id.linear_layout_receipt_layout_6)
					.visible();

		}
		else {

			aq.id(R.id.layout_1_base_name)
					.text(getResources().getString(R.string.pt_receipt_amount));
			aq.id(R.id.layout_1_base)
					.text(UiUtils.formatMoney(step.quantity, currency));

			if (FlavourUtils.showParkingServiceFee()) {
				aq.id(R.id.layout_1_service_name)
						.text(response.serviceCostLbl);
				aq.id(R.id.layout_1_service)
						.text(UiUtils.formatMoney(step.fee, currency));
			}
			else {
				aq.id(R.id.linear_layout_layout_1_service_cost)
						.gone();
			}

			aq.id(R.id.layout_1_tax_name)
					.text(response.serviceVATLbl);
			aq.id(R.id.layout_1_tax)
					.text(UiUtils.formatMoney(step.vat, currency));

			aq.id(R.id.linear_layout_receipt_layout_1)
					.visible();
		}
	}

	/**
	 * Builds the swipe panel: parking_receipt_amount_info is the view the gesture is taken from,
	 * the background view is excluded from gesture handling, and the two callbacks show or hide
	 * the details container.
	 */
	private void createPanelAmountDetails() {
		View parkingReceiptAmountLayout = aq.id(R.id.amount_details_layout)
				.getView();
		View swipeParkingReceiptAmountInfoView = aq.id(R.id.parking_receipt_amount_info)
				.getView();
		View[] viewsToIgnore = new View[]{aq.id(R.id.amount_details_background)
				.getView()};

		mAmountPanelGestureDetector = new PanelManager(parkingReceiptAmountLayout, Arrays.asList(swipeParkingReceiptAmountInfoView), Arrays.asList(viewsToIgnore), () -> showAmountDetails(), () -> hideAmountDetails());
	}

	private void showAmountDetails() {
		aq.id(R.id.amount_details_container_layout)
				.getView()
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding uses INVISIBLE rather than GONE, so the container keeps its size in the layout.
	 */
	private void hideAmountDetails() {
		aq.id(R.id.amount_details_container_layout)
				.getView()
				.setVisibility(View.INVISIBLE);
	}

	/**
	 * Lists the days that fall inside the booked range but are not bookable. With no final date
	 * the list stays empty and the section is hidden.
	 */
	private void showExcludedDays() {
		AbstractInstant initialDate = mParkingParamsContainer.getInitialDate();
		AbstractInstant finalDate = mParkingParamsContainer.getFinalDate();

		List<QueryParkingPrebookingAvailabilityResponse.Period> excludedDays = new ArrayList<>();

		if (finalDate != null) {
			List<QueryParkingPrebookingAvailabilityResponse.Period> periodList = mParkingParamsContainer.getPeriodListAsDays();

			for (QueryParkingPrebookingAvailabilityResponse.Period period : periodList) {
				DateTime periodInitialDate = DateTimeUtils.getFromString(period.initialDate);
				DateTime periodFinishDate = DateTimeUtils.getFromString(period.finishDate);

				// Only days inside the booked range are candidates
				if (!((initialDate.isBefore(periodInitialDate) || initialDate.equals(periodInitialDate))
						&& (finalDate.isAfter(periodFinishDate) || finalDate.equals(periodFinishDate)))) {

					continue;
				}

				// Available days are skipped, so every other day type counts as excluded.
				if (period.dayType == Enums.eParkingBookingDayType.AVAILABLE.getValue()) {
					continue;
				}

				excludedDays.add(period);
			}

		}

		View excludedDaysLayout = aq.id(R.id.linear_layout_excluded_days_container)
				.getView();

		if (excludedDays.isEmpty()) {
			excludedDaysLayout.setVisibility(View.GONE);
		}
		else {
			excludedDaysLayout.setVisibility(View.VISIBLE);
			LinearLayout excludedDaysLinearLayout = (LinearLayout) aq.id(R.id.linear_layout_excluded_days)
					.getView();
			// The inner list starts collapsed; manageExcludedDaysVisibility expands it when the
			// header is tapped.
			drawExcludedDays(excludedDays, excludedDaysLinearLayout);

			excludedDaysLinearLayout.setVisibility(View.GONE);
		}

		// The separator copies the visibility of the container so it appears only when there are
		// excluded days.
		int visibility = excludedDaysLayout.getVisibility();
		aq.id(R.id.separator_excluded_days_container)
				.visibility(visibility);
	}

	/**
	 * Adds one red TextView per excluded period, showing its initial date. It appends without
	 * clearing, so each call adds another set of rows.
	 */
	private void drawExcludedDays(List<QueryParkingPrebookingAvailabilityResponse.Period> excludedDays, LinearLayout excludedDaysLayout) {
		for (QueryParkingPrebookingAvailabilityResponse.Period period : excludedDays) {

			DateTime initialDate = DateTimeUtils.getFromString(period.initialDate);

			TextView textView = new TextView(excludedDaysLayout.getContext());
			textView.setTextAppearance(R.style.base_text_receipt_single);
			textView.setText(UiUtils.formatDate(initialDate));
			textView.setTextColor(getResources().getColor(R.color.red_primary));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);

			excludedDaysLayout.addView(textView);
		}
	}

	/**
	 * Puts the formatted total into the button text by using the current text as a format pattern.
	 * A layout text like "Pay %s" becomes "Pay " followed by the total. After the first call the
	 * placeholder is gone, so later calls leave the text as it is.
	 */
	private void updateConfirmButton(int total, String currency) {
		UserInfo userInfo = UserModel.single()
				.getUserInfo();
		// With no user info the user currency is the empty string, which is compared against the
		// response currency.
		String userCurrency = userInfo != null ? userInfo.getCurrency() : "";
		boolean sameCurrency = userCurrency.equals(currency);

		String totalToShow;
		if(sameCurrency) {
			totalToShow = UiUtils.formatMoney(total,currency);
		} else {
			totalToShow = UiUtils.formatMoney(total,currency);
		}

		String confirmButtonText = aq.id(R.id.button_text)
				.getText()
				.toString();
		confirmButtonText = String.format(confirmButtonText, totalToShow);
		aq.id(R.id.button_text)
				.text(confirmButtonText);

		aq.id(R.id.btn_confirm)
				.visible();
		aq.id(R.id.btn_confirm)
				.enabled(true);
	}

	/**
	 * The card row appears only when the saved city data has a non-empty card number; the image is
	 * chosen from the card type.
	 */
	private void showCreditCardInfo() {
		QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance()
				.getCityData()
				.getUserCreditCardData();

		if (!TextUtils.isEmpty(creditCardData.creditCardPan)) {
			aq.id(R.id.linear_layout_credit_card_info)
					.visible();
			aq.id(R.id.creditcard_textview)
					.text(creditCardData.creditCardPan);
			ImageView creditCardView = aq.id(R.id.creditCard_imageview)
					.getImageView();
			int creditCardImage = UiUtils.getCreditCardImage(creditCardData.creditCardType);
			creditCardView.setImageResource(creditCardImage);
		}
		else {
			aq.id(R.id.linear_layout_credit_card_info)
					.gone();
		}
	}

	private void manageExcludedDaysVisibility() {
		TextView showHideExcludedDaysButton = aq.id(R.id.textview_excluded_days)
				.getTextView();
		View excludedDaysLayout = aq.id(R.id.linear_layout_excluded_days)
				.getView();

		Drawable drawable;
		// GONE means collapsed, which is the state showExcludedDays leaves it in. So the first tap
		// expands the list and shows the down arrow; the next tap collapses it and shows the right
		// arrow.
		if (excludedDaysLayout.getVisibility() == View.GONE) {
			excludedDaysLayout.setVisibility(View.VISIBLE);
			drawable = getResources().getDrawable(R.drawable.ic_arrow_red_down);
		}
		else {
			excludedDaysLayout.setVisibility(View.GONE);
			drawable = getResources().getDrawable(R.drawable.ic_arrow_red_right);
		}

		showHideExcludedDaysButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	/**
	 * Two-button warning that the prebooking is not refundable: the first button books without 3DS
	 * details, the second only dismisses the warning.
	 */
	private void showConfirmationDialog() {
		List<String> buttons = new ArrayList<>();
		buttons.add(getString(R.string.prebooking_not_refundable_warning_ok));
		buttons.add(getString(R.string.prebooking_not_refundable_warning_cancel));

		List<View.OnClickListener> listeners = new ArrayList<>();
		listeners.add(v -> confirmParking(null));
		listeners.add(v -> {
		});

		Toast.showToast(getString(R.string.prebooking_not_refundable_warning_message), "", mActivity, listeners, buttons);
	}

	// //////////////////////////////////////////////////////////////////////
	// CALLS
	// //////////////////////////////////////////////////////////////////////

	private void confirm() {
		// When the warning is required the booking waits for the user to accept it; otherwise it
		// starts at once with no 3DS details.
		if (weMustShowConfirmationDialog()) {
			showConfirmationDialog();
		}
		else {
			confirmParking(null);
		}
	}

	/**
	 * Reads the saved response again rather than any copy held by the fragment, so it books
	 * whatever response is saved at that moment. A missing response ends the call silently.
	 */
	private void confirmParking(ThreeDSDetails threeDSDetails) {
		QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;

		if (response == null) {
			return;
		}

		QueryParkingOperationWithTimeStepsResponse.Step step = getParkingStep(response);
		boolean selLocationSet = false;
		Location phyLocation = null;
		Location selLocation = null;

		CLocation cLocation = mParkingParamsContainer.getLocation();

		// The selected location and its flag are taken only from a non-null container location;
		// the selected location itself is passed only when the flag says it was set.
		if (cLocation != null) {
			phyLocation = cLocation.getPhyLocation();
			selLocationSet = cLocation.getIsselPositionSet();
			if (cLocation.getIsselPositionSet()) {
				selLocation = cLocation.getSelLocation();
			}
		}

		// The stored boolean is sent as 1 or 0.
		boolean tariffInfoIsVisible = UserAccountSaver.getInstance()
				.getTariffInfoIsVisible();

		// Passes the first step's amounts, the response dates and this fragment on; when the card
		// validation comes back with RESULT_OK, onActivityResult calls this method again with the
		// 3DS details.
		UserParkSelectTimeBaseFragment.confirmParkingOperation(mParkingParamsContainer.getPlateNumber(), mParkingSector, String.valueOf(mParkingParamsContainer.getTariff().id), mParkingParamsContainer.getSpace(), mParkingParamsContainer.getParkingSpace(), mParkingParamsContainer.getStreetSectionId(), step.getQuantity(), step.fee, step.vat, step.total, step.getTime(), response.postpay, step.timeBalanceUsed, step.realQ, response.initialDate, step.getTariffDate(), phyLocation, selLocation, selLocationSet, tariffInfoIsVisible ? 1 : 0, step.quantityWithoutBonification, step, threeDSDetails, null, mParkingParamsContainer, this, mActivity);

	}

	/**
	 * Decides whether confirm shows the non-refundable warning before booking.
	 */
	private boolean weMustShowConfirmationDialog() {
		return false;
	}
}
