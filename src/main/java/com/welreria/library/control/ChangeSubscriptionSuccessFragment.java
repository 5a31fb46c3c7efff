/*
 * Shows a confirmation screen after a subscription change, filling its messages, card number and
 * button labels from the shared user model, stored city data and app configuration. onCreateView
 * inflates the layout and wires both buttons to one listener, and onActivityCreated then calls
 * showData, which decides what the main button does. A main click runs the stored Runnable if one
 * is set, else switches to the stored next fragment, else goes home like the secondary button. The
 * hosting activity must implement FragmentsSwitcher, since both actions cast getActivity() to it.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class ChangeSubscriptionSuccessFragment extends BaseFragment
{	
	public static String TAG = "ChangeSubscriptionSuccessFragment";

	private AQuery aq;
	/**
	 * Set only by showData; doMainAction checks the Runnable before this fragment, so the Runnable
	 * wins if both are set.
	 */
	private BaseFragment mNextFragment;
	private Runnable mActionButtonRunnable;

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final int nId = view.getId();
			if (nId == R.id.btn_action)
			{
				doMainAction();
			}
			else if (nId == R.id.btn_do_it_later)
			{
				doSecondaryAction();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fr_change_subscription_success, null);
		FontManager.overrideFonts(view);
		// showData reads every view through aq, so it can only run after this assignment.
		aq = new AQuery(view);

		aq.id(R.id.btn_action).clicked(onClickListener);
		aq.id(R.id.btn_do_it_later).clicked(onClickListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView so the view and aq already exist.
		showData();
	}

	/**
	 * Order matters: Runnable first, then next fragment, then home as the fallback.
	 */
	private void doMainAction()
	{
		if (mActionButtonRunnable != null)
		{
			mActionButtonRunnable.run();
			return;
		}
		if (mNextFragment != null)
		{
			// A ClassCastException follows if the activity is not a FragmentsSwitcher.
			FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
			fragmentsSwitcher.switchFragment(mNextFragment);
			return;
		}
		doSecondaryAction();
	}

	private void doSecondaryAction()
	{
		FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
		fragmentsSwitcher.gotoHome();
	}
	
	private void showData()
	{
		UserModel userModel = UserModel.single();
		final UserInfo userInfo = userModel.getUserInfo();
		userModel.getUserInfo();

		final QueryLoginCityResponse.CreditCardData ccData = CityDataSaver.getInstance().getCityData()
				.getUserCreditCardData();

		UserDataCommon userData = null;
		if (userInfo != null)
		{
			userData = userInfo.getUserData();
		}
		
		final AppConfigurationManager.AppConfiguration appConfig = AppConfigurationManager.getInstance().getConfiguration();
		
		// Cleared so a repeated call never keeps an action chosen for an earlier subscription
		// type.
		mNextFragment = null;
		mActionButtonRunnable = null;
		
		// Everything starts hidden and is revealed only when it has content; if userData is null,
		// even both buttons stay invisible.
		TextView tvFirstMessage = aq.id(R.id.tv_first_message).invisible().getTextView();
		TextView tvSecondMessage = aq.id(R.id.tv_second_message).invisible().getTextView();
		View linearLayoutCreditCardInfo = aq.id(R.id.linear_layout_credit_card_info).invisible().getView();
		View btnAction = aq.id(R.id.btn_action).invisible().getView();
		View btnDoItLater = aq.id(R.id.btn_do_it_later).invisible().getView();

		TextView tvCCPan = aq.id(R.id.textview_creditcard_pan).getTextView();
		TextView tvActionBtnText = aq.id(R.id.button_action_text).getTextView();
		TextView tvTryLaterBtnText = aq.id(R.id.button_text_do_it_later).getTextView();
		
    	if (userData != null)
    	{
    		int subscriptionType = userData.getSuscriptionType();
    		boolean useAlemania = userData.userWithoutPaymentMethod();
    		String firstMessage = "";
    		String secondMessage = "";
    		String ccPan = "";
    		String actionBtnText = "";

	    	// Per-transaction users see their card number, and the main button's target depends on
	    	// the add-card setting and on userWithoutPaymentMethod.
	    	if (subscriptionType == Enums.eSubscriptionType.Pertransaction.getValue())
	    	{
    			firstMessage = getString(R.string.transaction_subscription_success);
    			ccPan = ccData.creditCardPan;

    			boolean isAddCardEnabled = appConfig.isAddNewCardEnabled();
    			if (isAddCardEnabled)
    			{
					// False opens the card-change flow; true opens the add-card flow with the
					// current user data.
					if (!useAlemania)
					{
	    				actionBtnText = getString(R.string.Modify_bank_card);
						mActionButtonRunnable = new Runnable() {
							@Override
							public void run() {
								UserAccount account = UserRechargeFragment.configureUserAccount();
								UserRechargeFragment.goToTransactionSubscription(Enums.PaymentMethodRegistrationMode.CARD_CHANGE,
										userInfo, account.subscriptionType, Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER).getValue(), getActivity());
							}
						};
					}
					else
					{
						actionBtnText = getString(R.string.payment_details);
						mActionButtonRunnable = new Runnable() {
							@Override
							public void run() {
								UserRechargeFragment.goToAddCreditCardNew(userInfo, userInfo.getUserData(),
										false, getActivity());
							}
						};
					}
    			}
    			else
    			{
    				// No Runnable or next fragment is set here, so the main button falls through
    				// to going home.
    				actionBtnText = getString(R.string.continu);
    			}
    		}
	    	else if (subscriptionType == Enums.eSubscriptionType.Prepayment.getValue())
	    	{
    			// The balance is formatted into the current_balance text, and the main button then
    			// opens UserRechargeFragment.
    			firstMessage = getString(R.string.prepayment_subscription_success);
    			secondMessage = String.format(getString(R.string.current_balance),
						UiUtils.formatMoney(userInfo.getBalance()));
    			
    			actionBtnText = getString(R.string.recharging_balance);
    			
    			mNextFragment = new UserRechargeFragment();
	    	}
	    	// Any other subscription type leaves every string empty, so only the buttons show and
	    	// the main one keeps its layout label and leads home.
	    	if (!TextUtils.isEmpty(firstMessage))
	    	{
	    		tvFirstMessage.setText(firstMessage);
	    		tvFirstMessage.setVisibility(View.VISIBLE);
	    	}
			if (!TextUtils.isEmpty(secondMessage))
			{
				tvSecondMessage.setText(secondMessage);
				tvSecondMessage.setVisibility(View.VISIBLE);
			}
			// Stays empty for prepayment, so the card row shows only on the per-transaction path.
			if (!TextUtils.isEmpty(ccPan))
			{
				tvCCPan.setText(ccPan);
				tvCCPan.setVisibility(View.VISIBLE);
				linearLayoutCreditCardInfo.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(actionBtnText))
			{
				tvActionBtnText.setText(actionBtnText);
			}
			// Underlines the secondary button's existing label across its whole length, from 0 to
			// length.
			SpannableString spanString = new SpannableString(tvTryLaterBtnText.getText());
			spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
			tvTryLaterBtnText.setText(spanString);
			btnAction.setVisibility(View.VISIBLE);
			btnDoItLater.setVisibility(View.VISIBLE);
    	}
	}
}
