/*
 * Shows a notice with a continue button; pressing it switches the stored account's payment method
 * to credit card and starts the card-change flow. That flow is reached by calling a static method
 * by name through reflection, with the country code taken from the account or else from the user
 * model. The screen is reported to analytics when the view is created and again on each resume.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class InvalidPaymentMethodFragment extends BaseFragment {

	private AQuery aq;
	private UserAccount userAccount;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fr_invalid_payment_method, null);
        FontManager.overrideFonts(view);
		aq = new AQuery(view);
        userAccount = UserAccountSaver.getInstance().getUserAccount();
        aq.id(R.id.btn_continue).clicked(bottomButtonsListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InvalidPaymentMethod.getName());
		return view;
	}
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() { @Override public void onClick(final View v) {
            if (v.getId() == R.id.btn_continue) {
                	goToChangeCard();
            }
        }
    };
	@Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InvalidPaymentMethod.getName());
    }

	private void goToChangeCard() {
		Class[] pParamTypes = null;
		Object[] pParam = null;
		// This local shadows the field and re-reads the account from the saver at click time.
		UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
		// The method is set on the app first, then copied into the account and saved, so both hold
		// the credit-card value.
		IntegraApp.setPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
    	userAccount.paymeth = IntegraApp.getPaymentMethod();
		UserAccountSaver.getInstance().saveUserAccount(userAccount);
		
		Integer countryCode = userAccount.country;
        if (countryCode == null) {
            // Integer.valueOf throws NumberFormatException if the stored code is not a decimal
            // number.
            countryCode = Integer.valueOf(UserModel.single().getUserInfo().getUserData().userCountryCode);
        }
        
		// Types and values are paired by position. All six must match the target method's
		// signature, and the Location slot is passed as null.
		pParamTypes = new Class[] { Integer.class, Integer.class, Location.class, Activity.class, UserAccount.class, Enums.PaymentMethodRegistrationMode.class };
		pParam = new Object[] { userAccount.subscriptionType, countryCode, null, getActivity(), userAccount, Enums.PaymentMethodRegistrationMode.CARD_CHANGE };
		// Invoked by name via reflection
		ClassUtils.executeStaticMethod("UserRechargeFragment", "callGetUserAmountCurrency", pParamTypes, pParam);
	}
}
