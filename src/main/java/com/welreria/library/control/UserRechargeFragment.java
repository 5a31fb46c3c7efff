/*
 * Drives the balance recharge menu and the routing into card registration and recharge flows. As a
 * fragment, it reads a mode and serialized parameters from its arguments, loads the cached user,
 * fills a grid with the options that configuration and the user's payment state allow, and shows
 * the current card and balance. On resume it jumps straight into the option when that option is
 * the only one. The static helpers are entry points for other screens: they update the stored user
 * account and app-wide payment settings, may ask the server for a recharge amount, and then switch
 * to the fragment that matches the subscription type.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.DeleteUserCCDataResponse;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.GetUserAmountCurrencyResponse;
import com.telvero.privatelib.api.GetUserBalanceQueryResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryRechargeResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingOffstreetParamsContainer;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation casts the host activity to FragmentsSwitcher without checking, so any activity that
 * shows this fragment or calls its static helpers must implement that interface.
 */
public class UserRechargeFragment extends BaseFragment  {
    private static final String TAG = "UserRechargeFragment";

	/**
	 * Captured when the instance is constructed. showOptions reads these flags to decide which
	 * recharge and store-payment rows appear in the grid.
	 */
	AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();

    private AQuery aq;
    private UserInfo userInfo;
    private UserData userData;
    /**
     * The city's card payment entries. Each showOptions call reloads this from the city cache, and
     * getPaymentData reads it. It is null when the city data carries no card entries.
     */
    QueryLoginCityResponse.CCPaymentsData mPaymentDataList;


    /**
     * Stays true until showOptions reads user data. With no user data loaded, the amount row can
     * still appear and the add-card row stays hidden.
     */
    private boolean userHasPaymentMethod = true;
    private boolean userIsPerTransactionSubscription = false;
    /**
     * Taken from the "params_container" argument and passed on unchanged to gotoCreditCard's
     * explanation screen. It is null when absent.
     */
    private String mParamsContainerJson = null;
    /**
     * Replaced by the "type" argument in onCreateView. NEW_CARD applies only when the fragment has
     * no arguments.
     */
    private Enums.PaymentMethodRegistrationMode mMode = Enums.PaymentMethodRegistrationMode.NEW_CARD;
    private GridView gridview;

    /**
     * The bundle is expected to hold "type" as the integer form of a
     * PaymentMethodRegistrationMode, and optionally "params_container". goToCardCallFragment
     * builds this bundle through CreditCardMenuFragment.getBundle.
     */
    public static UserRechargeFragment getFragment(Bundle b) {
        UserRechargeFragment ret = new UserRechargeFragment();
        ret.setArguments(b);
        return ret;
    }

    /**
     * Public entry point that exposes the private logic below. It copies a subscription and
     * payment options server response into app-wide state and into the saved account.
     */
    public static void manageSubPayOptions(UserAccount userAccount, GetSubPayOptionsResponse subPayOptionsResponse){
        manageSubscriptionPaymentOptions(userAccount, subPayOptionsResponse);
    }

    private static void manageSubscriptionPaymentOptions(UserAccount userAccount,
                                                 GetSubPayOptionsResponse subPayOptionsResponse) {
        // When the response's subscription type is not enabled, the subscription number comes from
        // the response and the payment-method check is scoped to that number. Otherwise the app's
        // current subscription method is kept and the payment method is checked on its own.
        boolean bSubscriptionEnabled = GetSubPayOptionsResponse.isSubscriptionTypeEnabled(subPayOptionsResponse.subscriptionType);
        int subscriptionnumber;
        boolean bPaymentMethodEnabled;
        if(!bSubscriptionEnabled) {
                subscriptionnumber = GetSubPayOptionsResponse.getSelectedSubscriptionType(subPayOptionsResponse.subscriptionType);
                bPaymentMethodEnabled = GetSubPayOptionsResponse.isPaymentMethodEnabled(subPayOptionsResponse.paymentMethod, subscriptionnumber);
            }
        else {
                subscriptionnumber = IntegraApp.getSubscriptionMethod();
                bPaymentMethodEnabled = GetSubPayOptionsResponse.isPaymentMethodEnabled(subPayOptionsResponse.paymentMethod);
            }
        // If the payment method is enabled, the app's current payment method is kept. If not, the
        // id that getPaymentMethodEnabledId returns for the chosen subscription number replaces
        // it.
        int paymentMethodnumber = bPaymentMethodEnabled? IntegraApp.getPaymentMethod(): GetSubPayOptionsResponse.getPaymentMethodEnabledId(subPayOptionsResponse.paymentMethod, subscriptionnumber);
        // These setters change shared app-wide state. configureUserAccount and the later recharge
        // and card flows read it back, so this call must run before them.
        IntegraApp.setbSubPayOptions(bSubscriptionEnabled, bPaymentMethodEnabled);
        IntegraApp.setPaymentMethod(paymentMethodnumber);
        IntegraApp.setSubscriptionMethod(subscriptionnumber);
        // These keep the raw response values.
        IntegraApp.subscriptionType = subPayOptionsResponse.subscriptionType;
        IntegraApp.paymentMethod =  subPayOptionsResponse.paymentMethod;
        // The per-transaction minimum charge amount and currency come straight from the response
        // and are kept app-wide for other screens.
        IntegraApp.setPerTransactionMinimumChargeAmount(subPayOptionsResponse.perTransactionMinimumChargeAmount);
        IntegraApp.setPerTransactionMinimumChargeCurrency(subPayOptionsResponse.perTransactionMinimumChargeCurrency);
        userAccount.paymeth = -1; //Defined by subscriptiontype

        // This reads back the value just set a few lines above, so the saved account stores the
        // subscription number chosen in this call.
        userAccount.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(userAccount);
    }

    /**
     * True only when the cached city data lists card payment entries and one of them uses the same
     * provider that showOptions gives its own menu row. If there are no card entries, the answer
     * is false.
     */
    private static boolean userWantsToGoToRechargeMenu() {
        QueryLoginCityResponse.CCPaymentsData ccPayments = CityDataSaver.getInstance().getCityData().creditCardsData;
        return ccPayments != null && ccPayments.getWithCCProvider(Enums.CreditCardProvider.PARKEA_P2C.getValue()) != null;
    }
    /**
     * Picks the next screen for card registration. With the multiple-payment-method menu enabled,
     * it opens either a new recharge menu or the card menu. Otherwise it either calls the
     * configured gateway directly with the server's amount or shows the per-transaction
     * explanation. lastFragment is passed to switchFragmentWithMarker as the marker.
     */
    private static void goToCardCallFragment(String paramsContainerJson,
                                             GetUserAmountCurrencyResponse getUserAmountCurrencyResponse,
                                             Integer subscriptionType,
                                             Activity activity,
                                             Enums.PaymentMethodRegistrationMode mode, boolean bLastTransaction, String lastFragment) {
        if(FlavourUtils.useNewMultiplePaymentMethodMenu()) {

            // A last-transaction call, such as a card change, always skips this branch. So does a
            // city without the special provider. In those cases the card menu opens directly.
            if (!bLastTransaction && userWantsToGoToRechargeMenu()) {
                // Builds a fresh UserRechargeFragment whose arguments come from
                // CreditCardMenuFragment's bundle format. That is why onCreateView reads the
                // "type" and "params_container" keys.
                UserRechargeFragment fragment = UserRechargeFragment.getFragment(CreditCardMenuFragment.getBundle(paramsContainerJson, null,
                        null, UserModel.single().getUserInfo().getCurrency(),
                        subscriptionType, mode, null));
                ((FragmentsSwitcher) activity).switchFragmentWithMarker(fragment, lastFragment, false);
            }
            else {
                CreditCardMenuFragment fragment = CreditCardMenuFragment.getFragment(paramsContainerJson,
                        UserModel.single().getUserInfo().getCurrency(),
                        subscriptionType, mode, null);
                ((FragmentsSwitcher) activity).switchFragmentWithMarker(fragment, lastFragment, true);
            }
        }
        else if(getUserAmountCurrencyResponse != null) {
            // Turns the server quantity into its base value before the card call. The card call
            // receives both the quantity and the base value.
            int amountBase = getAmountBase(getUserAmountCurrencyResponse);
            // When the configured gateway provider string is empty, this branch switches to no
            // screen.
            if(!TextUtils.isEmpty(C.PAYMENT_GATEWAY_CCPROVIDER))
                CreditCardMenuFragment.goToCardCallFragment(paramsContainerJson, getUserAmountCurrencyResponse.quantity, amountBase,
                    subscriptionType, getUserAmountCurrencyResponse.currency, mode,
                    Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER), lastFragment, true, activity);

        }
        else {
            // Reached with no amount response, for example from goToAddCreditCard or
            // goToCardReplacement when the new menu is off. It falls back to the per-transaction
            // explanation using the configured gateway provider.
            goToTransactionSubscription(paramsContainerJson, mode, UserModel.single().getUserInfo(),
                    subscriptionType,
                    Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER).getValue(),
                    activity);
        }
    }

    /**
     * Maps the charged quantity to its matching base amount through two parallel lists. Example:
     * value [500, 1000, 2000] with base [450, 900, 1800] and quantity 1000 matches at position 1
     * and returns 900.
     */
    private static int getAmountBase(GetUserAmountCurrencyResponse getUserAmountCurrencyResponse) {
        GetUserAmountCurrencyResponse.Value rechdefvalues = getUserAmountCurrencyResponse.rechdefvalues;
        if(rechdefvalues!= null) {
            int pos = 0;
            // The index into rechdefvalues_base follows the position in value, so the base list
            // must be at least as long as the matched position.
            for (Integer value : rechdefvalues.value) {
                if(value.intValue() == getUserAmountCurrencyResponse.quantity) {
                    return getUserAmountCurrencyResponse.rechdefvalues_base.value.get(pos);
                }
                pos++;
            }
        }
        // Used when there are no default values or no entry equals the quantity. For example, a
        // quantity of 750 against the list above returns 750 unchanged.
        return getUserAmountCurrencyResponse.quantity;
    }

    /**
     * Shows the per-transaction information screen. The amount, currency, subscription, mode and
     * provider are packed into its arguments. The switch uses the "payPayRecharge" marker.
     */
    public static void goToPerTransactionExplanation(String paramsContainerJson,
                                              Integer chargedQuantity,
                                              String chargeCurrency,
                                              int suscriptionType,
                                              Enums.PaymentMethodRegistrationMode mode, int ccProvider, Activity activity) {
        RechargePerTransactionInfoFragment f= new RechargePerTransactionInfoFragment();
        f.setArguments(RechargePerTransactionInfoFragment.fillParameters(paramsContainerJson, chargedQuantity, chargedQuantity, chargeCurrency, suscriptionType, mode, ccProvider));
        ((FragmentsSwitcher) activity).switchFragmentWithMarker(f, "payPayRecharge");
    }

    /**
     * Convenience overload for callers that carry no serialized parameters container. It passes
     * null for the container.
     */
    public static void goToTransactionSubscription(Enums.PaymentMethodRegistrationMode mode, UserInfo userInfo, int suscriptionType, int ccProvider, Activity activity) {
        goToTransactionSubscription(null, mode, userInfo, suscriptionType, ccProvider, activity);
    }
    public static void goToTransactionSubscription(String paramsContainerJson, Enums.PaymentMethodRegistrationMode mode, UserInfo userInfo, int suscriptionType, int ccProvider, Activity activity) {

        // The per-transaction amount comes from app configuration and the currency from the user,
        // not from a server call. This differs from callGetUserAmountCurrency, which asks the
        // server.
        int chargedQuantity = AppConfigurationManager.getInstance().getConfiguration().rechDefValuePayByTransaction;
        final String chargeCurrency = userInfo.getCurrency();
        UserRechargeFragment.goToPerTransactionExplanation(paramsContainerJson, chargedQuantity,
                chargeCurrency, suscriptionType, mode, ccProvider, activity);

    }

    /**
     * Forces credit card as the app-wide payment method and copies it into the saved account. It
     * also copies the current email and subscription method. Callers then read the returned
     * account's subscriptionType, so this must run first.
     */
    public static UserAccount configureUserAccount() {
        UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
        IntegraApp.setPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
        userAccount.paymeth = IntegraApp.getPaymentMethod();
        userAccount.email = UserAccountSaver.getCurrentUserEmail();
        userAccount.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(userAccount);
        return userAccount;
    }

    /**
     * Overload without a parameters container. It forwards null as the container.
     */
    public static void callGetUserAmountCurrency(Integer subscriptionType,
                                                 Integer country,
                                                 Location location,
                                                 final Activity activity,
                                                 final UserAccount userAccount, final int minRecharge, Enums.PaymentMethodRegistrationMode mode) {
        callGetUserAmountCurrency(null, subscriptionType, country, location,
                activity, userAccount,minRecharge, mode);
    }
    /**
     * Asks the server for the recharge amount and currency for a subscription type, country and
     * location. A progress dialog is shown meanwhile. On success it saves the values to the
     * account and routes by subscription type. On failure it shows a toast.
     */
    public static void callGetUserAmountCurrency(final String paramsContainerJson,
                                                 final Integer subscriptionType,
                                                 Integer country,
                                                 Location location,
                                                 final Activity activity,
                                                 final UserAccount userAccount, final int minRecharge,
                                                 final Enums.PaymentMethodRegistrationMode mode) {
        // Shown before the request starts. Both callbacks dismiss it when the activity is still
        // running.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
        IntegraApiClient parkingApiClient = new IntegraApiClient(activity);
        parkingApiClient.getUserAmountCurrency(subscriptionType, country, location, new IntegraBaseApiClient.ApiCallback<GetUserAmountCurrencyResponse>() {

            @Override
            public void callback(final GetUserAmountCurrencyResponse response) {
                // Once the activity is finishing, the response is dropped. No UI changes or
                // navigation happen after that point.
                if(activity.isFinishing())
                    return;

                if(pd!= null)
                    pd.dismiss();

                // A result of 1 is treated as success. Any other code is turned into a message
                // resource by UiUtils.getErrorMessageId and shown as a toast.
                int result = response.result;
                if (result == 1) {
                    // The quantity, refund amount and currency are stored on the account. The
                    // three auto-recharge fields are zeroed. The account is saved before
                    // navigating, so the next screens read the updated values.
                    userAccount.ccchargedquantity = response.quantity;
                    userAccount.RefundMoney = response.RefundMoney;
                    userAccount._currency = response.currency;
                    userAccount._autamo = 0; //Reset Autamount,autbelow
                    userAccount._autbelow = 0;
                    userAccount._autrecharge = 0;
                    UserAccountSaver.getInstance().saveUserAccount(userAccount);

                    // Because && binds tighter than ||, this branch is taken for Skipped, or for
                    // Pertransaction only when the new menu is on. subscriptionType is unboxed in
                    // these comparisons, so it must not be null. A type that matches no branch
                    // saves the account but navigates nowhere.
                    if(subscriptionType == Enums.eSubscriptionType.Skipped.getValue() ||
                            FlavourUtils.useNewMultiplePaymentMethodMenu() && subscriptionType == Enums.eSubscriptionType.Pertransaction.getValue()) {
                        goToCardCallFragment(paramsContainerJson, response, subscriptionType,
                                activity, mode, false, "payPayRecharge");
                    }
                    else if(subscriptionType == Enums.eSubscriptionType.Prepayment.getValue()) {
                        ((FragmentsSwitcher)activity).switchFragmentWithMarker(new BuyCreditFragment(paramsContainerJson, response, subscriptionType, minRecharge, mode), "payPayRecharge");
                    }
                    else if(subscriptionType == Enums.eSubscriptionType.Pertransaction.getValue()) {
                        // Per-transaction with the old menu. The explanation screen gets the
                        // server's quantity and currency, unlike goToTransactionSubscription,
                        // which uses the configured amount.
                        goToPerTransactionExplanation(paramsContainerJson, response.quantity, response.currency,
                                subscriptionType, mode, Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER).getValue(), activity);
                    }

                } else {
                    reportError(UiUtils.getErrorMessageId(result), activity );
                }
            }

            @Override
            public void error() {
                if(activity.isFinishing())
                    return;
                if(pd!= null)
                    pd.dismiss();
                // Network or server failure. A generic server error toast is shown and the user
                // stays on the current screen.
                Toast.showToast(activity, R.string.error_server);
            }
        });

    }

    /**
     * Each goToAddCreditCard wrapper fixes the registration mode and the "payPayRecharge" marker.
     * Only the park variant passes a minimum recharge and its own marker. The others pass 0.
     */
    public static void goToAddCreditCardNew(UserInfo userInfo, UserData userData, boolean bLast, Activity activity) {
        goToAddCreditCard (userInfo, userData, null, 0, Enums.PaymentMethodRegistrationMode.NEW_CARD, bLast, activity, "payPayRecharge");
    }
    public static void goToAddCreditCardExtend(UserInfo userInfo, UserData userData, boolean bLast, Activity activity) {
        goToAddCreditCard (userInfo, userData, null, 0, Enums.PaymentMethodRegistrationMode.EXTEND_PARKING_OPERATION, bLast, activity, "payPayRecharge");
    }

    public static void goToAddCreditCardOffstreet(UserInfo userInfo, UserData userData, final ParkingOffstreetParamsContainer paramsContainer, boolean bLast, Activity activity) {
        // The parameters container is serialized with Gson so it can travel as a JSON string
        // through bundles to later screens.
        goToAddCreditCard (userInfo, userData, new Gson().toJson(paramsContainer), 0, Enums.PaymentMethodRegistrationMode.OFFSTREET_PARKING_OPERATION,bLast, activity, "payPayRecharge");
    }
    public static void goToAddCreditCardPark(UserInfo userInfo, UserData userData, final ParkingParamsContainer paramsContainer, int minRecharge, boolean bLast, Activity activity, String lastFragment) {
        // The marker is stored inside the container before serialization, so it travels in the
        // JSON alongside being passed as the marker.
        paramsContainer.setLatestFragmentVisited(lastFragment);
        goToAddCreditCard (userInfo, userData, new Gson().toJson(paramsContainer), minRecharge,
                Enums.PaymentMethodRegistrationMode.PARKING_OPERATION, bLast, activity, lastFragment);
    }

    public static void goToAddCreditCardTicket(UserInfo userInfo, UserData userData, TicketParamsContainer paramsContainer, boolean bLast, Activity activity) {
        goToAddCreditCard (userInfo, userData, new Gson().toJson(paramsContainer), 0, Enums.PaymentMethodRegistrationMode.TICKET_PAYMENT, bLast, activity, "payPayRecharge");
    }

    /**
     * Shared body of the wrappers. It configures the account, then sends users with no payment
     * method set to the subscription choice screen. Per-transaction users go to the card call or
     * explanation. Everyone else goes to the server amount query.
     */
    private static void goToAddCreditCard(UserInfo userInfo, UserData userData, String paramsContainerJson, int minRecharge, final Enums.PaymentMethodRegistrationMode mode, boolean bLastTransaction, Activity activity, String lastFragment) {
        final UserAccount userAccount = configureUserAccount();
        // The account's country wins when present. Otherwise the user data's country code is sent
        // with the amount query.
        Integer country = userAccount.country != null? userAccount.country:  userData.userCountryCode;
        // A user without a chosen payment method must first pick a subscription. This returns
        // before any card flow starts, even though configureUserAccount has already saved the
        // account.
        if(userData.isPayMethodNotSet()) {
            UserSettingsChangeSubscriptionFragment f = new UserSettingsChangeSubscriptionFragment();
            ((FragmentsSwitcher)activity).switchFragment(f);
            return;
        }

        if(userData.isPerTransactionSuscription()) {
            if(FlavourUtils.useNewMultiplePaymentMethodMenu()) {
                // No amount response is passed. goToCardCallFragment then opens a menu fragment,
                // or, with the new menu off, goes to the per-transaction explanation.
                goToCardCallFragment(paramsContainerJson, null, userAccount.subscriptionType,
                        activity, mode, bLastTransaction, lastFragment);
            }
            else {
                QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                // Old-menu path. It uses the city's default card provider rather than the
                // configured gateway provider.
                goToTransactionSubscription(paramsContainerJson, mode, userInfo, userAccount.subscriptionType, cityData.getDefaultCreditCardProvider(), activity);
            }
        }
        else {//Recharge Method
            // Recharge subscriptions need a server-computed amount first. The location is passed
            // as null here.
            callGetUserAmountCurrency(paramsContainerJson, userAccount.subscriptionType, country, null, activity, userAccount, minRecharge,
                    mode);
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor. Any state
     * arrives through arguments, as getFragment sets them.
     */
    public UserRechargeFragment() {
    }

    private static void reportError(int messageId, Activity activity) {
        Toast.showToast(activity, messageId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_user_recharge, null);

        FontManager.overrideFonts(v);

        // AQuery wraps the inflated root for view lookups. The buttons registered here all report
        // to onClickListener.
        aq = new AQuery(v);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_change_payment_method).clicked(onClickListener);
        aq.id(R.id.btn_delete_current_payment_method).clicked(onClickListener);

        Bundle b = getArguments();
        if(b != null) {
            // The mode arrives as an integer and is converted back into the enum. gotoCreditCard
            // passes it on.
            mMode = Enums.PaymentMethodRegistrationMode.fromInteger(b.getInt("type"));
            mParamsContainerJson = b.getString("params_container", null);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid must be found before showOptions, which sets its adapter.
        gridview = (GridView)aq.id(R.id.gridview).getGridView();

        // The user may not be cached. Then userInfo and userData stay null, and showOptions and
        // showCreditCardInfo fall back to their defaults.
        userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            userData = userInfo.getUserData();
            if(userData != null)
                IntegraApp.setSubscriptionMethod(userData.getSuscriptionType());
        }

        showOptions();
        showCreditCardInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargeMenuScreen.getName());
        // Runs on every resume, after onActivityCreated has filled buttonList. The autoForward
        // flag keeps the jump from repeating.
        checkAutoForward();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Back goes to the home screen and menu opens the slide menu. The delete button first
            // asks for confirmation.
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
            else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
            else if (id == R.id.btn_delete_current_payment_method) {
                deleteCurrentPaymentMethod();
            }
        }
    };

  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. Cancelled or failed results are just logged with
        // their codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 2 is the one gotoRechargeQR uses to start the scanner.
                case 2:
                    // A message flag opens the code-entry screen only when ticket numbers are
                    // enabled, and otherwise does nothing. The code-fragment flag always opens it.
                    // Anything else is treated as scanned data and sent to the server.
                    if (data.getBooleanExtra("extra_show_message", false)) {
                        if(AppConfigurationManager.getInstance().getConfiguration().isTickNumEnabled())
                            ((FragmentsSwitcher)getActivity()).switchFragment(new UserRechargeCodeFragment());
                    }
                    else if (data.getBooleanExtra("extra_goto_code_fragment", false)) {
                        ((FragmentsSwitcher)getActivity()).switchFragment(new UserRechargeCodeFragment());
                    }
                    else {
                        queryRecharge(1, data.getStringExtra("extra_scanned_data"));
                    }
                    break;
                default:
                    //this is not for us
                    break;
            }
        }
        else {
            Log.w(TAG, "Activity with code " + requestCode + " returned " + resultCode);
        }
    }

    /**
     * Holds option identifier strings in the order they appear in the grid. showOptions rebuilds
     * it, the adapter shares the same list object, and checkAutoForward inspects it.
     */
    ArrayList<String> buttonList;
    /**
     * Rebuilds the option rows from the user's payment state and configuration flags, then
     * installs a fresh adapter. It is called on creation and again after a card is deleted.
     */
    private void showOptions() {
        buttonList = new ArrayList<>();

	    // This default applies when no user data is loaded. It is kept only if it matches none of
	    // the three card-based values, so then no change-card row is added.
	    int paymentMethod = UserInfo.ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue();
        if(userData!= null) {
            userHasPaymentMethod = !userData.userWithoutPaymentMethod();
            userIsPerTransactionSubscription = userData.isPerTransactionSuscription();
	        paymentMethod = userData.paymentMethod;
        }
        // Any of the three card-based payment methods means a card is on file, so the change-card
        // row is offered.
        if(paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue() ||
          paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue() ||
          paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD.getValue())
            buttonList.add(Enums.eRechargeMenuOptions.CHANGE_CREDIT_CARD.getValue());

        // The QR row needs both QR and code recharge enabled. If either flag is off, the row is
        // hidden.
        if(configuration.isRechQREnabled() && configuration.isRechCodeEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_QR.getValue());
        }
        // A recharge-by-amount row is offered only to non-per-transaction users who have a payment
        // method and when default recharge values are enabled.
        if (!userIsPerTransactionSubscription && configuration.isRechDefEnabled() && userHasPaymentMethod) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_AMOUNT.getValue());
        }
        // The add-card row appears only when the user has no payment method, so it and the amount
        // row never show together.
        if (configuration.isAddNewCardEnabled() && !userHasPaymentMethod) {
            buttonList.add(Enums.eRechargeMenuOptions.ADD_CREDIT_CARD.getValue());
        }
        if(configuration.isFundTransferEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.TRANSFER.getValue());
        }
        if(configuration.isRechPaypalEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.PAYPAL.getValue());
        }
        if(configuration.isRechOxxoEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_OXXO.getValue());
        }
        if(configuration.isRechFarmaciasAhorroEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_FARMACIAS_AHORRO.getValue());
        }
        if(configuration.isRechFarmaciasBenavidesEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_FARMACIAS_BENAVIDES.getValue());
        }

        if(configuration.isRechSevenElevenEnabled()) {
            buttonList.add(Enums.eRechargeMenuOptions.RECHARGE_SEVEN_ELEVEN.getValue());
        }

        // Each matching entry in the main-menu list adds its own row, so two entries for the same
        // provider would give two rows.
        mPaymentDataList = CityDataSaver.getInstance().getCityData().creditCardsData;
        if(mPaymentDataList != null) {
            List<QueryLoginCityResponse.CCPaymentData> paymentDataList = mPaymentDataList.getPaymentDataListToShowInMainMenu();
            for(QueryLoginCityResponse.CCPaymentData ccPaymentData:paymentDataList) {
                if(ccPaymentData.ccprovider == Enums.CreditCardProvider.PARKEA_P2C.getValue()) {
                    buttonList.add(Enums.eRechargeMenuOptions.CREDIT_CARD_PARKEA_P2C.getValue());
                }
            }
        }

        // A new adapter replaces any earlier one, so a second call, after deletion, fully redraws
        // the grid.
        GridAdapter grid = new GridAdapter(buttonList, mPaymentDataList);
        gridview.setAdapter(grid);
    }

    /**
     * Returns the city card entry for a provider, or null when there are no entries or no match.
     */
    private QueryLoginCityResponse.CCPaymentData getPaymentData(int ccProvider) {
        if(mPaymentDataList == null)
            return null;

        return mPaymentDataList.getWithCCProvider(ccProvider);
    }

    /**
     * Adapts the option strings to grid rows. The list is the same object as buttonList. Card data
     * is used only to title the provider row.
     */
    public class GridAdapter extends BaseAdapter {
        ArrayList<String> list;
        QueryLoginCityResponse.CCPaymentsData ccPaymentsData;


        public GridAdapter(ArrayList<String> buttonList, QueryLoginCityResponse.CCPaymentsData ccPaymentsData) {
            list = buttonList;
            this.ccPaymentsData = ccPaymentsData;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Items and ids are not used. Clicks are attached to each row view in getView.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = getActivity();
            ViewHolder viewHolder;

            // A row layout is inflated only when there is no recycled view. Its child views are
            // cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.menu_option_row_tall, null);
                viewHolder = new ViewHolder();

                FontManager.overrideFonts(convertView);

                viewHolder.itemTitle = (TextView)convertView.findViewById(R.id.item_title);
                viewHolder.itemSubtitle = (TextView)convertView.findViewById(R.id.item_subtitle);
                viewHolder.itemImage = (ImageView)convertView.findViewById(R.id.item_image);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            final String s = list.get(position);

            // The click listener is set on every bind because a recycled row may have shown a
            // different option.
            convertView.setOnClickListener(v->gotoOption(Enums.eRechargeMenuOptions.fromString(s)));
            if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_QR.getValue())) {
                viewHolder.itemTitle.setText(R.string.recharge_coupons_title);
                viewHolder.itemSubtitle.setText(R.string.recharge_qr_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_coupons);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_AMOUNT.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_menu_recharge_with_amount);
                viewHolder.itemSubtitle.setText(R.string.recharge_credit_card_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_recharge_credit_card);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.ADD_CREDIT_CARD.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_add_new_card);
                viewHolder.itemSubtitle.setText(R.string.change_credit_card_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_addcard);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.TRANSFER.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_menu_transfer_funds);
                viewHolder.itemSubtitle.setText(R.string.recharge_transfer_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_transfer);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.CHANGE_CREDIT_CARD.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_menu_change_card);
                viewHolder.itemSubtitle.setText(R.string.change_credit_card_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_addcard);
            }

            else if(s.equals(Enums.eRechargeMenuOptions.PAYPAL.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_paypal);
                viewHolder.itemSubtitle.setText(R.string.recharge_paypal_subtitle);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_paypal);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_OXXO.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_oxxo);
                viewHolder.itemSubtitle.setText(R.string.recharge_oxxo_subtite);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_menu_oxxo);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_FARMACIAS_AHORRO.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_farmacias_ahorro);
                viewHolder.itemSubtitle.setText(R.string.recharge_farmacias_ahorro_subtite);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_farmacias_ahorro_menu);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_FARMACIAS_BENAVIDES.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_farmacias_benavides);
                viewHolder.itemSubtitle.setText(R.string.recharge_farmacias_benavides_subtite);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_farmacias_benavides_menu);
            }
            else if(s.equals(Enums.eRechargeMenuOptions.RECHARGE_SEVEN_ELEVEN.getValue())) {
                viewHolder.itemTitle.setText(R.string.urech_seven_eleven);
                viewHolder.itemSubtitle.setText(R.string.recharge_seven_eleven_subtite);
                viewHolder.itemImage.setImageResource(R.drawable.ic_recharge_seven_eleven_menu);
            }

            else if(s.equals(Enums.eRechargeMenuOptions.CREDIT_CARD_PARKEA_P2C.getValue())) {
                // Fallbacks for the provider row: empty texts and the add-card icon, used when no
                // card data is available.
                String title = "";
                String subtitle = "";
                int resource = R.drawable.ic_recharge_menu_addcard;
                QueryLoginCityResponse.CCPaymentData ccPaymentData = ccPaymentsData != null? ccPaymentsData.getWithCCProvider(Enums.CreditCardProvider.PARKEA_P2C.getValue()): null;
                if(ccPaymentsData != null) {
                    title =  ccPaymentData.title;
                    subtitle = ccPaymentData.description;
                    // The icon name from the city data is mapped to a drawable by UiUtils.
                    resource = UiUtils.getCreditCardTypeImage(ccPaymentData.icon);
                }

                viewHolder.itemTitle.setText(title);
                viewHolder.itemSubtitle.setText(subtitle);
                viewHolder.itemImage.setImageResource(resource);
            }

            return convertView;
        }

        public class ViewHolder {
            TextView itemTitle;
            TextView itemSubtitle;
            ImageView itemImage;
        }
    }

    /**
     * Dispatches a tapped or auto-forwarded option to its handler. An option without a case here
     * does nothing.
     */
    private void gotoOption(Enums.eRechargeMenuOptions eRechargeOptions) {
        switch (eRechargeOptions) {
            case RECHARGE_QR:
                gotoRechargeQR();
                break;
            case RECHARGE_AMOUNT:
                gotoRechargeAmount();
                break;
            case ADD_CREDIT_CARD:
                gotoAddCreditCard();
                break;
            case TRANSFER:
                gotoTransfer();
                break;
            case CHANGE_CREDIT_CARD:
                gotoChangeCreditCard();
                break;
            case PAYPAL:
                gotoPaypal();
                break;
            case RECHARGE_OXXO:
                gotoRechargeOxxo();
                break;
            case RECHARGE_FARMACIAS_AHORRO:
                gotoRechargeFarmaciasAhorro();
                break;
            case RECHARGE_FARMACIAS_BENAVIDES:
                gotoRechargeFarmaciasBenavides();
                break;
            case RECHARGE_SEVEN_ELEVEN:
                gotoRechargeSevenEleven();
                break;
            case CREDIT_CARD_PARKEA_P2C:
                gotoCreditCard(Enums.CreditCardProvider.PARKEA_P2C.getValue());
                break;
        }
    }

    /**
     * Starts the per-transaction explanation for a city card provider. The amount is the
     * provider's default recharge value, with the user's currency and subscription type. It does
     * nothing when the provider has no entry.
     */
    private void gotoCreditCard(int provider) {
        QueryLoginCityResponse.CCPaymentData paymentData = getPaymentData(provider);
        if(paymentData == null)
            return;
        // userInfo must be non-null here. The provider row that leads here is drawn only after
        // onActivityCreated has loaded the user.
        UserRechargeFragment.goToPerTransactionExplanation(mParamsContainerJson, paymentData.rechargeDefaultValue, userInfo.getCurrency(),
                userInfo.getUserData().getSuscriptionType(), mMode, paymentData.ccprovider, getActivity());
    }

    /**
     * Asks the server for the balance at the current location. On result 1 it writes the balance,
     * currency and a timestamp into the cached user and saves it. A detached fragment skips all UI
     * work.
     */
    private void updateUserBalance() {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.urech_updating_balance), activity);

        Location locationForRequest =LocationSmartManager.getInstance().getLocation();
        IntegraApiClient parkingApiClient = new IntegraApiClient(activity);
        parkingApiClient.getUserBalanceQuery(locationForRequest, new IntegraBaseApiClient.ApiCallback<GetUserBalanceQueryResponse>() {

            @Override
            public void callback(GetUserBalanceQueryResponse result) {
                if(isAdded()) {
                    if (result.result == 1) {//Success: refresh saved UserInfo
                        UserInfo userInfo = UserModel.single().getUserInfo();
                        userInfo.setBalance(result.balance);
                        userInfo.setBalanceCurrency(result.currencyId);
                        // The timestamp records when the balance was last refreshed locally.
                        userInfo.setBalanceTimeStamp(DateTimeUtils.getPlainCurrentDate());
                        UserModel.single().saveUserInfo(userInfo);
                    }

                    aq.dismiss(pd);
                    Toast.showToast(activity, R.string.urech_updated_balance);
                }
            }

            @Override
            public void error() {
                if(isAdded()) {
                    aq.dismiss(pd);
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });

    }


    /**
     * Shows the card on file and the balance. Card details are read from the city data's user card
     * entry, but only when user data exists.
     */
    private void showCreditCardInfo() {
        UserInfo userInfo = UserModel.single().getUserInfo();
        QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        UserDataCommon userData =  userInfo!=null? userInfo.getUserData():  null;
        String strPan = "";
        int paymentMethodValue = UserInfo.ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue();
        String creditCardTypeString = "";
	    boolean bPSPaymentMode = false;
        // Without user data, the PAN stays empty, and the payment method default hides the card
        // section below.
        if(userData != null)  {
            strPan = creditCardData.creditCardPan;
	        paymentMethodValue = userData.paymentMethod;
            creditCardTypeString = creditCardData.creditCardType;
	        bPSPaymentMode = userData.isPerTransactionSuscription();
        }

        // An empty PAN is replaced by a fully masked placeholder so the layout never shows a blank
        // card number.
        if(TextUtils.isEmpty(strPan)) {
            strPan = "**** **** **** ****";
        }

        // Uses the same three card-based payment methods as showOptions to decide whether the card
        // row is visible.
        if(paymentMethodValue == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue() ||
                        paymentMethodValue == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue() ||
                        paymentMethodValue == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD.getValue()) {
            aq.id(R.id.linear_layout_current_payment_method).visible();
            // The change-payment button is hidden in both branches, so changing the card is done
            // only through the grid row.
            aq.id(R.id.btn_change_payment_method).gone();
            aq.id(R.id.tv_credit_card_pan).text(strPan);
            int creditcardId = UiUtils.getCreditCardImage(creditCardTypeString);
            aq.id(R.id.iv_credit_card_type).getImageView().setImageResource(creditcardId);
        } else {
            aq.id(R.id.linear_layout_current_payment_method).gone();
            aq.id(R.id.btn_change_payment_method).gone();
        }

        int balance = UserModel.single().getUserInfo().getBalance();
        // Example: a balance of 0 for a per-transaction user hides the container. A balance of 0
        // for a prepayment user still shows a formatted zero.
        if(balance == 0 && bPSPaymentMode) {
            //Hide the balance for a per-transaction user without balance
            aq.id(R.id.balance_container).gone();
        }
        else {
            aq.id(R.id.tv_user_balance).text(UiUtils.formatMoney(balance));
        }
    }

    /**
     * Builds a two-button confirmation. Labels and listeners are matched by index: confirm runs
     * deletePaymentMethod, and cancel does nothing. The message includes the stored card PAN.
     */
    private void deleteCurrentPaymentMethod() {
        List<String> stringList = new ArrayList<>();
        stringList.add(getString(R.string.confirm));
        stringList.add(getString(R.string.cancel));
        List<View.OnClickListener> clickListenerList = new ArrayList<>();
        clickListenerList.add(v -> deletePaymentMethod());
        clickListenerList.add((v)-> {});
        QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        Toast.showToastVertical(String.format(getString(R.string.upps_remove_credit_card_confirmation_message), creditCardData.creditCardPan),
                null,
                getActivity(),
                "",
                clickListenerList, stringList);
    }

    /**
     * This method will call the corresponding REST API method to delete current CC data.
     */
    private void deletePaymentMethod() {
        // The progress dialog stays up through both requests. On a successful delete it is
        // dismissed only when the follow-up user info refresh reports back.
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show("", activity);

        IntegraApiClient parkingApiClient = new IntegraApiClient(activity);
        parkingApiClient.deleteUserCCData(new IntegraBaseApiClient.ApiCallback<DeleteUserCCDataResponse>() {
            @Override
            public void callback(DeleteUserCCDataResponse result) {

                if (!isAdded())
                    return;

                int resultValue = result.result;
                if (resultValue == 1) {

                    // The payment method is cleared locally and saved before the server refresh.
                    // Redrawing at once makes the add-card row and the hidden card section appear.
                    userData.clearPaymentMethod();
                    UserModel.single().saveUserInfo(userInfo);
                    showOptions();
                    showCreditCardInfo();
                    IntegraApiClient parkingApiClient = new IntegraApiClient(activity);
                    // Refreshes the full user info from the server. On result 1 the response is
                    // saved even if the fragment is no longer attached, because saving comes
                    // before the isAdded check.
                    parkingApiClient.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
                        @Override
                        public void callback(UpdateInfoQueryResponse response) {
                            if(response.result == 1) {//Success: refresh saved UserInfo
                                UserModel.single().saveUserInfo(response);
                            }
                            if (!isAdded())
                                return;
                            aq.dismiss(pd);
                            // Hides the balance progress indicator once the refreshed data has
                            // arrived.
                            aq.id(R.id.progress_balance_update).invisible();
                        }

                        @Override
                        public void error() {
                            aq.dismiss(pd);
                        }
                    });

                } else {
                    // The server refused the deletion. The mapped error message is shown and the
                    // local data stays unchanged.
                    aq.dismiss(pd);
                    Toast.showToast(activity, UiUtils.getErrorMessageId(resultValue));
                }
            }

            @Override
            public void error() {
                if (!isAdded())
                    return;
                aq.dismiss(pd);
                Toast.showToast(activity, R.string.error_server);
            }
        });
    }

    /**
     * Sends a recharge code with its type to the server and hands the response, whatever its
     * result, to the summary screen. The code and type are captured for the callback.
     */
    private void queryRecharge(int type, String data) {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
        final String rechargeCode = data;
        final int rechargeType = type;
        IntegraApiClient integraApiClient = new IntegraApiClient(activity);
        integraApiClient.queryRecharge(type, data, new IntegraBaseApiClient.ApiCallback<QueryRechargeResponse>() {
            @Override
            public void callback(final QueryRechargeResponse result) {
                if(!isAdded())
                    return;
                aq.dismiss(pd);
                UserRechargeSummaryFragment fr = new UserRechargeSummaryFragment();
                // The summary fragment gets the original code, the server response and the type,
                // so it can show the outcome.
                fr.setArguments(UserRechargeSummaryFragment.fillArgs(rechargeCode, result, rechargeType));
                ((FragmentsSwitcher)activity).switchFragment(fr);
            }

            @Override
            public void error() {
                if(!isAdded())
                    return;
                aq.dismiss(pd);
                Toast.showToast(activity, R.string.error_server);
            }
        });
    }

    /**
     * Per-transaction users go to the card call in CARD_CHANGE mode as a last transaction, which
     * skips the recharge-menu branch. Others see a message screen built around the card
     * replacement explanation, with title, text, icon and confirm resources. userData must be
     * loaded here.
     */
    private void goToCardReplacement() {
        final UserAccount userAccount = configureUserAccount();

        if(userData.isPerTransactionSuscription()) {
            goToCardCallFragment(null, null, userAccount.subscriptionType,
             getActivity(), Enums.PaymentMethodRegistrationMode.CARD_CHANGE, true,
                    "payPayRecharge");
        }
        else {
            ((FragmentsSwitcher) getActivity()).switchFragment(CustomMessagesWithButtonFragment.getFragment(
                    new CardReplacementExplanationFragment(), R.string.urech_menu_change_card, R.string
                            .To_validate_your_new_bank_card, 0, R.drawable.ic_credit_card_add, R.string
                            .confirm));
        }
    }

    private void gotoAddCreditCard() {
        Activity activity = getActivity();
        // Passing true as the last-transaction flag means the new menu, if used, opens the card
        // menu rather than another recharge menu.
        UserRechargeFragment.goToAddCreditCardNew( userInfo, userData, true, activity);
    }

    /**
     * This and the store-payment handlers below open their own recharge screens. Each does nothing
     * when the fragment is no longer attached to an activity.
     */
    private void gotoTransfer() {
        Activity activity = getActivity();
        if( activity != null){
            UserTransferMoneyFragment fr = new UserTransferMoneyFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }

    private void gotoChangeCreditCard() {
        goToCardReplacement();
    }

    private void gotoPaypal() {
        Activity activity = getActivity();
        if( activity != null){
            UserRechargePayPalFragment fr = new UserRechargePayPalFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }

    private void gotoRechargeOxxo() {
        Activity activity = getActivity();
        if( activity != null){
            UserRechargeOxxoFragment fr = new UserRechargeOxxoFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }

    private void gotoRechargeFarmaciasAhorro() {
        Activity activity = getActivity();
        if( activity != null){
            UserRechargeFarmaciasAhorroFragment fr = new UserRechargeFarmaciasAhorroFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }
    private void gotoRechargeFarmaciasBenavides() {
        Activity activity = getActivity();
        if( activity != null){
            UserRechargeFarmaciasBenavidesFragment fr = new UserRechargeFarmaciasBenavidesFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }
    private void gotoRechargeSevenEleven() {
        Activity activity = getActivity();
        if( activity != null){
            UserRechargeSevenElevenFragment fr = new UserRechargeSevenElevenFragment();
            ((FragmentsSwitcher)activity).switchFragment(fr);
        }
    }

    /** Launch QR Recharge scan activity */
    private void gotoRechargeQR() {
		FragmentActivity activity = getActivity();
        // The action string tells the scanner which kind of code to scan. The result returns
        // through onActivityResult with request code 2.
        Intent qrIntent = new Intent(activity, QRScanActivity.class);
        qrIntent.setAction("scan_recharge_code");
		startActivityForResult(qrIntent, 2);
    }

    /** Open recharge amount fragment */
    private void gotoRechargeAmount() {
        // Returns quietly when detached. Otherwise it opens the amount screen built by
        // UserBuyCreditFragment.getInstance.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        UserBuyCreditFragment f = UserBuyCreditFragment.getInstance(0);
        ((FragmentsSwitcher)activity).switchFragment(f);
    }

    /**
     * Set once the screen has auto-forwarded. Nothing in this class clears it, so the jump happens
     * at most once per fragment instance.
     */
    private boolean autoForward;

    private void doAutoForward(Enums.eRechargeMenuOptions eRechargeOptions) {
        autoForward = true;
        gotoOption(eRechargeOptions);
    }

    /**
     * Example: a user with no payment method whose only row is add-card is sent straight into that
     * flow on the first resume. Returning to this screen later shows the one-row menu instead of
     * jumping again.
     */
    private void checkAutoForward() {
        if (buttonList != null
                && buttonList.size() == 1
                && !userHasPaymentMethod
                && !autoForward) {
            doAutoForward(Enums.eRechargeMenuOptions.fromString(buttonList.get(0)));
        }
    }
}
