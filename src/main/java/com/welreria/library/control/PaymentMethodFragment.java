/*
 * Lets the user pick a payment method, either for a new account or inside an existing payment or
 * card flow. onCreateView wires the buttons, and configureButtonState shows the card, coupon and
 * do-it-later buttons from the server-provided options for the current subscription method; PayPal
 * is shown from its configuration check. Card and coupon store the chosen method, repair the saved
 * UserAccount if needed, and then call UserRechargeFragment.callGetUserAmountCurrency by name.
 * PayPal and do-it-later only route onward by mode. A method passed to the constructor skips the
 * choice and goes straight on.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.List;

/**
 * Fragment used by user to select payment method, both during sign up
 * or when buying a ticket;
 */
public class PaymentMethodFragment extends BaseFragment {

	/**
	 * Card and coupon both record the method and continue through
	 * goToNextFragmentWithPaymentMethod. PayPal and do-it-later only log an analytics screen and
	 * go through finishProcess, so no payment method is stored for them.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher)getActivity()).back();
			}
			else if (id == R.id.btn_paymeth_bank_card) {
				IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterWithCreditCard.getName());
				goToNextFragmentWithPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
			}
			else if (id == R.id.btn_paymeth_coupon) {
				goToNextFragmentWithPaymentMethod(Enums.ePaymentMethod.Coupon.getValue());
			}
			else if (id == R.id.btn_paymeth_paypal) {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterWithPaypal.getName());
                finishProcess();
			}
			else if (id == R.id.btn_paymeth_do_it_later) {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterWithDoItLater.getName());
                finishProcess();
            }
		}
	};

	private AQuery aq;
	/**
	 * The no-argument constructor leaves this at NEW_USER; the other two constructors overwrite
	 * it.
	 */
	private Enums.PaymentMethodRegistrationMode mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
	/**
	 * -1 means no method was preselected. Any other value makes configureButtonState skip the
	 * server options and makes onActivityCreated continue at once with that method.
	 */
	private int paymentMethod;

	private static final String TAG = "PaymentMethodFragment";

	public PaymentMethodFragment(Enums.PaymentMethodRegistrationMode mode) {
		this.mode = mode;
		paymentMethod = -1;
	}

	public PaymentMethodFragment(Enums.PaymentMethodRegistrationMode mode, int paymentMethod) {
		this.mode = mode;
		this.paymentMethod = paymentMethod;
	}

	public PaymentMethodFragment() {
		paymentMethod = -1;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fr_payment_method, null);

		FontManager.overrideFonts(view);

		aq = new AQuery(view);

		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_bank_card).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_paypal).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_coupon).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_do_it_later).clicked(onClickListener);

		// onCreateView runs before onActivityCreated, so button visibility is set before a
		// preselected method triggers navigation.
		configureButtonState();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After the preselected path starts navigating, the analytics and header setup below still
		// run on this fragment.
		if (paymentMethod != -1) {
			goToNextFragmentWithPaymentMethod(paymentMethod);
		}
		if (mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaymentMethodNewUser.getName());
			// Resource id 0 removes the title background for new users.
			aq.id(R.id.linear_layout_payment_method_title).getView().setBackgroundResource(0);


			// With subscription type selection enabled, the back button is shown and the
			// account-created banner is hidden. Otherwise the banner is shown and back is hidden.
			if (IntegraApp.IsSubTypeSelEnabled()) {
				aq.id(R.id.linear_layout_account_created).gone();
				aq.id(R.id.btn_back).visible();
			}
			else {
				aq.id(R.id.linear_layout_account_created).visible();
				aq.id(R.id.btn_back).gone();
			}
		}
		else {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaymentMethod.getName());
			aq.id(R.id.linear_layout_account_created).gone();
			aq.id(R.id.linear_layout_payment_method_title).gone();
		}
	}

	/**
	 * Visibility comes from the server options only when no method was preselected. For every
	 * entry whose id equals the current subscription method, each card, coupon or skipped item
	 * sets its flag from isEnabled, and a later match overwrites an earlier one. Example: an entry
	 * with CreditCard enabled, Coupon disabled and no Skipped item shows the card button and hides
	 * coupon and do-it-later. With a preselected method, all three flags stay false and those
	 * buttons are hidden.
	 */
	private void configureButtonState() {
		boolean creditCardIsEnabled = false;
		boolean couponIsEnabled = false;
		boolean doItLaterIsEnabled = false;
		GetSubPayOptionsResponse.PaymentMethod methods = null;
		if (paymentMethod == -1) {
			methods = IntegraApp.paymentMethod;
			if (methods != null) {
				if (methods.paymentMethodStList != null) {
					for (GetSubPayOptionsResponse.PaymentMethodSt method : methods.paymentMethodStList) {
						if (method.id == IntegraApp.getSubscriptionMethod()) {
							for (GetSubPayOptionsResponse.PaymentMethodItem item : method.paymentMethodList) {
								if (item.id == Enums.ePaymentMethod.CreditCard.getValue()) {
									creditCardIsEnabled = item.isEnabled();
								} else if (item.id == Enums.ePaymentMethod.Coupon.getValue()) {
									couponIsEnabled = item.isEnabled();
								}
								else if (item.id == Enums.ePaymentMethod.Skipped.getValue()) {
									doItLaterIsEnabled = item.isEnabled();
								}
							}
						}
					}
				}
			}
		}

		boolean paypalIsEnabled = C.paypalIsProperlyConfigured();

		if (creditCardIsEnabled) {
			aq.id(R.id.btn_paymeth_bank_card).visible();
		}
		else {
			aq.id(R.id.btn_paymeth_bank_card).gone();
		}
		if (couponIsEnabled) {
			aq.id(R.id.btn_paymeth_coupon).visible();
		}
		else {
			aq.id(R.id.btn_paymeth_coupon).gone();
		}
		if (paypalIsEnabled) {
			aq.id(R.id.btn_paymeth_paypal).visible();
		}
		else {
			aq.id(R.id.btn_paymeth_paypal).gone();
		}
		if (doItLaterIsEnabled) {
			aq.id(R.id.btn_paymeth_do_it_later).visible();
		}
		else {
			aq.id(R.id.btn_paymeth_do_it_later).gone();
		}
	}

    private void finishProcess(){
        // PayPal and do-it-later both end here. A new user gets the account-created screen, the
        // listed payment and card modes go home, and any other mode does nothing.
        switch (mode) {
            case NEW_USER:
                goToFinish();
                break;
            case PARKING_OPERATION:
            case NEW_CARD:
            case CARD_CHANGE:
            case EXTEND_PARKING_OPERATION:
                goToRechargeMenu();
                break;
        }
    }
	
	private void goToOsSecurityIssue() {
		// The fragment is looked up by class name; when the lookup yields null, no navigation
		// happens.
		BaseFragment fragment = (BaseFragment)ClassUtils.getFragmentWithClassName("OsSecurityIssueFragment");
		if (fragment == null) {
			return;
		}
		((FragmentsSwitcher)getActivity()).switchFragment(fragment);
	}
	
	private void goToFinish() {

		BaseFragment fragment = new AccountCreatedFragment();
		((FragmentsSwitcher)getActivity()).switchFragment(fragment);

	}

    private void goToRechargeMenu(){
        ((FragmentsSwitcher)getActivity()).gotoHome();
    }

 	private void goToNextFragmentWithPaymentMethod (int paymentMethod) {

		// The method is stored in IntegraApp first and then read back into the saved account, so
		// ua.paymeth holds whatever IntegraApp keeps.
		IntegraApp.setPaymentMethod(paymentMethod);
		UserAccountSaver us = UserAccountSaver.getInstance();
		UserAccount ua = us.getUserAccount();

		ua.paymeth = IntegraApp.getPaymentMethod();
		// A null country is taken as the sign that the saved account must be rebuilt from other
		// sources.
		Integer countryId = ua.country;
		
		//to work very well in case UserAccountSaver was reseted, the data can be taken back from user model and from login information saver
		if (countryId == null) {

			UserDataCommon user = UserModel.single().getUserInfo().getUserData();
			UserLoginInformationSaver loginInfo = UserLoginInformationSaver.getInstance();
			// An empty plate holder is the default, so a user with no plates gets this holder's
			// plate value rather than an index error.
			UserDataCommon.UserLicencePlate tmp = new UserDataCommon.UserLicencePlate();

			if (user != null) {

				if (user.userLicensePlates != null && user.userLicensePlates.licensePlates != null && user.userLicensePlates.licensePlates.size() > 0) {
					tmp = user.userLicensePlates.licensePlates.get(0);
				}
				// Country, phone and plate come from the user model; email and password come from
				// the login information saver.
				ua.country = countryId = user.userCountryCode;
				ua.cellNumber = user.userPhone;
				ua.email = loginInfo.getCurrentUserLogin();
				ua.password = loginInfo.getCurrentUserPass();
				ua.licensePlate = tmp.plate;
			}
		}

		// Country is still null when the user data was absent or had no country code. The account
		// is then neither saved nor passed on, and an error toast is shown.
		if (countryId == null) {
			Toast.showToast(getActivity(), R.string.error_system);
			return;
		}

        us.saveUserAccount(ua);
        // The array order must match the parameter types listed in the call below: subscription
        // method, country, a null Location, the activity, the account and the mode.
        Object[] params = new Object[] {
                IntegraApp.getSubscriptionMethod(),
                countryId,
                null,
                getActivity(),
                ua,
                mode
        };
        // The class and method are named as strings, so the compiler does not check that
        // UserRechargeFragment.callGetUserAmountCurrency exists with this signature; renaming
        // either must be mirrored here.
        ClassUtils.executeStaticMethod(
                "UserRechargeFragment",
                "callGetUserAmountCurrency",
                new Class<?>[]{
                        Integer.class,
                        Integer.class,
                        Location.class,
                        Activity.class,
                        UserAccount.class,
                        Enums.PaymentMethodRegistrationMode.class
                },
                params
        );

    }
}
