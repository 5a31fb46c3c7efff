/*
 * Shows a progress view while a newly entered payment method is sent to the server, then moves to
 * a success or error screen. getFragment packs mode, provider and optional amounts into the
 * arguments, onCreateView reads them back, and onActivityCreated loads the stored account before
 * starting the flow. After a one-second delay the provider switch picks, by mode, either the
 * new-user registration call or the card replacement call. On success each call refreshes user
 * info with a second request before navigating. The fields mode, provider, args and aq are shared
 * by all these steps, and every network callback checks isAdded before touching the UI.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.ChangeCardResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyCCDataNewUserResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.controlBase.RetryFragment;
import com.welreria.library.model.ParkingOffstreetParamsContainer;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.FontManager;

/**
 * Extends RetryFragment to use its retry flag, which onResume checks to rerun the request.
 */
public class ChargeAuthorizedFragment extends RetryFragment {

    private final String TAG = "ChargeAuthorizedFragment";

    /**
     * AQuery bound to the inflated view in onCreateView. All UI updates go through it, including
     * hiding the progress view in callbacks, and it is also handed to the ticket-payment follow-up
     * query.
     */
    private AQuery aq;
    /**
     * Registration context read from the arguments. It decides which API call a provider uses and
     * where switchToSuccessScreen navigates. It stays null when there were no arguments, and
     * onActivityCreated then stops the flow.
     */
    private Enums.PaymentMethodRegistrationMode mode;
    /**
     * Selects both the layout customization and the per-provider dispatch in startConfirmUserData.
     */
    private Enums.CreditCardProvider provider;
    /**
     * Argument keys written by getFragment and read back in onCreateView. The two optional amount
     * keys are written only when a value was given.
     */
    private static final String PARAM_MODE = "param_mode";
    private static final String PARAM_PROVIDER = "param_provider";
    private static final String PARAM_QUANTITY_BASE = "param_quantity_base";
    private static final String PARAM_SUBSCRIPTION_TYPE = "subscription_type";
    /**
     * Loaded from UserAccountSaver in onActivityCreated, before any request runs. Both API calls
     * pass it, and the new-user call also reads its signup_guid.
     */
    private UserAccount userAccount;
    /**
     * Arguments kept from onCreateView so that onResume can rerun the flow and
     * switchToSuccessScreen can read the stored params_container JSON.
     */
    private Bundle args;
    /**
     * These start as null, but onCreateView overwrites them with Bundle.getInt, which yields 0 for
     * an absent key. After creation, a missing amount or subscription type is therefore 0 rather
     * than null.
     */
    private Integer quantity_base = null;
    private Integer subscriptionType = null;

    /**
     * Restores the parking screen the user was on before adding a payment method. The
     * params_container string is parsed with Gson into a ParkingParamsContainer, and its latest
     * visited fragment name serves as a back-stack marker, defaulting to payPayRecharge when
     * empty. The activity must implement FragmentsSwitcher, as the cast requires.
     */
    public static void returnToParkingOperation(Bundle args, Activity activity) {
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
        if (args != null && args.containsKey("params_container")) {
            Gson gson = new Gson();
            String parkingOperationParams = args.getString("params_container");
            ParkingParamsContainer paramsContainer = gson.fromJson(parkingOperationParams, ParkingParamsContainer.class);
            AppConfigurationManager.AppConfiguration c = AppConfigurationManager.getInstance().getConfiguration();

            String latestVisitedFragment = paramsContainer.getLatestFragmentVisited();
            latestVisitedFragment = TextUtils.isEmpty(latestVisitedFragment) ? "payPayRecharge" : latestVisitedFragment;
            // backBeforeMarker reports false when it could not go back to that marker; the parking
            // container marker is then used as a fallback.
            if (!fragmentsSwitcher.backBeforeMarker(latestVisitedFragment)) {
                fragmentsSwitcher.backBeforeMarker("parkingContainer");
            }
            // Only these two marker names trigger a follow-up. For any other marker, including the
            // payPayRecharge default, the method ends after the back navigation.
            if (latestVisitedFragment.equals("payParkingRechargeAfterTariff")) {
                BaseFragment fragment;
                // The configuration's onAir flag chooses the near-configuration screen over tariff
                // selection. Either screen gets the same arguments before the tariff query runs
                // with the parsed container.
                if (c.onAir) {
                    fragment = new UserParkSelectNearConfigurationFragment();
                } else {
                    fragment = new UserParkTariffSelectionFragment();
                }
                fragment.setArguments(args);
                fragmentsSwitcher.switchFragment(fragment);

                UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(paramsContainer, activity);
            } else if (latestVisitedFragment.equals("payParkingRechargeAfterWheel")) {
                UserParkSelectTimeWheelFragment.gotoWheelConfirmation(paramsContainer, activity);
            }

        } else {
            // Without stored parameters there is no operation to resume, so the user is sent home.
            fragmentsSwitcher.gotoHome();
        }
    }

    /**
     * Builds the fragment by writing mode and provider as integer values into the caller's Bundle,
     * which is modified in place and must not be null. Mode and provider must also be non-null,
     * since getValue is called on them. Null amounts are simply not written: for example,
     * quantity_base null with subscriptionType 3 stores only the subscription key.
     */
    public static ChargeAuthorizedFragment getFragment(Bundle args, Integer quantity_base, Integer subscriptionType, Enums.PaymentMethodRegistrationMode mode, Enums.CreditCardProvider provider) {
        ChargeAuthorizedFragment f = new ChargeAuthorizedFragment();
        args.putInt(PARAM_MODE, mode.getValue());
        args.putInt(PARAM_PROVIDER, provider.getValue());
        if (quantity_base != null)
            args.putInt(PARAM_QUANTITY_BASE, quantity_base);
        if (subscriptionType != null)
            args.putInt(PARAM_SUBSCRIPTION_TYPE, subscriptionType);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fr_charge_authorized, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        args = getArguments();
        // With no arguments, mode and provider stay null, and onActivityCreated later stops before
        // any request.
        if (args != null) {
            // fromInteger turns the stored integers back into the enum values that getFragment
            // wrote.
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(PARAM_MODE));
            provider = Enums.CreditCardProvider.fromInteger(args.getInt(PARAM_PROVIDER));
            quantity_base = args.getInt(PARAM_QUANTITY_BASE);
            subscriptionType = args.getInt(PARAM_SUBSCRIPTION_TYPE);
        }

        // Reports the screen to analytics each time the view is created, including recreation
        // after configuration changes.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ChargeAuthorizedScreen.getName());

        // Runs after provider is read, since the customization depends on it.
        customizeUI();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no mode, none of the dispatch methods can pick a call, so the problem is reported
        // and no request starts.
        if (mode == null) {
            //SHOULD NEVER HAPPEN
            Log.reportNonFatalException("Received unknown mode in ChargeAuthorizedFragment");
            return;
        }

        // The account must be loaded before startConfirmUserData, because both request methods
        // read it.
        userAccount = UserAccountSaver.getInstance().getUserAccount();

        startConfirmUserData(args);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before rerunning so that a later resume does not start a second
        // request.
        if (retry) {
            retry = false;
            startConfirmUserData(args);
        }
    }

    /**
     * Only CHECKOUT_PRO alters the layout; every other provider keeps the default icon and text.
     */
    private void customizeUI() {

        switch (provider) {
            case CHECKOUT_PRO:
                customizeUIForCheckOutPro();
                break;
        }
    }

    /**
     * Swaps the icon, hides the first text line, and replaces the second line with the
     * selected-provider message.
     */
    private void customizeUIForCheckOutPro() {
        aq.id(R.id.imageview_icon).image(R.drawable.ic_recharge_add_mercadopago_big);
        aq.id(R.id.textview_line_1).invisible();
        aq.id(R.id.textview_line_2).text(R.string.mercado_pago_selected);
    }

    /**
     * Shows the progress view, then after one second, on the thread that created the Handler,
     * picks the handler for the current provider. Each provider handler forwards to one of the two
     * request methods. The progress view is hidden only in their callbacks.
     */
    private void startConfirmUserData(final Bundle args) {
        //performing real charge operation
        aq.id(R.id.progress_balance_update).visible();
        //fake delay to display the loading screen
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The switch has no default, so a provider not listed here starts no request.
                switch (provider) {
                    case CHECKOUT_PRO:
                        manageCheckoutPro(args);
                        break;
                    case EKASHU:
                        manageEkashu(args);
                        break;
                    case STRIPE:
                        manageStripe(args);
                        break;
                    case IECISA:
                        manageIecisa(args);
                        break;
                    case MONERIS:
                        manageMoneris(args);
                        break;
                    case TRANSBANK:
                        manageTransbank(args);
                        break;
                    case PAYU:
                        managePayu(args);
                        break;
                    case BSREDSYS:
                        manageBsredsys(args);
                        break;
                    case PAYSAFE:
                        managePaysafe(args);
                        break;
                    case MERCADO_PAGO:
                        manageMercadoPago(args);
                        break;
                    case PAY_MAYA:
                        managePayaMaya(args);
                        break;
                    case WINDCAVE:
                        manageWindcave(args);
                        break;
                    case PARKEA:
                        manageParkea(args);
                        break;
                    case PARKEA_P2C:
                        manageParkeaP2C(args);
                        break;
                    case ALLSECURE:
                        manageAllsecure(args);
                        break;
                    case PAYGATE:
                        managePaygate(args);
                        break;
                }
            }
        }, 1000);
    }

    /**
     * Like most provider handlers here, sends NEW_USER to the registration call and every other
     * listed mode to the card replacement call. A mode not listed starts no request.
     */
    private void managePayu(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageTransbank(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageMoneris(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void managePaysafe(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageEkashu(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageStripe(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageIecisa(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageBsredsys(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    /**
     * Unlike most handlers, this one groups NEW_USER with the other modes, so even a new user goes
     * through the card replacement call.
     */
    private void manageCheckoutPro(Bundle args) {
        switch (mode) {
            case NEW_USER:
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageMercadoPago(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    /**
     * Same routing as the CHECKOUT_PRO handler: every listed mode, NEW_USER included, uses the
     * card replacement call.
     */
    private void managePayaMaya(Bundle args) {
        switch (mode) {
            case NEW_USER:
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageWindcave(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageParkea(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageParkeaP2C(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void manageAllsecure(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    private void managePaygate(Bundle args) {
        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
            case PARKING_OPERATION:
            case OFFSTREET_PARKING_OPERATION:
            case EXTEND_PARKING_OPERATION:
            case TICKET_PAYMENT:
                callCardChange(args);
                break;
        }
    }

    /**
     * Registers the payment method for a signing-up user, passing the stored account's signup_guid
     * along with the amounts and provider. A result of 1 chains a second request for user info,
     * and only when that also returns 1 is the info saved and the success screen shown. Any other
     * result, or an error callback at either step, hides the progress view and opens the error
     * screen. Each callback checks isAdded first, since the fragment may have been removed while a
     * request was pending.
     */
    private void callCardChangeNewUser(final Bundle args) {
        final IntegraApiClient client = new IntegraApiClient(getActivity());

        client.queryCardRegistrationWithTransactionParameters(args, quantity_base, userAccount, userAccount.signup_guid, subscriptionType, provider, new IntegraBaseApiClient.ApiCallback<ModifyCCDataNewUserResponse>() {
            @Override
            public void callback(ModifyCCDataNewUserResponse response) {
                if (isAdded()) {
                    if (response.result == 1) {
                        client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
                            @Override
                            public void callback(UpdateInfoQueryResponse response) {
                                if (isAdded()) {
                                    aq.id(R.id.progress_balance_update).invisible();
                                    if (response.result == 1) {
                                        UserModel.single().saveUserInfo(response);

                                        switchToSuccessScreen();
                                    } else {
                                        //error
                                        goToErrorScreen();
                                    }
                                }
                            }

                            @Override
                            public void error() {
                                if (isAdded()) {
                                    aq.id(R.id.progress_balance_update).invisible();
                                    goToErrorScreen();
                                }
                            }
                        });
                    } else {
                        aq.id(R.id.progress_balance_update).invisible();
                        goToErrorScreen();
                    }
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    //go to error screen
                    aq.id(R.id.progress_balance_update).invisible();
                    goToErrorScreen();
                }
            }
        });
    }

    /**
     * Replaces or adds the card for an existing account. It follows the same two-step success path
     * as callCardChangeNewUser, with one addition: the cached city data is refreshed before
     * navigating.
     */
    private void callCardChange(final Bundle args) {
        final IntegraApiClient client = new IntegraApiClient(getActivity());

        client.queryCardReplacementWithTransactionParameters(args, quantity_base, userAccount, subscriptionType, provider, new IntegraBaseApiClient.ApiCallback<ChangeCardResponse>() {
            @Override
            public void callback(ChangeCardResponse response) {
                if (isAdded()) {
                    if (response.result == 1) {
                        client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
                            @Override
                            public void callback(UpdateInfoQueryResponse response) {
                                if (isAdded()) {
                                    aq.id(R.id.progress_balance_update).invisible();
                                    if (response.result == 1) {
                                        UserModel.single().saveUserInfo(response);

                                        // Copies the freshly saved user data into the stored city
                                        // data and saves it back, so both cached copies hold the
                                        // same user data.
                                        QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();
                                        queryLoginCityResponse.setUserData(UserModel.single().getUserInfo().getUserData());
                                        CityDataSaver.getInstance().saveCityData(queryLoginCityResponse);

                                        switchToSuccessScreen();
                                    } else {
                                        //error
                                        goToErrorScreen();
                                    }
                                }
                            }

                            @Override
                            public void error() {
                                if (isAdded()) {
                                    aq.id(R.id.progress_balance_update).invisible();
                                    goToErrorScreen();
                                }
                            }
                        });
                    } else {
                        //error
                        if (response.result == -58) {
                            // For result -58, the transaction id comes from the first of the two
                            // transaction id arguments that is present. It is reported before the
                            // error screen opens, and it is null when neither argument exists.
                            String transactionID = args.getString("stripe_transaction_id") != null ? args.getString("stripe_transaction_id") : args.getString(("ekashu_transaction_id"));
                            Log.reportNonFatalException("TRANSACTION ID ERROR: " + transactionID);
                        }

                        aq.id(R.id.progress_balance_update).invisible();
                        goToErrorScreen();
                    }
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    //go to error screen
                    aq.id(R.id.progress_balance_update).invisible();
                    goToErrorScreen();
                }
            }
        });
    }

    /**
     * Chooses the next screen by mode: the account-created screen for NEW_USER, home for card
     * change or new card, and back into the interrupted flow for the parking, offstreet, extension
     * and ticket modes. Nothing happens if the fragment is no longer attached to an activity.
     */
    private void switchToSuccessScreen() {
        Activity a = getActivity();
        if (a != null) {
            FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) a;

            if (mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {
                fragmentsSwitcher.switchFragment(new AccountCreatedFragment(), false);
            } else if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE || mode == Enums.PaymentMethodRegistrationMode.NEW_CARD) {
                fragmentsSwitcher.gotoHome();
            } else if (mode == Enums.PaymentMethodRegistrationMode.PARKING_OPERATION) {
                returnToParkingOperation(args, a);
            } else if (mode == Enums.PaymentMethodRegistrationMode.OFFSTREET_PARKING_OPERATION) {
                //we are back to PayRecharge so go back to the parking/ticket container
                fragmentsSwitcher.backBeforeMarker("payPayRecharge");
                // The offstreet request is repeated from the stored ticket id, zone id and plate.
                // If the arguments or the parsed container are missing, the user is left just
                // before payPayRecharge with no new request.
                if (args != null && args.containsKey("params_container")) {
                    Gson gson = new Gson();
                    String parkingOperationParams = args.getString("params_container");
                    ParkingOffstreetParamsContainer paramsContainer = gson.fromJson(parkingOperationParams, ParkingOffstreetParamsContainer.class);
                    if (paramsContainer != null) {
                        UserParkOffstreetTicketNumberFragment.doRequest(paramsContainer.getTicketId(), paramsContainer.getOffstreetZoneId(), paramsContainer.getPlateNumber(), a);
                    }
                }
            } else if (mode == Enums.PaymentMethodRegistrationMode.EXTEND_PARKING_OPERATION) {
                //we are back to PayRecharge so go back to the parking/ticket container
                fragmentsSwitcher.backBeforeMarker("payPayRecharge");
            } else if (mode == Enums.PaymentMethodRegistrationMode.TICKET_PAYMENT) {
                //we are back to PayRecharge so go back to the parking/ticket container
                fragmentsSwitcher.backBeforeMarker("payPayRecharge");
                // The fine payment amount is queried again from the stored ticket number, city,
                // plate and notification id. getCityId is unboxed with intValue, so the stored
                // container must carry a city id.
                if (args != null && args.containsKey("params_container")) {
                    Gson gson = new Gson();
                    String parkingOperationParams = args.getString("params_container");
                    TicketParamsContainer paramsContainer = gson.fromJson(parkingOperationParams, TicketParamsContainer.class);
                    if (paramsContainer != null) {
                        TicketNumberFragment.queryFinePaymentQuantity(paramsContainer.getTicketNumber(), paramsContainer.getCityId().intValue(), paramsContainer.getPlate(), paramsContainer.getNotificationId(), a, aq);
                    }
                }
            }
        }
    }

    /**
     * Shows the error screen for the current mode. getActivity is cast without a null check, and
     * every caller reaches this only after isAdded returned true.
     */
    private void goToErrorScreen() {
        ConfirmUserBalanceErrorFragment fragment = ConfirmUserBalanceErrorFragment.getInstance(mode);
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }
}
