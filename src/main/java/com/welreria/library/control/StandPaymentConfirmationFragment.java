/*
 * Shows the pay-at-stand confirmation screen, where the user checks the plate, accepts the legal
 * terms and taps accept to move on to the QR screen. Accept asks the server to block balance for
 * the toll, and a 5-second timer races that request. The shared timeOut flag lets only the first
 * of the reply, the error or the timer act. A good reply stores the new balance and block data.
 * Any other outcome except not-enough-balance falls back to the city's offline payment rule. The
 * plate is resolved on every resume, and weCanGoToGenerateQRCalled keeps the StandPaymentFragment
 * switch from running twice.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.UpdateNBlockBalanceforTollResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class StandPaymentConfirmationFragment extends BaseFragment {
	private static final String TAG = StandPaymentConfirmationFragment.class.getSimpleName();
	private AQuery aq;
	private UserInfo userInfo;
	private String legalTermsUrl;
	private String conditionsOfUseUrl;

	//Evita que se procese dos veces la decisión de ir a generar el QR
	private boolean weCanGoToGenerateQRCalled = false;
	
	/**
	 * Shared by the API callbacks and the timeout runnable: whichever sets it true first handles
	 * the outcome, and the others only dismiss the dialog.
	 */
	private boolean timeOut;
	private AppConfigurationManager configManager;

	private Handler handlerTimeout;
	private Runnable runnableTimeout;
	/**
	 * Kept as a field so the timeout runnable can dismiss the dialog opened in updateUserData.
	 */
	private ProgressWindowDialog progressDialog;
	private static final int TASK_TIMEOUT = 5000; //5 segundos

	/**
	 * Block data passed on to StandPaymentFragment; blockId stays 0 unless the server confirmed a
	 * block.
	 */
	private int blockId = 0;
	private DateTime blockUTCDate = null;
	private Location location = null;
	private String selectedPlate = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_stand_pay_confirmation, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		userInfo = UserModel.single().getUserInfo();
		configManager = AppConfigurationManager.getInstance();

		legalTermsUrl = userInfo.url1;
		conditionsOfUseUrl = userInfo.url2;

		// Botones
		aq.id(R.id.btn_accept).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.linearLayoutPlate).clicked(onClickListener);


		configureTermsAndConditionsText();
		timeOut = false;

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StandPaymentConfirmation.getName());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting both flags on each resume lets the user retry after coming back from another
		// screen, such as plate selection.
		timeOut = false;
		weCanGoToGenerateQRCalled = false;

		// Re-reading the plate here picks up a plate chosen on the selection screen.
		showPlateNumber();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending runnable keeps the timeout from firing while the fragment is
		// paused.
		stopTimeoutTimer();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (v.getId() == R.id.btn_back) {
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.back();
			}
			else if(v.getId() == R.id.btn_accept) {
				// With the terms box unchecked, the accept tap does nothing and shows no message.
				boolean legal = aq.id(R.id.legal_terms_check).isChecked();
				if(legal){
					updateUserData();
				}

			}
			else if(v.getId() == R.id.linearLayoutPlate){
				// The fragment is looked up by class name; a null result means no screen is shown.
				BaseFragment selectPlate = (BaseFragment)ClassUtils.getFragmentWithClassName("UserParkSelectPlateFragment");
				if (selectPlate!=null){
					((FragmentsSwitcher)getActivity()).switchFragment(selectPlate);
				}
			}

		}
	};

	private void updateUserData(){

		location = LocationSmartManager.getInstance().getLocation();

		IntegraApiClient apiClient = new IntegraApiClient(aq.getContext());
		final Activity context = getActivity();

		String strNotification;

		strNotification = getString(R.string.connection_to_server);

		final ProgressWindowDialog pd = ProgressWindowDialog.show(strNotification, context);
		progressDialog = pd;

		// Cleared so an offline fallback doesn't carry a block id from an earlier attempt.
		blockId = 0;

		apiClient.updateNBlockBalanceforToll(location,
				new IntegraBaseApiClient.ApiCallback<UpdateNBlockBalanceforTollResponse>() {
			@Override
			public void callback(UpdateNBlockBalanceforTollResponse updateNBlockBalanceforTollResponse) {

				// The reply can arrive after the fragment is detached; then nothing is touched.
				if (isAdded()) {

					if(pd != null) {
						aq.dismiss(pd);
					}

					// If the 5-second timer already fired, this late reply is ignored entirely,
					// including the balance it carries.
					if (!timeOut) {

						timeOut = true;

						int result = updateNBlockBalanceforTollResponse.result;
						if (result == 1){
							userInfo.setBalance(updateNBlockBalanceforTollResponse.userBalance);
							userInfo.setBalanceCurrency(updateNBlockBalanceforTollResponse.userCurrency);
							userInfo.setBalanceTimeStamp(DateTimeUtils.getPlainCurrentDate());
							//Guardo el saldo actualizado en el user info.
							UserModel.single().saveUserInfo(userInfo);
							// A later timer firing is harmless because timeOut is already true.
							blockId = updateNBlockBalanceforTollResponse.blockId;
							blockUTCDate = DateTimeUtils.getDateTime(updateNBlockBalanceforTollResponse.blockUTCDate);


							weCanGoToGenerateQR(true);
						}
						else if(result == -33){
							Toast.showToast(context,R.string.upsr_error_not_enough_balance);
						}
						else{
							// Any other server result is treated like no connection and decided by
							// the offline rule.
							weCanGoToGenerateQR(false);
						}

					}
				}

			}

			@Override
			public void error() {

				if (isAdded()) {

					if(pd != null) {
						aq.dismiss(pd);
					}

					if (!timeOut) {
						timeOut = true;
						weCanGoToGenerateQR(false);
					}

				}

			}
		});

		// The timer starts after the request is issued. createTimeoutTimer sets timeOut back to
		// false before arming it.
		createTimeoutTimer();

	}
	
	private void createTimeoutTimer() {
		// Any earlier pending runnable is removed before the handler and runnable references are
		// replaced.
		stopTimeoutTimer();
		timeOut = false;
		runnableTimeout = new Runnable() {

			@Override
			public void run() {

				if (!timeOut) {
					timeOut = true;
					if (progressDialog != null) {
						aq.dismiss(progressDialog);
					}
					weCanGoToGenerateQR(false);
				}

			}
		};

		handlerTimeout = new Handler();
		// After TASK_TIMEOUT ms without a reply, the timer takes the offline route, just as an
		// error does.
		handlerTimeout.postDelayed(runnableTimeout, TASK_TIMEOUT);
	}

	private void stopTimeoutTimer() {

		if (handlerTimeout != null) {
			try {
				handlerTimeout.removeCallbacks(runnableTimeout);
			}
			catch (Exception e) {

			}
		}

	}

	private void weCanGoToGenerateQR(boolean isOnlineUpdate) {
		// Guard against a second decision; it is reset on refusal, and in goToGenerateQR when
		// there is no plate, so the user can try again.
		if (weCanGoToGenerateQRCalled) return;
		weCanGoToGenerateQRCalled = true;

		boolean weCanGoToGenerateQR = isOnlineUpdate;

		//Sin actualización online evaluamos si el usuario permite pagar offline
		if (!isOnlineUpdate) {
			// A failed or late online update is still allowed when the configured toll mode
			// permits offline payment.
			weCanGoToGenerateQR = userAllowedOffline();
		}


		//ahora dime si puedo salir e ir a generar el QR.
		if (weCanGoToGenerateQR) {
			goToGenerateQR();
		}
		else {
			// The flag is cleared so another accept tap can retry.
			Toast.showToast(getActivity(), R.string.ustandpay_you_must_be_onlie);
			weCanGoToGenerateQRCalled = false;
		}

	}

	private boolean userAllowedOffline() {
		// The result is true for every tollPayMode except the ONLINE_ONLY value, because of the
		// final != check.
		int tollPayMode = configManager.getConfiguration().getTollPayMode();

		//Puede pagar offline si tiene algno de estos modos
		return (tollPayMode == QueryLoginCityResponse.eTollPaymentMethod.OFFLINE_ALLOWED.getValue()) ||
				(tollPayMode == QueryLoginCityResponse.eTollPaymentMethod.OFFLINE_CONDITIONED_TO_CURRENT_BALANCE.getValue()) ||
				(tollPayMode == QueryLoginCityResponse.eTollPaymentMethod.OFFLINE_CONDITIONED_TO_AVERAGE_BALANCE.getValue()) ||
				(tollPayMode != QueryLoginCityResponse.eTollPaymentMethod.ONLINE_ONLY.getValue());
	}




	private void goToGenerateQR() {

		Activity context = getActivity();
		if (context == null || !isAdded()) return;

		// Without a plate the switch is silently skipped and the guard flag is released.
		if (selectedPlate == null || selectedPlate.equals("")) {
			weCanGoToGenerateQRCalled = false;
			return;
		}

		// The Android Location is wrapped in the API's Location type that StandPaymentFragment
		// expects.
		StandPaymentFragment fragment = new StandPaymentFragment(blockId, blockUTCDate, selectedPlate, new com.telvero.privatelib.api.Location(location));


		FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
		switcher.switchFragment(fragment);

	}

	private void showPlateNumber() {
		
		ParkingParamsContainer container = new ParkingParamsContainer();
		
		String plate = "";
		// A plate remembered in ParkingParamsContainer wins over the user's saved plates and
		// preferences.
		String lastUsedPlate = container.getPlateNumber();
		if (!TextUtils.isEmpty(lastUsedPlate)) {
			plate = lastUsedPlate;
		}
		else {
			plate = plateNumberToUse(plate);
			
		}
		
		selectedPlate = plate;
				
		// An empty plate shows as empty text, and accept then never leaves this screen.
		aq.id(R.id.textViewPlate).text(plate);
		
	}

	private String plateNumberToUse(String selectedPlate){

		//Primera placa guardada, sustituida por la última o la más usada del usuario si existen

		String plate = selectedPlate;

		// Order of precedence: first saved plate, then overridden by lastUsedPlate, or else by
		// mostUsedPlate. For example, with saved plates [A, B], an empty last plate and a
		// most-used plate of C, the result is C; with nothing saved, the argument is returned
		// unchanged.
		UserDataCommon.UserPreferences preferences = UserModel.single().getUserInfo().getUserData().userPreferences;
		ArrayList<UserDataCommon.UserLicencePlate> savedPlates = PlateNumbersManager.getInstance(getActivity()).getSavedPlateNumbers();

		if (savedPlates != null && savedPlates.size() > 0 ) {
			UserDataCommon.UserLicencePlate lPlateFromList = savedPlates.get(0);
			plate = lPlateFromList.plate;
		}


		if(!TextUtils.isEmpty(preferences.lastUsedPlate)){
			plate = preferences.lastUsedPlate;
		}
		else if(!TextUtils.isEmpty(preferences.mostUsedPlate)){
			plate = preferences.mostUsedPlate;
		}

		return plate;
	}

	// terms and conditions
	private void configureTermsAndConditionsText() {
		// LinkMovementMethod is needed for the ClickableSpan objects to receive taps.
		aq.id(R.id.legal_terms_info).getTextView().setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(getString(R.string.accept));

		// The span covers exactly the appended text. For example, a prefix of length 7 and a link
		// text of length 12 give a span over positions 7 to 19.
		int startIndex = builder.length();
		String textQuotedMark = getString(R.string.legal_terms);
		builder.append(textQuotedMark);
		ClickableSpan myClickableSpan = new ClickableSpan() {
			public void onClick(View widget) {
				if (legalTermsUrl != null) {
					// The second argument picks the WebViewScreenName constant by position: 0 for
					// legal terms, 1 for conditions of use.
					goToShowUrl(legalTermsUrl, 0);
				}
			}
		};

		builder.setSpan(myClickableSpan, startIndex, startIndex + textQuotedMark.length(), 0);

		builder.append(getString(R.string.and));

		startIndex = builder.length();
		textQuotedMark = getString(R.string.conditions_of_use);
		builder.append(textQuotedMark);
		myClickableSpan = new ClickableSpan() {
			public void onClick(View widget) {
				if (conditionsOfUseUrl != null) {
					goToShowUrl(conditionsOfUseUrl, 1);
				}
			}
		};

		builder.setSpan(myClickableSpan, startIndex, startIndex + textQuotedMark.length(), 0);

		aq.id(R.id.legal_terms_info).text(builder);
	}

	private void goToShowUrl(String url, int index) {

		// The web fragment and its enum are resolved by reflection, and the constructor takes
		// (String url, screen name); if creation fails, web is null and no screen change happens.
		Object screenName = ClassUtils.getEnum("WebViewScreenName", "WebViewFragment2")[index];
		Object web = ClassUtils.createInstance("WebViewFragment2", new Class[]{String.class, ClassUtils.getSubClass("WebViewScreenName", "WebViewFragment2")}, new Object[]{url, screenName});

		if (web != null && web instanceof BaseFragment) {
			((FragmentsSwitcher)getActivity()).switchFragment((BaseFragment)web);
		}

	}
	
}
