/*
 * Shows a confirmation summary for a parking purchase with three amounts (parking value, merchant
 * profit and merchant total) and sends the confirmation to the server when the user confirms. The
 * factory packs every purchase value into the arguments bundle, onCreateView copies them into
 * fields, and both the confirm button and a successful card-validation result lead into
 * detectCoordinatesAndDoRequest, which unpacks the stored location and calls
 * confirmParkingOperation. The server's result code then picks what follows: the receipt screen,
 * an external 3DS validation that comes back through onActivityResult, a retry dialog, or an error
 * toast. All navigation goes through the hosting activity, cast to FragmentsSwitcher.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.welreria.library.R;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

/**
 * The purchase values are kept in fields so that the same request can be rebuilt and resent after
 * 3DS validation returns, and so the receipt can be filled from them afterwards.
 */
public class UserParkMerchantSummaryFragment extends BaseFragment {

	private static final String TAG = "UserParkMerchantSummaryFragment";

	private AQuery aq;
	private String mPlate;
	private String mParkingSector;
	private String mTariffType;
	private int mAmount;
	private int mTime;
	private int mPostPay;
	private int mTimeBalanceUsed;
	private int mRealQ;
	private String mInitialDate;
	private String mStepEndDate;
	private String mSpace;
	private String mParkingSpace;
	private String mParkingSpaceDescription;
	private String mStreetSection;
	private String mStreetSectionId;
	private String mTariffDescription;
	private String mZoneDescription;
	private String mQuantityWithoutBonification;
	private String mQuantityUserWithoutBonification;
	private String mPercentageBonification;
	private boolean mIsMerchantOperation;
	private int mQuantityShopKeeperProfit;
	private int mQuantityShopKeeper;
	private int mCityAmount;
	private int mFee;
	private int mVat;
	private int mTotal;
	private String mCityCurrency;
	private String mVehicleType;
	/**
	 * Decoded from the "locationspark" bytes; it stays null if decoding throws, and then the
	 * request carries no device or selected position.
	 */
	private CLocation mLocation;

	/**
	 * The key strings written here are the contract with onCreateView, which reads them back by
	 * the same names, so a renamed key on one side leaves that field at its default.
	 */
	public static UserParkMerchantSummaryFragment getFragment(String plate, String parkingSector, String tariffType,
															  String space, String streetSectionId, int amount, int time,
															  String initialDate, String stepEndDate, int cityAmount,
															  int fee, int vat, int total, int postPay, int timeBalanceUsed,
															  int realQ, String currency,
															  boolean isMerchantOperation, int quantityShopKeeperProfit,
															  int quantityShopKeeper, CLocation location, String zoneDescription,
															  String tariffDescription, String bonification,
															  String userBonification, String percentageBonification,
															  String vehicleType) {
		UserParkMerchantSummaryFragment fragment = new UserParkMerchantSummaryFragment();

		final Bundle args = new Bundle();
		args.putString("plate", plate);
		args.putString("parkingSector", parkingSector);
		args.putString("tariffType", tariffType);
		args.putInt("amount", amount);
		args.putInt("time", time);
		args.putString("initialDate", initialDate);
		args.putString("stepEndDate", stepEndDate);
		args.putInt("postpay", postPay);
		args.putInt("time_balance_used", timeBalanceUsed);
		args.putInt("realq", realQ);

		args.putInt("cityAmount", cityAmount);
		args.putInt("fee", fee);
		args.putInt("vat", vat);
		args.putInt("total", total);
		args.putString("cityCurrency", currency);
		args.putString("space", space);
		args.putString("streetSectionId", streetSectionId);
		args.putBoolean("is_merchant_operation", isMerchantOperation);
		args.putInt("quantity_shopkeeper_profit", quantityShopKeeperProfit);
		args.putInt("quantity_shopkeeper", quantityShopKeeper);
		args.putString("parkingSectorDescr", zoneDescription);
		args.putString("tariffDesc", tariffDescription);
		args.putString("quantity_without_bonification", bonification);
		args.putString("quantity_user_without_bonification", userBonification);
		args.putString("percentage_bonification", percentageBonification);
		args.putString("vehicle_type", vehicleType);

		try {
			// If serialization throws, the exception is swallowed and the bundle simply has no
			// location entry.
			args.putByteArray("locationspark", CLocation.object2Bytes(location));
		} catch (Exception e) {
		}

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_user_park_merchant_summary, null);
		FontManager.overrideFonts(v);
		aq = new AQuery(v);

		final Bundle args = getArguments();
		// Without arguments every field keeps its Java default (null, 0 or false), so the summary
		// shows zero amounts.
		if (args != null) {
			mPlate = args.getString("plate");
			mParkingSector = args.getString("parkingSector");
			mTariffType = args.getString("tariffType");
			mAmount = args.getInt("amount");
			mTime = args.getInt("time");
			mPostPay = args.getInt("postpay");
			mTimeBalanceUsed = args.getInt("time_balance_used");
			mRealQ = args.getInt("realq");
			mSpace = args.getString("space");
			mParkingSpace = args.getString("parkingSpace");
			mParkingSpaceDescription = args.getString("parkingSpaceDescription");
			mStreetSection = args.getString("streetSection");
			mStreetSectionId = args.getString("streetSectionId");
			mIsMerchantOperation = args.getBoolean("is_merchant_operation");
			mQuantityShopKeeperProfit = args.getInt("quantity_shopkeeper_profit");
			mQuantityShopKeeper = args.getInt("quantity_shopkeeper");
			mInitialDate = args.getString("initialDate");
			mStepEndDate = args.getString("stepEndDate");
			mCityAmount = args.getInt("cityAmount");
			mFee = args.getInt("fee");
			mVat = args.getInt("vat");
			mTotal = args.getInt("total");
			mCityCurrency = args.getString("cityCurrency");
			mTariffDescription = args.getString("tariffDesc");
			mZoneDescription = args.getString("parkingSectorDescr");
			mQuantityWithoutBonification = args.getString("quantity_without_bonification");
			mQuantityUserWithoutBonification = args.getString("quantity_user_without_bonification");
			mPercentageBonification = args.getString("percentage_bonification");
			mVehicleType = args.getString("vehicle_type");

			try {
				mLocation = CLocation.bytes2Object(args.getByteArray("locationspark"));
			} catch (Exception e) {
			}
		}

		// Must run after the fields are filled, because it formats the amounts read just above.
		showData();

		aq.id(R.id.btn_menu).clicked(buttonsListener);
		aq.id(R.id.btn_back).clicked(buttonsListener);
		aq.id(R.id.btn_confirm).clicked(buttonsListener);
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the card validation screen resubmits, now with the
		// returned 3DS details; a cancelled validation leaves the summary on screen and sends
		// nothing.
		if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {
			ThreeDSDetails threeDSDetails = CreditCard3DSUtils.getThreeDSDetails(data);
			detectCoordinatesAndDoRequest(mPlate, mParkingSector, mTariffType, mSpace, mParkingSpace, mStreetSectionId,
                    mAmount, mFee, mVat, mTotal, mTime, mPostPay, mTimeBalanceUsed, mRealQ,
                    mInitialDate, mStepEndDate, mIsMerchantOperation, mQuantityWithoutBonification,
                    mLocation, threeDSDetails);
		}
	}

	private View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				backToMainMenu();
			} else if (id == R.id.btn_confirm) {
				detectCoordinatesAndDoRequest();
			}
		}
	};

	private void backToMainMenu() {
		((FragmentsSwitcher) getActivity()).gotoHome();
	}

	/**
	 * Only these three amounts are rendered; the other fields exist just for the request and the
	 * receipt.
	 */
	private void showData() {
		aq.id(R.id.cr_parking_value).text(UiUtils.formatMoney(mTotal));
		aq.id(R.id.cr_merchant_profit).text(UiUtils.formatMoney(mQuantityShopKeeperProfit));
		aq.id(R.id.cr_total).text(UiUtils.formatMoney(mQuantityShopKeeper));
	}

	/**
	 * Confirm-button path: the first attempt, so null is passed for the 3DS details.
	 */
	private void detectCoordinatesAndDoRequest() {
        detectCoordinatesAndDoRequest(mPlate, mParkingSector, mTariffType, mSpace, mParkingSpace, mStreetSectionId,
                mAmount, mFee, mVat, mTotal, mTime, mPostPay, mTimeBalanceUsed, mRealQ,
                mInitialDate, mStepEndDate, mIsMerchantOperation, mQuantityWithoutBonification,
                mLocation, null);

	}

	private void detectCoordinatesAndDoRequest(String plate, String parkingSector, String tariffType, String space,
											   String parkingSpace, String streetSectionId, int amount, int fee,
											   int vat, int total, int time, int postPay, int timeBalanceUsed,
											   int realQ, String initialDate,
											   String stepEndDate, boolean isMerchantOperation,
                                               String quantityWithoutBonification, CLocation location,
                                               ThreeDSDetails threeDsDetails) {
        // The tariff-info flag is read at send time and sent on as 1 or 0.
        final boolean isTariffInfoVisible = UserAccountSaver.getInstance().getTariffInfoIsVisible();
	    Location phyLocation = null;
        Location selectedLocation = null;
        boolean issetPositionSet = false;
		// With no stored location both positions stay null and the flag stays false; the selected
		// location is only taken when its flag is set.
		if (location != null) {
            phyLocation = location.getPhyLocation();
            issetPositionSet = location.getIsselPositionSet();
			if (location.getIsselPositionSet()) {
                selectedLocation = location.getSelLocation();
            }
		}

        // The selected-position flag is passed into the parameter named isApi20Request.
        confirmParkingOperation(plate, parkingSector, tariffType, space, parkingSpace, streetSectionId, amount, fee, vat,
                total, time, postPay, timeBalanceUsed, realQ, initialDate, stepEndDate, isMerchantOperation,
                phyLocation, selectedLocation, issetPositionSet, isTariffInfoVisible ? 1 : 0, quantityWithoutBonification, threeDsDetails);

	}

	private void confirmParkingOperation(String plate, String parkingSector, String tariffType, String space,
	                                     String parkingSpace, String streetSectionId, int amount, int fee, int vat,
                                         int total, int time, int postPay, int timeBalanceUsed, int realQ,
                                         String initialDate, String stepEndDate,
                                         boolean isMerchantOperation, Location location,
										 Location selLocation, boolean isApi20Request, int tariffInfoIsVisible,
                                         String quantityWithoutBonification, ThreeDSDetails threeDsDetails) {

		// The activity is captured once here because the callback below can run after the fragment
		// has been detached.
		final Activity activity = getActivity();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(
				getString(R.string.pt_summary_query), activity);
		// A third position comes from LocationSmartManager at send time, apart from the two taken
		// from the bundled location.
		Location offstreetLocation = LocationSmartManager.getInstance().getLocation();
		new IntegraApiClient(activity).confirmParkingOperation(plate, parkingSector, tariffType, space, parkingSpace, streetSectionId,
				amount, fee, vat, total, time, postPay, timeBalanceUsed,
		        realQ, initialDate, stepEndDate, location, selLocation, offstreetLocation, isApi20Request,
                tariffInfoIsVisible, isMerchantOperation, quantityWithoutBonification, threeDsDetails, null,
                new IntegraBaseApiClient.ApiCallback<ConfirmParkingOperationResponse>() {

			@Override
			public void callback(ConfirmParkingOperationResponse m) {
                // The response can arrive after the fragment is detached. In that case only the
                // dialog is dismissed.
                if (!isAdded()) {
                    aq.dismiss(pd);
                    return;
                }
				// Result 1 succeeds; 3 asks for 3DS validation, whose outcome comes back through
				// onActivityResult; -35 and -104 offer a retry dialog; any other code shows the
				// server's message, or a local message looked up from the code when the server
				// sends none.
				if (m.result == 1) {
					// The shared user balance is updated before warnings are shown and the receipt
					// opens, so later screens see the new balance.
					UserModel.single().adjustBalance(m.newBalance, m.newTimeBalance);
					UserParkSelectTimeBaseFragment.showServerWarnings(m, pd, activity);
					fillReceipt(m.operationId);
				} else if (m.result == 3) {
                    // 3DS validation required
                    CreditCard3DSUtils.doThreeDSValidationCall(m.ThreeDSURL, m.ccProvider, UserParkMerchantSummaryFragment.this);
                } else if (m.result == -35) {
					showExpiredOperationDialog();
                } else if (m.result == -104) {
                    showParkingWithTicketOpenDialog(m.message, m.result);
				} else {
					String errorText = m.message;
					if (TextUtils.isEmpty(errorText)) {
						errorText = activity.getString(UiUtils.getErrorMessageId(m.result));
					}
					reportError(errorText);
				}
				// Runs after every branch; the isShowing check skips a dialog that is no longer on
				// screen.
				if (pd != null && pd.isShowing()) {
					aq.dismiss(pd);
				}
                // User warnings are shown whatever the result code was.
                if (m.userWarnings != null) {
                    UserLoginBaseFragment.showUserWarnings(m.userWarnings, activity);
                }
			}

			@Override
			public void error() {
                // The dialog is closed even when detached, but the toast and the return home only
                // happen while the fragment is still added.
                aq.dismiss(pd);
                if (isAdded()) {
                    Toast.showToast(activity, R.string.error_server);
                    backToMainMenu();
                }
			}

		});
	}

	private void reportError(String text) {
		Toast.showToast(getActivity(), text);
	}
	
	private void showExpiredOperationDialog() {
		String msg = getString(R.string.error_operation_expired);
		showRetryOperationDialog(msg);
	}

	/**
	 * For -104 the server message is preferred, falling back to the local text for the result
	 * code.
	 */
	private void showParkingWithTicketOpenDialog(String relatedMessage, int resultCode) {
		String msg = relatedMessage;
		if (TextUtils.isEmpty(msg)) {
			msg = getString(UiUtils.getErrorMessageId(resultCode));
		}

		showRetryOperationDialog(msg);
	}
	
	/**
	 * Not cancelable, so the user must pick: repeat pops back to the "parkingContainer" marker,
	 * menu goes home. Each button reads getActivity again because the fragment may have been
	 * detached while the dialog was open.
	 */
	private void showRetryOperationDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton(R.string.repeat_last_operation, (dialog, id) -> {
		    	   dialog.cancel();
		           FragmentActivity activity = getActivity();
		           if (activity != null) {
		               ((FragmentsSwitcher) activity)
		                   .backToMarker("parkingContainer");
		           }
		       })
		       .setNegativeButton(R.string.menu, (dialog, id) -> {
		    	   dialog.cancel();
		    	   FragmentActivity activity = getActivity();
		    	   if (activity != null) {
		    	       ((FragmentsSwitcher) activity).gotoHome();
		    	   }
		       });
		
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The receipt combines this fragment's stored amounts and dates with the operation id from the
	 * server; the switch is skipped when there is no activity.
	 */
	private void fillReceipt(String operationId) {
		UserParkReceiptFragment fragment = new UserParkReceiptFragment();
		final Bundle arg = UserParkReceiptFragment.fillArgs(mPlate, mInitialDate, mStepEndDate, mAmount, mFee, mVat,
		        mQuantityShopKeeperProfit, mQuantityShopKeeper, mZoneDescription, mTariffDescription, operationId);
		fragment.setArguments(arg);

		FragmentActivity activity = getActivity();
		if (activity != null) {
		    ((FragmentsSwitcher) activity).switchFragment(fragment);
		}
	}

}
