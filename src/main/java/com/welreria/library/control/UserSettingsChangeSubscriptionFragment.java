/*
 * Lets the user switch between prepayment and per-transaction subscription. The two option buttons
 * call changeSubscription, which chooses one of three paths. It may start a recharge or
 * card-registration flow, open an explanation screen whose confirmation returns through
 * onActivityResult, or call the server at once through doChangeSuscriptionCall. That call chains
 * changeSubscriptionType and then updateInfoQuery, stores the refreshed user info and plate
 * numbers, and then shows the success screen. onActivityCreated computes subscriptionTypeIsSet,
 * which decides whether back and menu are usable and which changeSubscription later reads, so it
 * must run before any option is clicked.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ChangeSubscriptionTypeResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class UserSettingsChangeSubscriptionFragment extends BaseFragment
{
	/**
	 * Request code given to the explanation screen in goToScreenInfo and matched again in
	 * onActivityResult, so both places must use this same value.
	 */
	public final static int REQUEST_TRANSACTION_EXPLANATION_CONFIRM = 2;
	
	private static final String TAG = "UserSettingsChangeSubscriptionFragment";
	
	public static String FRAGMENT_MARKER = "CHANGE_SUBSCRIPTION";
	
	private AQuery aq;
	
	/**
	 * False until onActivityCreated runs, then true only when user data exists and reports a pay
	 * method as set.
	 */
	boolean subscriptionTypeIsSet;
	
	public UserSettingsChangeSubscriptionFragment()
	{// required empty constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fr_subscription_type, null);
		//Override Fonts
        FontManager.overrideFonts(v);
        
        aq = new AQuery(v);
               
        aq.id(R.id.btn_prepayment).clicked(onClickListener);
        aq.id(R.id.btn_pertransaction).clicked(onClickListener);
        
    	IntegraApp.sendScreenToAnalytics(  ScreenAndEventNames.UserSettingsChangeSubscription.getName());
        return v;
	}// onCreateView
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
		UserInfo userInfo = UserModel.single().getUserInfo();
		
		UserDataCommon data = userInfo != null ? userInfo.getUserData() : null;
		// Example: no user info gives data null, so the flag is false and back and menu are hidden
		// with no click handler bound.
		subscriptionTypeIsSet = data != null && !data.isPayMethodNotSet();
		if( subscriptionTypeIsSet )
		{
			aq.id(R.id.btn_back).clicked(onClickListener);
			aq.id(R.id.btn_menu).clicked(onClickListener);
			
			aq.id(R.id.btn_back).visible();
			aq.id(R.id.btn_menu).visible();
		}
		else
		{
			aq.id(R.id.btn_back).invisible();
			aq.id(R.id.btn_menu).invisible();
		}
		
		
	}// onActivityCreated
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if( requestCode == REQUEST_TRANSACTION_EXPLANATION_CONFIRM )
        {
            // Only an OK result from the explanation screen leads to the per-transaction change.
            // The isAdded check keeps a detached fragment from showing a dialog or calling
            // getActivity.
            if( resultCode == Activity.RESULT_OK && this.isAdded() )
            {
            	doChangeSuscriptionCall( Enums.eSubscriptionType.Pertransaction);
            	
            	
            }
        }
    }//onActivityResult
    
    
    
	private void showPrepaymentSuccessScreen( )
	{
		// The cast requires the host activity to implement FragmentsSwitcher, or it throws
		// ClassCastException; the transaction variant below does the same.
		FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
		ChangeSubscriptionSuccessFragment f = new ChangeSubscriptionSuccessFragment();
		 
		switcher.switchFragment(f );
	}
	
	private void showTransactionSuccessScreen( )
	{
		FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
		ChangeSubscriptionSuccessFragment f = new ChangeSubscriptionSuccessFragment();
		 
		switcher.switchFragment(f );
	}
	
	private void goToScreenInfo()
	{
		AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
		RechargePerTransactionInfoMinimumAmountFragment f = new RechargePerTransactionInfoMinimumAmountFragment();
		// Passes the configured minimum amount and currency with NEW_CARD mode. Setting this
		// fragment as target with request code 2 is what routes the confirmation back to
		// onActivityResult.
		Bundle params = RechargePerTransactionInfoMinimumAmountFragment.fillParameters(config.perTransactionMinimumChargeAmount, config.perTransactionMinimumChargeCurrency, Enums.PaymentMethodRegistrationMode.NEW_CARD);
		f.setArguments(params);
		f.setTargetFragment(this, REQUEST_TRANSACTION_EXPLANATION_CONFIRM);
		
		FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
		switcher.switchFragment(f);
	}
	
	/**
	 * Does nothing at all when user info or its data is null, so a click on an option then has no
	 * visible effect.
	 */
	private void changeSubscription( final Enums.eSubscriptionType subscriptionType)
	{
		
		UserInfo userInfo = UserModel.single().getUserInfo();
		
		if( userInfo != null )
		{
			UserDataCommon data = userInfo.getUserData();
			if( data != null )
			{
				boolean payMethodNotSet = data.userWithoutPaymentMethod() ;

		    	if( subscriptionType == Enums.eSubscriptionType.Prepayment )
				{ 
		    		// Only a user with no payment method who already had a subscription type goes
		    		// through the card or recharge flow; everyone else changes at once.
		    		if ( payMethodNotSet && subscriptionTypeIsSet)
		    		{
						UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
						Integer countryOfPay = userAccount.country;
						// Falls back to the country code in the user data when the saved account
						// has no country.
						if( countryOfPay == null )
						{
							countryOfPay = Integer.valueOf(data.userCountryCode);
						}
						
						UserRechargeFragment.callGetUserAmountCurrency(subscriptionType.getValue(), countryOfPay, null, getActivity(), userAccount, 0, Enums.PaymentMethodRegistrationMode.NEW_CARD);
					}
					else
					{
						doChangeSuscriptionCall(subscriptionType);
					}
				}
				else
				{
					AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();
					// A minimum charge of zero skips the explanation. Any other value, for example
					// 5, opens goToScreenInfo, and the change happens only after the user confirms
					// there.
					if( configuration.perTransactionMinimumChargeAmount == 0 )
					{
						if ( payMethodNotSet && subscriptionTypeIsSet)
					 	{
							UserRechargeFragment.goToTransactionSubscription( Enums.PaymentMethodRegistrationMode.NEW_CARD, userInfo, subscriptionType.getValue(), Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER).getValue(), getActivity());
					 	}
						else
						{
							doChangeSuscriptionCall(subscriptionType);
						}
					} 
					else
					{
						goToScreenInfo();
					}
				}
			}
		}
		
	}//changeSubscription	
    
    /**
     * Shows a progress dialog and runs two requests in sequence. Every response path dismisses the
     * dialog while the fragment is still added.
     */
    private void doChangeSuscriptionCall(final Enums.eSubscriptionType subscriptionType)
    {
	    final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.saving), getActivity());
	    final IntegraApiClient client = new IntegraApiClient(getActivity());
	    // Captured before the asynchronous calls so that toasts in the callbacks use this activity
	    // reference.
	    final Activity activity = getActivity();
	    
	    client.changeSubscriptionType(subscriptionType, new IntegraBaseApiClient.ApiCallback<ChangeSubscriptionTypeResponse>()
	    {
	    	
			public void error()
			{
				if( UserSettingsChangeSubscriptionFragment.this.isAdded())
				{
					aq.dismiss(pd);
					Toast.showToast(activity, R.string.upzz_toast_network_error);
				}
			}
			public void callback( ChangeSubscriptionTypeResponse response)
			{
				if( UserSettingsChangeSubscriptionFragment.this.isAdded())
				{
					// A result of 1 means success; any other value dismisses the dialog and shows
					// the network error toast.
					if( response.result == 1 )
					{
						
						client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>()
						{
							public void error() 
							{
								if( UserSettingsChangeSubscriptionFragment.this.isAdded())
								{
									aq.dismiss(pd);
									Toast.showToast(activity, R.string.upzz_toast_network_error);
								}
							};
							public void callback( UpdateInfoQueryResponse response )
							{
								if( UserSettingsChangeSubscriptionFragment.this.isAdded())
								{
									aq.dismiss(pd);
									if( response.result == 1 )
									{
										// Order matters: the response is saved into UserModel
										// first because mergePlateNumbersData reads the plate
										// numbers back from UserModel.
										IntegraApp.setSubscriptionMethod(subscriptionType.getValue());
										UserModel.single().saveUserInfo(response);
										mergePlateNumbersData();
										
										
										
										
										if( subscriptionType == Enums.eSubscriptionType.Pertransaction)
										{
											showTransactionSuccessScreen();
										}
										else
										{
											showPrepaymentSuccessScreen();
										}
										 
									} 
									else 
									{
										Toast.showToast(activity, R.string.upzz_toast_network_error);
									}
								}
							}
						});
					}
					else
					{
						aq.dismiss(pd);
						Toast.showToast(activity, R.string.upzz_toast_network_error);
					}
				}
			}
		}); 
	
    }	 
    
    /**
     * Copies the plate numbers and their warning from the current UserModel user info into
     * PlateNumbersManager, so it needs saved user info to be present.
     */
    private void mergePlateNumbersData()
    {
    	
    	PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(UserModel.single().getUserInfo().getUserPlateNumbers(),UserModel.single().getUserInfo().getUserPlateNumbersWarning() );
    }
    
    
	/**
	 * One listener serves all four buttons by view id. Back and menu clicks arrive only when
	 * subscriptionTypeIsSet was true at onActivityCreated.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View clickedView)
		{
			int clickedId = clickedView.getId();
			if( clickedId == R.id.btn_back )
			{
				goToBack();
			}
			else
			if( clickedId == R.id.btn_menu )
			{
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.gotoHome();
			}
			else
			if( clickedId == R.id.btn_pertransaction ) 
			{
				changeSubscription( Enums.eSubscriptionType.Pertransaction );
			}
			else
			if( clickedId == R.id.btn_prepayment)
			{
				changeSubscription( Enums.eSubscriptionType.Prepayment );
				
			}
		}
	};
	 
	
}//UserSettingsChangeSubscriptionFragment
