/*
 * Shows a traffic fine's details and price before payment, sends the payment, and then shows the
 * same screen again as a receipt. The fillArgs overloads build the argument Bundle, onCreateView
 * reads it into fields, and onActivityCreated calls fillSummary to fill the views from those
 * fields. The confirm button goes through confirmTicketPayment, either to the Parkea P2C fragment
 * or to doRequest, which calls confirmFinePayment. On success, doRequest swaps in a
 * TicketSummaryFragment with the same arguments plus the receipt key. The static
 * isTicketConfirmationEnabled flag, shared by every instance, blocks a second confirmation while
 * one is pending, and failure paths set it back to true.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.ConfirmFinePaymentResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.TicketDetails;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds parsed arguments in fields so that fillSummary, the button listener and the payment
 * callbacks can all read them after onCreateView has run.
 */
public class TicketSummaryBaseFragment extends BaseFragment {

	/**
	 * Bound to the inflated root view in onCreateView; every view lookup and text update in this
	 * class goes through it.
	 */
	private AQuery aq;
	/**
	 * Created in onCreateView, so doRequest must not run before the view exists.
	 */
	private IntegraApiClient client;
	/**
	 * Read from the arguments only in the branch without EXTRA_FROM_HISTORY; in the other branch
	 * it stays null and fillSummary falls back to the flattened amount fields.
	 */
	TicketDetails ticket;
	public static final String TAG = "TicketSummaryFragment";

	public static final String EXTRA_TICKET_NUM = "ticket_num";
	public static final String EXTRA_TICKET_PLATE = "ticket_plate";
	public static final String EXTRA_TICKET = "ticket";
	public static final String EXTRA_RESULT_CODE="code";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_CITY_ID = "cityId";
	public static final String EXTRA_CITY_DESCRIPTION = "cityDescription";
	public static final String EXTRA_NOTIFICATION_ID = "notificationId";
	/**
	 * Only the key's presence matters: onCreateView sets isReceipt when the key exists, whatever
	 * its value, and doRequest adds it after a successful payment.
	 */
	private static final String EXTRA_IS_RECEIPT = "isReceipt";
	/**
	 * When present, onCreateView reads the flattened amount keys instead of a serialized
	 * TicketDetails.
	 */
	private static final String EXTRA_FROM_HISTORY = "fromHistory";

	public static final String EXTRA_SUBTOTAL = "subtotal";
	private static final String EXTRA_VAT = "vat";
	private static final String EXTRA_FEE = "fee";
	private static final String EXTRA_TOTAL = "total";
	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_CURRENCY = "currency";
	public static final String EXTRA_QUANTITY = "quantity";

	public static final String EXTRA_SUBTOTAL_LBL = "subtotal_label";
	private static final String EXTRA_VAT_LBL = "vat_label";
	private static final String EXTRA_FEE_LBL = "fee_label";
	private static final String EXTRA_TOTAL_LBL = "total_label";

	private static final String EXTRA_LABEL_QUANTITY = "label_quantity";
	private static final String EXTRA_LABEL_PAYMENT_DATE = "label_maximum_pay_date";

	/**
	 * Set only by setDoSimpleBack; fillSummary switches on it in that path, so it must be set
	 * before onActivityCreated runs.
	 */
	private LayoutType layoutType;

	private Boolean isReceipt = false;
	private Boolean fromHistory = false;
	private Boolean doSimpleBack = false;

	/**
	 * Starts at 0 but can become null in onCreateView when the Bundle lacks EXTRA_CITY_ID, because
	 * the value is read through args.get.
	 */
	Integer cityId = 0;
	private String cityDescription;
	private String date;
	private Integer resultCode;
	private Integer notificationId;
	private String labelQuantity;
	private String labelMaximumPayDate;

	/**
	 * The amount fields below are integer money values that are shown through UiUtils.formatMoney
	 * with userCurrency, and they are used only in the doSimpleBack path.
	 */
	private int quantity;
	private String quantitySubtotalLbl;
	private int subtotal;
	private String userCurrency;
	private int vat;
	private String serviceVATLbl;
	private int total;
	private String serviceTotalLbl;
	private int userAmount;
	private String serviceFeeLbl;
	private int fee;

	/**
	 * Static, so one pending payment on any instance blocks confirmation on all of them. It is
	 * reset to true in onCreateView, cleared by detectCoordinatesAndDoRequest, and set true again
	 * by each failure branch; results 1 and 3 leave it false.
	 */
	public static Boolean isTicketConfirmationEnabled = true;

	/**
	 * May be replaced by ticket.fnumber in confirmTicketPayment before the payment request is
	 * sent.
	 */
	String ticketNumber;
	private String ticketPlate;

	/**
	 * The ticket must be a QueryFinePaymentQuantityResponse, because the cast below throws
	 * ClassCastException for any other TicketDetails type.
	 */
	public static Bundle fillArgs(String ticketNum, String ticketPlate, TicketDetails ticket) {
		Bundle args = new Bundle();
		args.putString(EXTRA_TICKET_NUM, ticketNum);
		args.putString(EXTRA_TICKET_PLATE, ticketPlate);
		args.putSerializable(EXTRA_TICKET, ticket);

		// The city description and date fields are only reachable through the subtype, which is
		// why this cast is needed.
		QueryFinePaymentQuantityResponse resp = (QueryFinePaymentQuantityResponse) ticket;

		args.putString(EXTRA_CITY_DESCRIPTION, resp.cityDescription);
		args.putString(EXTRA_DATE, resp.date);

		args.putString(EXTRA_LABEL_PAYMENT_DATE,ticket.labelMaximumPaymentDate);
		args.putString(EXTRA_LABEL_QUANTITY,ticket.labelQuantity);

		return args;
	}

	/**
	 * Each longer overload delegates to the shorter one and adds one key, so a Bundle from the
	 * six-argument form holds every key of the shorter forms.
	 */
	public static Bundle fillArgs(String ticketNum, String ticketPlate, TicketDetails ticket, int code) {
		Bundle args = fillArgs(ticketNum, ticketPlate, ticket);
		args.putInt(EXTRA_RESULT_CODE, code);
		return args;
	}

	public static Bundle fillArgs(String ticketNum, String ticketPlate, TicketDetails ticket, int code, int cityId) {
		Bundle args = fillArgs(ticketNum, ticketPlate, ticket, code);
		args.putInt(EXTRA_CITY_ID, cityId);
		return args;
	}

	public static Bundle fillArgs(String ticketNum, String ticketPlate, TicketDetails ticket, int code, int cityId, Integer notificationId) {
		Bundle args = fillArgs(ticketNum, ticketPlate, ticket, code, cityId);
		// A null notificationId leaves the key out, and onCreateView's getInt then yields 0.
		if (notificationId != null) args.putInt(EXTRA_NOTIFICATION_ID, notificationId);
		return args;
	}

	/**
	 * Builds a Bundle with flattened amounts and no TicketDetails; onCreateView reads these amount
	 * keys only in its branch for Bundles that contain EXTRA_FROM_HISTORY.
	 */
	public static Bundle fillArgs(String ticketNum, String ticketPlate, int cityId, int quantity, String quantitySubtotalLbl, int subtotal, String userCurrency, int vat, String serviceVATLbl, int total, String serviceTotalLbl, int userAmount, String serviceFeeLbl, int fee)
	{
		Bundle args = new Bundle();
		args.putString(EXTRA_TICKET_NUM, ticketNum);
		args.putString(EXTRA_TICKET_PLATE, ticketPlate);
		args.putInt(EXTRA_CITY_ID,cityId);

		args.putInt(EXTRA_QUANTITY,quantity);
		args.putString(EXTRA_SUBTOTAL_LBL,quantitySubtotalLbl);
		args.putInt(EXTRA_SUBTOTAL,subtotal);
		args.putString(EXTRA_CURRENCY,userCurrency);
		args.putInt(EXTRA_VAT,vat);
		args.putString(EXTRA_VAT_LBL,serviceVATLbl);
		args.putInt(EXTRA_TOTAL,total);
		args.putString(EXTRA_TOTAL_LBL,serviceTotalLbl);
		args.putInt(EXTRA_AMOUNT,userAmount);
		args.putString(EXTRA_FEE_LBL,serviceFeeLbl);
		args.putInt(EXTRA_FEE,fee);

		return args;
	}

	/**
	 * Switches fillSummary to the receipt layout built from the flattened fields, and lets the
	 * back key navigate back in receipt mode.
	 */
	public void setDoSimpleBack(LayoutType layoutType)
	{
		doSimpleBack = true;
		this.layoutType = layoutType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with a null parent, so layout parameters from the container are not applied to
		// the root.
		View rootView = inflater.inflate(R.layout.fr_ticket_summary, null);
		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);
		client = new IntegraApiClient(aq.getContext());
		// Resetting the static flag here re-enables confirmation for every new view, even if an
		// earlier instance left it false.
		isTicketConfirmationEnabled = true;

		Bundle args = this.getArguments();
		if (args != null) {
			// Presence alone decides the mode; see EXTRA_IS_RECEIPT.
			if (args.containsKey(EXTRA_IS_RECEIPT)) {
				isReceipt = true;
			}

			ticketNumber = args.getString(EXTRA_TICKET_NUM);
			ticketPlate = args.getString(EXTRA_TICKET_PLATE);

			if (args.containsKey(EXTRA_FROM_HISTORY))
			{
				fromHistory = true;

				cityId = args.getInt(EXTRA_CITY_ID);

				quantity = args.getInt(EXTRA_QUANTITY);
				quantitySubtotalLbl = args.getString(EXTRA_SUBTOTAL_LBL);
				subtotal = args.getInt(EXTRA_SUBTOTAL);
				userCurrency = args.getString(EXTRA_CURRENCY);
				vat = args.getInt(EXTRA_VAT);
				serviceVATLbl = args.getString(EXTRA_VAT_LBL);
				total = args.getInt(EXTRA_TOTAL);
				serviceTotalLbl = args.getString(EXTRA_TOTAL_LBL);
				userAmount = args.getInt(EXTRA_AMOUNT);
				serviceFeeLbl = args.getString(EXTRA_FEE_LBL);
				fee = args.getInt(EXTRA_FEE);
			} else {
				ticket = (TicketDetails) args.getSerializable(EXTRA_TICKET);
				// args.get returns null for an absent key, so resultCode may be null, which
				// fillSummary treats the same as success (1).
				resultCode = (Integer) args.get(EXTRA_RESULT_CODE);
				cityId = (Integer) args.get(EXTRA_CITY_ID);
				cityDescription = args.getString(EXTRA_CITY_DESCRIPTION);
				date = args.getString(EXTRA_DATE);
				// getInt returns 0 when the key is missing, for example when the four-argument
				// fillArgs was used.
				notificationId = args.getInt(EXTRA_NOTIFICATION_ID);

				labelMaximumPayDate = args.getString(EXTRA_LABEL_PAYMENT_DATE);
				labelQuantity = args.getString(EXTRA_LABEL_QUANTITY);
			}

			// Gives a non-null plate for the error messages and the license field, which fall back
			// to it when the ticket has none.
			if (ticketPlate == null) ticketPlate = "";
		}

		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		aq.id(R.id.btn_save_capture).clicked(bottomButtonsListener);
		aq.id(R.id.btn_send_receipt).clicked(bottomButtonsListener);

		// Fills the fine-number literal from the app configuration into the title format string.
		aq.id(R.id.ticket_title).text(String.format(getString(R.string.type_ticket_number_2),
				AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView has parsed the arguments and bound aq, which fillSummary depends
		// on.
		fillSummary();

		setAlternativeStatusBarColor();
	}

	@Override
	public void onResume() {
		super.onResume();

		// In receipt mode the back key is consumed on ACTION_UP, and it navigates only when
		// doSimpleBack is set; otherwise the press does nothing.
		if (isReceipt) {
			View view = this.getView();
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if(doSimpleBack) {
								((FragmentsSwitcher) getActivity()).back();
							}
							return true;
						}
					}
					return false;
				}
			});
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketReceiptScreen.getName());
		} else {
			// Only the payment screen waits for a P2C result; a receipt has nothing left to pay.
			listenForParkeaP2CPayment();
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketSummaryInfoScreen.getName());
		}
	}

	private void listenForParkeaP2CPayment() {
		// Registers nothing unless the user's payment gateway is Parkea P2C.
		if (!UserInfo.paymentGatewayIs(Enums.CreditCardProvider.PARKEA_P2C)) return;

		// The listener is tied to the view lifecycle owner, so it is removed when this view is
		// destroyed and cannot fire against a dead view.
		getActivity().getSupportFragmentManager().setFragmentResultListener(String.valueOf(5), getViewLifecycleOwner(), new FragmentResultListener() {
			@Override
			public void onFragmentResult(String requestKey, Bundle result) {
				if (result != null) {
					String parkeaP2CDetailsStr = result.getString("p2c_details");
					if (!TextUtils.isEmpty(parkeaP2CDetailsStr)) {
						ParkeaP2CDetails parkeaP2CDetails = new Gson().fromJson(parkeaP2CDetailsStr, ParkeaP2CDetails.class);
						// Decodes the JSON details and retries the payment 500 ms later with
						// ticket.quantity as the amount, so ticket must be non-null at that point.
						new Handler().postDelayed(() -> doRequest(ticketNumber, ticket.quantity, cityId, null, parkeaP2CDetails), 500);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION) {
			if (resultCode == Activity.RESULT_OK) {

				// A background thread loops until getActivity returns the re-attached activity,
				// then runs doRequest on the UI thread with the 3DS details taken from the
				// returned Intent.
				new Thread(() -> {
					Activity activity = null;

					while (activity == null) {
						activity = getActivity();
					}

					activity.runOnUiThread(() -> doRequest(ticketNumber, payableAmount(), cityId, CreditCard3DSUtils.getThreeDSDetails(data), null));
				}).start();
			} else {
				// A cancelled or failed 3DS check re-enables confirmation so that the user can try
				// again.
				isTicketConfirmationEnabled = true;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked; the request code then chooses between saving the
		// capture and sending it by email.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == UiUtils.REQUEST_CAPTURE) {
				UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
			} else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
				UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
			}
		}
	}

	private void fillSummary()
	{
		// This branch builds the receipt from the flattened fields and layoutType, and never
		// touches ticket.
		if(doSimpleBack)
		{
			aq.id(R.id.lt_summary).visible();

			aq.id(R.id.linear_layout_ticket_maximum_pay_date).gone();
			aq.id(R.id.linear_layout_ticket_infraction_type).gone();

			aq.id(R.id.license).text(ticketPlate);

			// Falls back to the currently stored city when no city id came with the arguments.
			if (cityId == null) {
				cityId = Integer.valueOf(CityDataSaver.getInstance().getCityData().getCityId());
			}

			if (cityId != null) {
				SyncInstallationsDAO collectSections = OpenDatabaseHelper.getHelper(getActivity()).getSyncInstallationsDAO();

				try {
					SyncInstallations city = collectSections.getByInstallationId(String.valueOf(cityId));
					aq.id(R.id.cityDescr).text(city.installationDescription);
				} catch (Exception e) {
					aq.id(R.id.linear_layout_ticket_number).gone();
				}
			} else {
				aq.id(R.id.linear_layout_ticket_number).gone();
			}

			switch (layoutType)
			{
				// SUMMARY_FEE hides the service block and shows only subtotal, VAT and total.
				case SUMMARY_FEE:
					aq.id(R.id.rate_label).text(quantitySubtotalLbl);
					aq.id(R.id.rate_amount).text(UiUtils.formatMoney(subtotal, userCurrency));

					aq.id(R.id.service_block).gone();

					aq.id(R.id.vat_label).text(serviceVATLbl);
					aq.id(R.id.vat_amount).text(UiUtils.formatMoney(vat, userCurrency));

					aq.id(R.id.amount_label).text(serviceTotalLbl);
					aq.id(R.id.amount).text(UiUtils.formatMoney(total, userCurrency));
					aq.id(R.id.additional_data).visible();
					break;

				// NO_FEE shows a single amount; invisible keeps the extra-data block's space,
				// unlike gone.
				case NO_FEE:
					aq.id(R.id.amount_label).text(R.string.amount);
					aq.id(R.id.amount).text(UiUtils.formatMoney(userAmount, userCurrency));
					aq.id(R.id.additional_data).invisible();
					break;

				// Every other layout type shows the full breakdown, with userAmount as the rate
				// line.
				default:
					aq.id(R.id.rate_amount).text(UiUtils.formatMoney(userAmount, userCurrency));
					if (!TextUtils.isEmpty(quantitySubtotalLbl))
						aq.id(R.id.rate_label).text(quantitySubtotalLbl);

					aq.id(R.id.service_label).text(serviceFeeLbl);
					aq.id(R.id.service_amount).text(UiUtils.formatMoney(fee, userCurrency));

					aq.id(R.id.vat_label).text(serviceVATLbl);
					aq.id(R.id.vat_amount).text(UiUtils.formatMoney(vat, userCurrency));

					aq.id(R.id.amount_label).text(serviceTotalLbl);
					aq.id(R.id.amount).text(UiUtils.formatMoney(total, userCurrency));
					aq.id(R.id.additional_data).visible();
					break;
			}

			// Receipt mode: the back button stays visible here, unlike the isReceipt branch
			// further down, which hides it.
			aq.id(R.id.linear_layout_ticket_success).visible();
			aq.id(R.id.linear_layout_ticket_information).gone();

			aq.id(R.id.title).text(R.string.ticket_receipt);
			aq.id(R.id.ticket_title).text(R.string.ticket_success);
			aq.id(R.id.btn_back).visible();
			aq.id(R.id.btn_confirm).gone();
			aq.id(R.id.linear_layout_buttons_receipt).visible();
		}
		else {

			// Without a ticket there is nothing to show, and the views keep their layout defaults.
			if (ticket == null)
				return;

			aq.id(R.id.fine_number).text(ticketNumber);

			// Any result other than null or 1 shows an error. For example, -8 formats the
			// already-paid message with the ticket's plate (or ticketPlate when that is empty) and
			// the configured fine literal. For -6, the screen also navigates back.
			if (resultCode != null && resultCode != 1) {
				if (resultCode == -5) {
					reportError(String.format(getString(R.string.pt_summary_error_fine_number_not_found), AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));
				} else if (resultCode == -6) {
					reportError(String.format(getString(R.string.pt_summary_error_fine_type_is_not_payable), !TextUtils.isEmpty(ticket.licensePlate)? ticket.licensePlate:ticketPlate, AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));

					FragmentsSwitcher fragmentsSwitcher = ((FragmentsSwitcher) getActivity());
					fragmentsSwitcher.back();

				} else if (resultCode == -7) {
					reportError(String.format(getString(R.string.pt_summary_error_payment_period_has_expired), !TextUtils.isEmpty(ticket.licensePlate)? ticket.licensePlate:ticketPlate, AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));
				} else if (resultCode == -8) {
					reportError(String.format(getString(R.string.pt_summary_error_fine_number_already_paid), !TextUtils.isEmpty(ticket.licensePlate)? ticket.licensePlate:ticketPlate, AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit));
				} else if (resultCode == -11) {
					reportError(R.string.ul_error_fail);
				} else if (resultCode == -27) {
					reportError(R.string.error_session_expired);
				} else if (resultCode == -33) {
					reportError(R.string.upsr_error_not_enough_balance);
				} else {
					reportError(R.string.error_system);
				}
			} else {
				aq.id(R.id.lt_summary).visible();

				// The visibility of the infraction row depends on articleDescription, while the
				// row's fine_type text is set from articleType.
				if (TextUtils.isEmpty(ticket.articleDescription)) {
					aq.id(R.id.linear_layout_ticket_infraction_type).gone();
				} else {
					aq.id(R.id.linear_layout_ticket_infraction_type).visible();

					aq.id(R.id.fine_type).getTextView().setText(ticket.articleType);
				}

				// The maximum-pay-date row is hidden when the ticket has no limit; otherwise the
				// limit is shown as a formatted date.
				if (TextUtils.isEmpty(ticket.limit)) {
					aq.id(R.id.linear_layout_ticket_maximum_pay_date).gone();
				} else {
					aq.id(R.id.linear_layout_ticket_maximum_pay_date).visible();

					aq.id(R.id.maximum_pay_date)
							.text(UiUtils.formatTimeDate(ticket.limit));
				}

				aq.id(R.id.license).text(ticket.licensePlate);

				aq.id(R.id.fine_reason).text(ticket.articleDescription);

				SyncInstallationsDAO collectSections = OpenDatabaseHelper.getHelper(getActivity()).getSyncInstallationsDAO();
				try {
					// Looks up the city by the stored current city id, not by the cityId field.
					SyncInstallations city = collectSections.getByInstallationId(CityDataSaver.getInstance().getCityData().getCityId());
					aq.id(R.id.cityDescr).text(city.installationDescription);
				} catch (Exception e) {
					aq.id(R.id.linear_layout_ticket_number).gone();
				}


				// The same three cases as the receipt path, but the confirm label also gets the
				// amount to pay.
				switch (ticket.getLayoutType()) {
					case SUMMARY_FEE:
						if (!TextUtils.isEmpty(ticket.labelMaximumPaymentDate))
							aq.id(R.id.textview_maximum_pay_date).text(ticket.labelMaximumPaymentDate);

						aq.id(R.id.rate_label).text(ticket.subtotalLabel);
						aq.id(R.id.rate_amount).text(UiUtils.formatMoney(ticket.subtotal, ticket.currency));

						aq.id(R.id.service_block).gone();

						aq.id(R.id.vat_label).text(ticket.vatLabel);
						aq.id(R.id.vat_amount).text(UiUtils.formatMoney(ticket.vat, ticket.currency));

						aq.id(R.id.amount_label).text(ticket.totalLabel);
						aq.id(R.id.amount).text(UiUtils.formatMoney(ticket.total, ticket.currency));
						aq.id(R.id.confirm_label).text(String.format(getString(R.string.upps_pay), UiUtils.formatMoney(ticket.total, ticket.currency)));
						aq.id(R.id.additional_data).visible();

						break;

					case NO_FEE:
						if (!TextUtils.isEmpty(ticket.labelMaximumPaymentDate))
							aq.id(R.id.textview_maximum_pay_date).text(ticket.labelMaximumPaymentDate);

						aq.id(R.id.amount_label).text(R.string.amount);
						// NO_FEE passes userQuantity and quantity to a three-argument formatMoney
						// overload, unlike the total used by the fee layouts.
						aq.id(R.id.amount).text(UiUtils.formatMoney(ticket.userQuantity, ticket.quantity, ticket.currency));
						aq.id(R.id.confirm_label).text(String.format(getString(R.string.upps_pay), (UiUtils.formatMoney(ticket.userQuantity, ticket.quantity, ticket.currency))));
						break;

					default:
						if (!TextUtils.isEmpty(ticket.labelMaximumPaymentDate))
							aq.id(R.id.textview_maximum_pay_date).text(ticket.labelMaximumPaymentDate);

						aq.id(R.id.rate_amount).text(UiUtils.formatMoney(ticket.userQuantity, ticket.quantity, ticket.currency));
						if (!TextUtils.isEmpty(ticket.labelQuantity))
							aq.id(R.id.rate_label).text(ticket.labelQuantity);

						aq.id(R.id.service_label).text(ticket.feeLabel);
						aq.id(R.id.service_amount).text(UiUtils.formatMoney(ticket.fee, ticket.currency));

						aq.id(R.id.vat_label).text(ticket.vatLabel);
						aq.id(R.id.vat_amount).text(UiUtils.formatMoney(ticket.vat, ticket.currency));

						aq.id(R.id.amount_label).text(ticket.totalLabel);
						aq.id(R.id.amount).text(UiUtils.formatMoney(ticket.total, ticket.currency));
						aq.id(R.id.confirm_label).text(String.format(getString(R.string.upps_pay), UiUtils.formatMoney(ticket.total, ticket.currency)));
						aq.id(R.id.additional_data).visible();
				}

				// A receipt hides back (invisible keeps its space) and confirm, and shows the save
				// and send buttons.
				if (isReceipt) {
					aq.id(R.id.linear_layout_ticket_success).visible();
					aq.id(R.id.linear_layout_ticket_information).gone();

					aq.id(R.id.title).text(R.string.ticket_receipt);
					aq.id(R.id.ticket_title).text(R.string.ticket_success);
					aq.id(R.id.btn_back).invisible();
					aq.id(R.id.btn_confirm).gone();
					aq.id(R.id.linear_layout_buttons_receipt).visible();
				} else {
					aq.id(R.id.linear_layout_ticket_success).gone();
					aq.id(R.id.linear_layout_ticket_information).visible();
					aq.id(R.id.btn_confirm).visible();
					aq.id(R.id.linear_layout_buttons_receipt).gone();
				}
			}
		}
	}

	/**
	 * Fee layouts charge the total, and all other layouts charge quantity. For example, total 1210
	 * and quantity 1000 give 1210 under SUMMARY_FEE and 1000 under NO_FEE.
	 */
	private int payableAmount() {
		return (ticket.getLayoutType() == LayoutType.DETAIL_FEE || ticket.getLayoutType() == LayoutType.SUMMARY_FEE) ? ticket.total : ticket.quantity;
	}

	/**
	 * Computes the amount before the number swap; a non-empty fnumber from the ticket replaces the
	 * number that was typed in.
	 */
	private void confirmTicketPayment() {
		int finalAmount = payableAmount();

		if (!TextUtils.isEmpty(ticket.fnumber)) {
			ticketNumber = ticket.fnumber;
		}

		// P2C payments continue in another fragment, whose result comes back through
		// listenForParkeaP2CPayment.
		if (UserInfo.paymentGatewayIs(Enums.CreditCardProvider.PARKEA_P2C)) {
			gotoParkeaP2C();
		} else {
			detectCoordinatesAndDoRequest(ticketNumber, finalAmount, cityId);
		}
	}

	/**
	 * Does nothing if the fragment is detached. The amount comes from ticket.total, or from the
	 * flattened total when there is no ticket.
	 */
	private void gotoParkeaP2C() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			TicketParamsContainer container = new TicketParamsContainer();
			int totalAmount = ticket != null ? ticket.total : total;
			container.setParams(cityId, ticketNumber, ticketPlate, null);
			container.setTotalAmount(totalAmount);

			ParkeaP2CInfoFragment fragment = ParkeaP2CInfoFragment.getFragment(container, TAG);
			((FragmentsSwitcher) activity).switchFragmentWithMarker(fragment, TAG);
		}
	}

	/**
	 * Clears the shared flag before the request, so taps made while the flag is false are ignored
	 * until a failure path sets it back to true.
	 */
	private void detectCoordinatesAndDoRequest(final String ticketNumber, final int finalAmount, final Integer cityId) {
		if (TicketSummaryBaseFragment.isTicketConfirmationEnabled) {
			TicketSummaryBaseFragment.isTicketConfirmationEnabled = false;
			doRequest(ticketNumber, finalAmount, cityId);
		}
	}

	private void doRequest(final String ticketNumber, final int finalAmount, final Integer cityId) {
		doRequest(ticketNumber, finalAmount, cityId, null, null);
	}
	
	/**
	 * Both 3DS and P2C details are null on the first attempt; the 3DS retry passes threeDSDetails,
	 * and the P2C result passes parkeaP2CDetails.
	 */
	final void doRequest(final String ticketNumber, final int finalAmount, final Integer cityId, ThreeDSDetails threeDSDetails, ParkeaP2CDetails parkeaP2CDetails) {
		if (!isAdded())
			return;

		// The current location, as returned by LocationSmartManager, is sent with the payment
		// request.
		final Location location = LocationSmartManager.getInstance().getLocation();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query), this.getActivity());

		final TicketSummaryBaseFragment fragment = this;
		client.confirmFinePayment(ticketNumber, finalAmount, cityId, location, threeDSDetails, parkeaP2CDetails, new IntegraBaseApiClient.ApiCallback<ConfirmFinePaymentResponse>() {
			@Override
			public void callback(ConfirmFinePaymentResponse r) {
				// A callback that arrives after detachment is dropped, and the progress dialog is
				// then not dismissed here.
				if (!isAdded())
					return;
				
				aq.dismiss(pd);
				
				// Result 1 is success: it runs the subclass hook, updates balance and notification
				// state, and replaces this screen with a receipt that reuses the same argument
				// Bundle with the receipt key added.
				if (r.result == 1) {

					doWorkAfterConfirmFinePayment();

					UserModel.single().adjustBalance(r.newbal);
					UserModel.single().processNotification(ticketNumber);

					TicketSummaryFragment tsf= new TicketSummaryFragment();
					Bundle args = getArguments();
					args.putBoolean(EXTRA_IS_RECEIPT, true);
					tsf.setArguments(args);

					((FragmentsSwitcher)getActivity()).switchFragmentWithoutCheckBackStack(tsf);
				} else if (r.result == 3) {
					// Result 3 starts the 3DS validation; its outcome is handled in
					// onActivityResult under REQUEST_CARD_VALIDATION. The confirmation flag stays
					// false until then.
					CreditCard3DSUtils.doThreeDSValidationCall(r.ThreeDSURL, r.ccProvider, fragment);
				} else if (r.result == -35) {
					// The dialog lets the user repeat the operation (go back) or go to the menu.
					showDialog(R.string.error_operation_expired);
					isTicketConfirmationEnabled = true;
				} else {
					// The server message is preferred, and the message mapped from the result code
					// is used only when the server message is empty.
					String apiMessage = r.message;
					String defaultMessage = getString(UiUtils.getErrorMessageId(r.result));
					String message = TextUtils.isEmpty(apiMessage) ? defaultMessage : apiMessage;

					reportError(message);
					isTicketConfirmationEnabled = true;
				}

				// Warnings are shown after any result, including success.
				if (r.userWarnings != null) {
					UserLoginBaseFragment.showUserWarnings(r.userWarnings, getActivity());
				}
			}

			@Override
			public void error() {
				// Network or transport failure: shows a server error and re-enables confirmation,
				// but only while the fragment is still added.
				if (isAdded()) {
					reportError(R.string.error_server);
					aq.dismiss(pd);

					isTicketConfirmationEnabled = true;
				}
			}
		});
	}

	/**
	 * Hook run just before the balance update on a successful payment; this class leaves it empty
	 * for subclasses.
	 */
	public void doWorkAfterConfirmFinePayment() {
	}

	/**
	 * Resolves the resource and delegates to the String overload.
	 */
	private void reportError(int StringResourceId) {
		Resources resources = getResources();

		reportError(resources.getString(StringResourceId));
	}

	private void reportError(String message) {
		showErrorDialog(message);
	}

	/**
	 * Hides the confirm button while the dialog is up, and the dialog's single OK button makes it
	 * visible again.
	 */
	private void showErrorDialog(String message) {
		Activity activity = getActivity();

		List<String> buttonsTexts = new ArrayList<String>();
		buttonsTexts.add(activity.getString(R.string.ok));

		List<View.OnClickListener> buttonsListeners = new ArrayList<View.OnClickListener>();

		aq.id(R.id.btn_confirm).invisible();
		View.OnClickListener listener = view -> aq.id(R.id.btn_confirm).visible();
		buttonsListeners.add(listener);

		Toast.showToastVertical(message, "", activity, "", buttonsListeners, buttonsTexts, true);
	}

	/**
	 * Non-cancelable, so the user must pick one of the two buttons: repeat goes back, and menu
	 * switches to the home fragment.
	 */
	private void showDialog(int msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setMessage(msg).setCancelable(false);

		builder1.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((FragmentsSwitcher) getActivity()).back();
			}
		});

		builder1.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((FragmentsSwitcher) getActivity()).switchFragment(HomeBaseActivity.getHomeFragment());
			}
		});
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * One listener serves all five bottom buttons and dispatches on the view id.
	 */
	private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.btn_back)
			{
				((FragmentsSwitcher) getActivity()).back();
			}
			else if (id == R.id.btn_confirm)
			{
				// In receipt mode the confirm action returns home instead of paying again.
				if (isReceipt) {
					((FragmentsSwitcher) getActivity()).gotoHome();
				} else {
					confirmTicketPayment();
				}
			}
			else if (id == R.id.btn_menu)
			{
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			}
			else if (id == R.id.btn_send_receipt)
			{
				// With storage permission the capture is sent right away; otherwise the request
				// code lets onRequestPermissionsResult finish the action after the grant.
				if (UiUtils.isStoragePermissionGranted(getActivity())) {
					UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, UiUtils.REQUEST_SEND_EMAIL);
				}
			}
			else if (id == R.id.btn_save_capture)
			{
				// Same pattern as sending: save now if permitted, or request permission under
				// REQUEST_CAPTURE.
				if (UiUtils.isStoragePermissionGranted(getActivity())) {
					UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, UiUtils.REQUEST_CAPTURE);
				}
			}
		}
	};
}
