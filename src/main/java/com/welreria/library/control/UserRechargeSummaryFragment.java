/*
 * Shows a recharge summary and then either confirms the recharge with the server or hands the
 * payment off to the card-payment flow. Each fillArgs overload packs a Bundle tagged with one
 * eRechargeTime code. onCreateView reads that tag and unpacks the matching keys into fields, and
 * onActivityCreated renders them through showRechargeSummary. The confirm button sends a
 * ConfirmRechargeRequest through doRequest on the code/QR and registered-user paths, and calls
 * goToCardCall on the card-change and unknown-user paths. A static isConfirmationEnabled flag
 * blocks repeat requests; a server result of 3 starts 3DS validation, whose result comes back
 * through onActivityResult and resends the request with the 3DS details.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmRechargeRequest;
import com.telvero.privatelib.api.ConfirmRechargeResponse;
import com.telvero.privatelib.api.GetUserAmountCurrencyResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryRechargeResponse;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;

/**
 * Fragment for the recharge summary screen; its host activity must implement FragmentsSwitcher,
 * because every navigation call casts getActivity() to that type.
 */
public class UserRechargeSummaryFragment extends BaseFragment {

    public static final String TAG = "UserRechargeSummaryFragment";

    /**
     * Bundle keys shared by the fillArgs builders and onCreateView. The parameters container is
     * written and read under the literal key "params_container" instead of a constant.
     */
    public static final String EXTRA_USER_AMOUNT_CURRENCY_INFO = "user_amount_currency_info";

    public static final String EXTRA_RECHARGE_AMOUNT = "recharge_amount";
    public static final String EXTRA_RECHARGE_AMOUNT_BASE = "recharge_amount_base";

    public static final String EXTRA_AMOUNT_TO_BE_RECHARGED = "amount_to_be_recharged";
    public static final String EXTRA_BONIFICATION_AMOUNT = "bonification_amount";
    public static final String EXTRA_AUTO_RECHARGE_AMOUNT = "auto_recharge_amount";
    public static final String EXTRA_MIN_AMOUNT = "min_amount";
    public static final String EXTRA_RECHARGE_AUTO = "recharge_auto";
    public static final String EXTRA_RECHARGE_INFO = "recharge_info";
    public static final String EXTRA_RECHARGE_CODE = "recharge_code";
    public static final String EXTRA_RECHARGE_TYPE = "recharge_type";
    public static final String EXTRA_RECHARGE_TIME = "recharge_time";


    public static final String EXTRA_RECH_DEF_VALUE = "recharge_def_value";
    public static final String EXTRA_RECH_DEF_VALUE_BASE = "recharge_def_value_base";

    public static final String EXTRA_RECH_FEE_VALUE = "recharge_fee_value";
    public static final String EXTRA_RECH_TAX_VALUE = "recharge_tax_value";
    public static final String EXTRA_RECH_SUBTOTAL_VALUE = "recharge_subtotal_value";
    public static final String EXTRA_RECH_CURRENCY= "recharge_currency";
    public static final String EXTRA_RECH_REGISTRATION_MODE = "recharge_registration_mode";

    public static final String EXTRA_SUBSCRIPTION_TYPE = "subscription_type";

    /**
     * Set only on the unknown-user path. When it is null, goToCardCall falls back to the
     * subscription type in the user profile.
     */
    private Integer _subscriptionType;
    private GetUserAmountCurrencyResponse userAmountCurrencyResponse;
    private Integer _rechDefValue;
    private Integer _rechDefValueBase;
    private Integer _rechFeeValue;
    private Integer _rechTaxValue;
    private Integer _rechSubTotalValue;
    /**
     * Decoded from EXTRA_RECHARGE_TIME in onCreateView. It selects which bundle keys are read and
     * which summary layout showRechargeSummary builds.
     */
    private eRechargeTime _rechargeTime;
    /**
     * When non-null, a successful confirmation returns to the "parkingContainer" marker with this
     * string instead of showing a receipt. It is also passed on to the card-payment flow.
     */
    private String paramsContainer = null;
    private String _rechargeCurrency;
    private Enums.PaymentMethodRegistrationMode _registrationMode;


    // General
    private AQuery aq;
    private IntegraApiClient client;
    /**
     * Its meaning depends on the path. For code/QR it is the coupon value, for a registered user
     * the card amount, and for a card change the figure shown as the total. doRequest sends it as
     * the recharge amount.
     */
    private int rechargeAmount;
    private int rechargeAmountBase;
    private int amountToBeRecharged;
    private int bonificationAmount;
    /**
     * Supplies rechargeId to the confirm request and the result code that onActivityCreated
     * checks. It is null on the card-change and unknown-user paths.
     */
    private QueryRechargeResponse rechargeInfo;
    private String rechargeCode;
    private Integer rechargeType;
    private Boolean isAutoRechargeEnabled;
    private Integer autoRechargeAmount;
    private Integer minAmount;
    private String creditCardType;
    private String creditCardPan;

    /**
     * Static, so every instance of this fragment shares it. detectCoordinatesAndDoRequest clears
     * it before sending, so further taps do nothing until a failure branch, a non-OK 3DS result or
     * a new onCreateView sets it back to true.
     */
    private static Boolean isConfirmationEnabled = true;


    /**
     * Integer codes stored in the bundle under EXTRA_RECHARGE_TIME. Each fillArgs overload writes
     * one fixed code, which tells onCreateView which set of keys to read.
     */
    public enum eRechargeTime {
        eRechargeWithRegisteredUser(1),
        eRechargeWithUnknownUser(2),
        eRechargeWithCardChange(3),
        eRechargeWithCodeOrQR(4);

        private int value;

        eRechargeTime(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Maps 1 to 4 back to the constants. Any other value returns null, including the 0 that
         * Bundle.getInt gives for a missing key.
         */
        public static eRechargeTime fromInteger(int value) {
            switch (value) {
                case 1:
                    return eRechargeWithRegisteredUser;
                case 2:
                    return eRechargeWithUnknownUser;
                case 3:
                    return eRechargeWithCardChange;
                case 4:
                    return eRechargeWithCodeOrQR;
            }

            return null;
        }
    }

    /**
     * Code/QR path. No amount is stored, because onCreateView takes it from rechargeInfo.coupVal.
     * EXTRA_RECHARGE_AUTO is not written, so auto-recharge reads back as false.
     */
    public static Bundle fillArgs(String rechargeCode, QueryRechargeResponse rechargeInfo, int rechargeType) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_RECHARGE_CODE, rechargeCode);
        bundle.putSerializable(EXTRA_RECHARGE_INFO, rechargeInfo);
        bundle.putInt(EXTRA_RECHARGE_TYPE, rechargeType);
        bundle.putInt(EXTRA_RECHARGE_TIME, eRechargeTime.eRechargeWithCodeOrQR.getValue());

        return bundle;
    }

    /**
     * Registered-user path. Note the key mapping: rechargeAmountCard goes under
     * EXTRA_RECHARGE_AMOUNT and rechargeAmount under EXTRA_AMOUNT_TO_BE_RECHARGED. The Integer
     * auto-recharge and minimum values are unboxed into ints. EXTRA_RECHARGE_TYPE is not written,
     * so onCreateView reads 0 for it.
     */
    public static Bundle fillArgs(int rechargeAmountCard, int rechargeAmount, int bonificationAmount, boolean isAutoRechargeEnabled,
                                  Integer autoRechargeAmount, Integer minAmount, QueryRechargeResponse rechargeInfo, String paramsContainer) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_RECHARGE_AMOUNT, rechargeAmountCard);
        bundle.putInt(EXTRA_AMOUNT_TO_BE_RECHARGED, rechargeAmount);
        bundle.putInt(EXTRA_BONIFICATION_AMOUNT, bonificationAmount);
        bundle.putBoolean(EXTRA_RECHARGE_AUTO, isAutoRechargeEnabled);
        bundle.putInt(EXTRA_AUTO_RECHARGE_AMOUNT, autoRechargeAmount);
        bundle.putInt(EXTRA_MIN_AMOUNT, minAmount);
        bundle.putSerializable(EXTRA_RECHARGE_INFO, rechargeInfo);
        bundle.putString("params_container", paramsContainer);
        bundle.putInt(EXTRA_RECHARGE_TIME, eRechargeTime.eRechargeWithRegisteredUser.getValue());

        return bundle;
    }

    /**
     * Card-change path. It carries the base amount, fee and tax for display. The registration mode
     * is stored as its int value and decoded again with PaymentMethodRegistrationMode.fromInteger.
     */
    public static Bundle fillArgs(Integer rechargeAmount,
                                  Integer amountToBeRecharged,
                                  Integer bonificationAmount,
                                  Integer rechargeAmountBase,
                                  Integer feeValue,
                                  Integer taxValue,
                                  String currency,
                                  Enums.PaymentMethodRegistrationMode registrationMode) {

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_RECHARGE_AMOUNT, rechargeAmount);
        bundle.putInt(EXTRA_AMOUNT_TO_BE_RECHARGED, amountToBeRecharged);
        bundle.putInt(EXTRA_BONIFICATION_AMOUNT, bonificationAmount);
        bundle.putInt(EXTRA_RECHARGE_AMOUNT_BASE, rechargeAmountBase);
        bundle.putInt(EXTRA_RECH_FEE_VALUE, feeValue);
        bundle.putInt(EXTRA_RECH_TAX_VALUE, taxValue);
        bundle.putSerializable(EXTRA_RECH_CURRENCY, currency);
        bundle.putInt(EXTRA_RECH_REGISTRATION_MODE, registrationMode.getValue());
        bundle.putInt(EXTRA_RECHARGE_TIME, eRechargeTime.eRechargeWithCardChange.getValue());

        return bundle;
    }

    /**
     * Unknown-user path. Here the amounts come from a fee calculation and the response object
     * supplies the layout type and labels. paramsContainer is written only when non-null, so
     * onCreateView's containsKey check tells the two cases apart.
     */
    public static Bundle fillArgs(String paramsContainer, GetUserAmountCurrencyResponse userAmountCurrencyResponse,
                                  Integer rechDefValue, Integer rechDefValueBase, Integer rechFeeValue, Integer rechTaxValue, Integer rechSubTotalValue,
                                  String rechargeCurency, Enums.PaymentMethodRegistrationMode registrationMode, Integer subscriptionType) {

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_RECH_DEF_VALUE, rechDefValue);
        bundle.putInt(EXTRA_RECH_DEF_VALUE_BASE, rechDefValueBase);
        bundle.putInt(EXTRA_RECH_FEE_VALUE, rechFeeValue);
        bundle.putInt(EXTRA_RECH_TAX_VALUE, rechTaxValue);
        bundle.putInt(EXTRA_RECH_SUBTOTAL_VALUE, rechSubTotalValue);
        bundle.putString(EXTRA_RECH_CURRENCY, rechargeCurency);
        bundle.putInt(EXTRA_RECH_REGISTRATION_MODE, registrationMode.getValue());
        bundle.putInt(EXTRA_SUBSCRIPTION_TYPE, subscriptionType);
        bundle.putSerializable(EXTRA_USER_AMOUNT_CURRENCY_INFO, userAmountCurrencyResponse);
        bundle.putInt(EXTRA_RECHARGE_TIME, eRechargeTime.eRechargeWithUnknownUser.getValue());

        if (paramsContainer != null)
            bundle.putString("params_container", paramsContainer);

        return bundle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_recharge_summary, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        // The API client is kept for doRequest, which sends the confirm call through it.
        client = new IntegraApiClient(aq.getContext());

        // Reopens the shared confirmation gate, so a new screen can confirm even if an earlier
        // instance left the flag false.
        isConfirmationEnabled = true;

        Bundle args = getArguments();
        if (args != null) {
            // The switch below unpacks only the keys written by the fillArgs overload that matches
            // this code.
            _rechargeTime = eRechargeTime.fromInteger(args.getInt(EXTRA_RECHARGE_TIME));

            switch (_rechargeTime) {
                case eRechargeWithCodeOrQR:
                    rechargeInfo = (QueryRechargeResponse) args.getSerializable(EXTRA_RECHARGE_INFO);
                    rechargeCode = args.getString(EXTRA_RECHARGE_CODE);
                    rechargeType = args.getInt(EXTRA_RECHARGE_TYPE);
                    // On the code/QR path the currency comes from the logged-in user's profile,
                    // not from the bundle.
                    _rechargeCurrency = UserModel.single().getUserInfo().getCurrency();
                    // The coupon value is both the amount sent to the server and the amount later
                    // shown on the receipt.
                    rechargeAmount = rechargeInfo.coupVal;
                    amountToBeRecharged = rechargeAmount;
                    // The code/QR fillArgs never writes this key, so the value is false and
                    // doRequest sends autoRecharge = 0.
                    isAutoRechargeEnabled = args.getBoolean(EXTRA_RECHARGE_AUTO);
                    break;
                case eRechargeWithRegisteredUser:
                    rechargeInfo = (QueryRechargeResponse) args.getSerializable(EXTRA_RECHARGE_INFO);

                    rechargeAmount = args.getInt(EXTRA_RECHARGE_AMOUNT);
                    amountToBeRecharged = args.getInt(EXTRA_AMOUNT_TO_BE_RECHARGED);
                    bonificationAmount = args.getInt(EXTRA_BONIFICATION_AMOUNT);
                    isAutoRechargeEnabled = args.getBoolean(EXTRA_RECHARGE_AUTO);
                    autoRechargeAmount = args.getInt(EXTRA_AUTO_RECHARGE_AMOUNT);
                    minAmount = args.getInt(EXTRA_MIN_AMOUNT);
                    // The registered-user fillArgs does not write this key, so getInt returns 0
                    // here.
                    rechargeType = args.getInt(EXTRA_RECHARGE_TYPE);
                    _rechargeCurrency = UserModel.single().getUserInfo().getCurrency();

                    if (args.containsKey("params_container"))
                        paramsContainer = args.getString("params_container");

                    break;
                case eRechargeWithCardChange:
                    rechargeAmount = args.getInt(EXTRA_RECHARGE_AMOUNT);
                    rechargeAmountBase = args.getInt(EXTRA_RECHARGE_AMOUNT_BASE);
                    amountToBeRecharged = args.getInt(EXTRA_AMOUNT_TO_BE_RECHARGED);
                    bonificationAmount = args.getInt(EXTRA_BONIFICATION_AMOUNT);
                    // Only fee and tax are read on this path. The subtotal and default-value
                    // fields stay null because the card-change display does not use them.
                    _rechFeeValue = args.getInt(EXTRA_RECH_FEE_VALUE);
                    _rechTaxValue = args.getInt(EXTRA_RECH_TAX_VALUE);
                    _rechargeCurrency = args.getString(EXTRA_RECH_CURRENCY);
                    _registrationMode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(EXTRA_RECH_REGISTRATION_MODE));

                    break;
                case eRechargeWithUnknownUser:
                    userAmountCurrencyResponse = (GetUserAmountCurrencyResponse) args.getSerializable(EXTRA_USER_AMOUNT_CURRENCY_INFO);

                    _rechDefValue = args.getInt(EXTRA_RECH_DEF_VALUE);
                    _rechDefValueBase = args.getInt(EXTRA_RECH_DEF_VALUE_BASE);
                    _rechFeeValue = args.getInt(EXTRA_RECH_FEE_VALUE);
                    _rechTaxValue = args.getInt(EXTRA_RECH_TAX_VALUE);
                    _rechSubTotalValue = args.getInt(EXTRA_RECH_SUBTOTAL_VALUE);
                    _rechargeCurrency = args.getString(EXTRA_RECH_CURRENCY);
                    _registrationMode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(EXTRA_RECH_REGISTRATION_MODE));
                    // Stored boxed, so goToCardCall prefers this value over the profile's
                    // subscription type.
                    _subscriptionType = args.getInt(EXTRA_SUBSCRIPTION_TYPE);


                    if (args.containsKey("params_container"))
                        paramsContainer = args.getString("params_container");

                    break;
            }
        }

        // The card-change and unknown-user paths never assign rechargeType, so it defaults to 0.
        // doRequest copies it into the request.
        if (rechargeType == null) {
            rechargeType = 0;
        }

        // If recharge with code, remove not needed items
        if (rechargeCode != null) {
            // rechargeCode is non-null only on the code/QR path. Card details are hidden there
            // because a coupon needs no card.
            aq.id(R.id.if_title).text(R.string.recharge_coupons_title);
            aq.id(R.id.if_subtitle).text(R.string.urech_summary_subtitle);
            aq.id(R.id.linear_layout_credit_card_info).gone();
        } else {
            // Obtain credit card data
            if (FlavourUtils.showCreditCardInfo()) {
                // Shows the stored card only in flavours that enable it. Otherwise the card row
                // keeps its state from the layout.
                showCreditCardInfo();
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A result of 1 is success. Any other code is mapped to a message and the screen is
        // replaced by the failure fragment. With no rechargeInfo (card-change or unknown-user),
        // the summary is built from the bundle fields instead.
        if (this.rechargeInfo != null) {
            if (rechargeInfo.result == 1) {
                showRechargeSummary(rechargeInfo);
            } else {
                showError(UiUtils.getErrorMessageId(rechargeInfo.result));
            }
        } else {
            showRechargeSummary(null);
        }

        aq.id(R.id.btn_menu).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
        });

        aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargeSummaryScreen.getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When 3DS validation returns OK, the same confirmation is resent with the 3DS details.
        // Any other result for that request reopens the confirmation gate, which stayed closed
        // during validation, so the user can tap confirm again.
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION &&
                resultCode == Activity.RESULT_OK) {

            ThreeDSDetails threeDSDetails = CreditCard3DSUtils.getThreeDSDetails(data);

            doRequest(threeDSDetails);
        } else if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION) {
            isConfirmationEnabled = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void showRechargeSummary(QueryRechargeResponse response) {

        // Builds the rows of the summary for the current _rechargeTime. Rows not used by a layout
        // are hidden, and labels come from the server response where one exists.
        aq.id(R.id.lt_summary).visible();

        String currency = _rechargeCurrency;


        {
            // The previous balance is formatted with the one-argument formatMoney, without the
            // recharge currency.
            int balance = UserModel.single().getUserInfo().getBalance();
            aq.id(R.id.rs_previous_balance).text(UiUtils.formatMoney(balance));

            switch (_rechargeTime) {
                // Coupon view: hides the charged, bonification and fee rows, shows the coupon
                // value, and shows response.newBal as the new balance.
                case eRechargeWithCodeOrQR: {
                    aq.id(R.id.rs_layout_amount_to_be_charged).gone();
                    aq.id(R.id.rs_layout_bonification_amount).gone();

                    aq.id(R.id.amount_layout_view).getImageView().setImageResource(R.drawable.ic_rate);
                    aq.id(R.id.rs_amount_name).text(R.string.urech_summary_recharge);
                    aq.id(R.id.rs_amount).text(UiUtils.formatMoney(rechargeAmount, currency));

                    aq.id(R.id.rs_layout_card_fee).gone();
                    aq.id(R.id.rs_layout_service_fee).gone();
                    aq.id(R.id.rs_layout_tax).gone();

                    aq.id(R.id.rs_total_name).text(R.string.New_balance);
                    aq.id(R.id.rs_total).text(UiUtils.formatMoney(response.newBal, currency));

                    aq.id(R.id.btn_confirm).text(R.string.confirm).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is re-enabled in the same click handler, so duplicate
                            // sends are blocked by isConfirmationEnabled, not by the button state.
                            aq.id(R.id.btn_confirm).text(R.string.confirm).enabled(false);
                            detectCoordinatesAndDoRequest();
                            aq.id(R.id.btn_confirm).text(R.string.confirm).enabled(true);
                        }
                    });
                    }
                    break;
                // Registered user: the layout type from the response picks the rows. NO_FEE totals
                // with the new balance. DETAIL_FEE shows card, service and tax fees and the total
                // fee. SUMMARY_FEE puts the subtotal in the amount row and shows only the tax fee.
                case eRechargeWithRegisteredUser: {

                    String amountRecharge = UiUtils.formatMoney(rechargeAmount, currency);
                    String balanceStr = UiUtils.formatMoney(balance, currency);
                    String newBalance = UiUtils.formatMoney(response.newBal, currency);

                    String charged_amount = UiUtils.formatMoney(response.amountToBeRecharged, currency);
                    String bonification_amount = UiUtils.formatMoney(response.bonificationAmount, currency);

                    // Layout types other than these three leave the fee and total rows as they are
                    // in the layout resource.
                    LayoutType layoutType = response.getLayoutType();
                    if (layoutType == LayoutType.NO_FEE) {
                        aq.id(R.id.rs_amount_to_be_charged_name).text(response.amountToBeRechargedLabel);
                        aq.id(R.id.rs_amount_to_be_charged).text(charged_amount);

                        aq.id(R.id.rs_bonification_amount_name).text(response.bonificationAmountLabel);
                        aq.id(R.id.rs_bonification_amount).text(bonification_amount);

                        aq.id(R.id.rs_amount_name).text(response.baseAmountLabel);
                        aq.id(R.id.rs_amount).text(amountRecharge);

                        aq.id(R.id.rs_layout_card_fee).gone();
                        aq.id(R.id.rs_layout_service_fee).gone();
                        aq.id(R.id.rs_layout_tax).gone();

                        aq.id(R.id.rs_total_name).text(R.string.New_balance);
                        aq.id(R.id.rs_total).text(newBalance);
                    } else if (layoutType == LayoutType.DETAIL_FEE) {
                        aq.id(R.id.rs_amount_to_be_charged_name).text(response.amountToBeRechargedLabel);
                        aq.id(R.id.rs_amount_to_be_charged).text(charged_amount);

                        aq.id(R.id.rs_bonification_amount_name).text(response.bonificationAmountLabel);
                        aq.id(R.id.rs_bonification_amount).text(bonification_amount);

                        aq.id(R.id.rs_amount_name).text(response.baseAmountLabel);
                        aq.id(R.id.rs_amount).text(amountRecharge);

                        aq.id(R.id.rs_card_name).text(response.creditCardFeeLabel);
                        aq.id(R.id.rs_card).text(UiUtils.formatMoney(response.creditCardFee, currency));

                        aq.id(R.id.rs_service_name).text(response.serviceFeeLabel);
                        aq.id(R.id.rs_service).text(UiUtils.formatMoney(response.serviceFee, currency));

                        aq.id(R.id.rs_tax_name).text(response.taxFeeLabel);
                        aq.id(R.id.rs_tax).text(UiUtils.formatMoney(response.taxFee, currency));

                        aq.id(R.id.rs_total_name).text(response.totalFeeLabel);
                        aq.id(R.id.rs_total).text(UiUtils.formatMoney(response.totalFee, currency));

                    } else if (layoutType == LayoutType.SUMMARY_FEE) {
                        aq.id(R.id.rs_amount_to_be_charged_name).text(response.amountToBeRechargedLabel);
                        aq.id(R.id.rs_amount_to_be_charged).text(charged_amount);

                        aq.id(R.id.rs_bonification_amount_name).text(response.bonificationAmountLabel);
                        aq.id(R.id.rs_bonification_amount).text(bonification_amount);

                        aq.id(R.id.rs_amount_name).text(response.baseAmountLabel);
                        // In the summary layout the amount row shows the subtotal, not the base
                        // recharge amount.
                        aq.id(R.id.rs_amount).text(UiUtils.formatMoney(response.subtotalFee, currency));

                        aq.id(R.id.rs_layout_card_fee).gone();
                        aq.id(R.id.rs_layout_service_fee).gone();

                        aq.id(R.id.rs_tax_name).text(response.taxFeeLabel);
                        aq.id(R.id.rs_tax).text(UiUtils.formatMoney(response.taxFee, currency));
                    }

                    aq.id(R.id.btn_confirm).text(R.string.confirm).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aq.id(R.id.btn_confirm).text(R.string.confirm).enabled(false);
                            detectCoordinatesAndDoRequest();
                            aq.id(R.id.btn_confirm).text(R.string.confirm).enabled(true);
                        }
                    });

                }
                break;
               // Card change uses fixed string labels. It shows the base amount, tax and service
               // fee, and rechargeAmount as the total. Confirm opens the card flow instead of
               // calling the confirm endpoint.
               case eRechargeWithCardChange:
                   aq.id(R.id.rs_amount_to_be_charged_name).text(getString(R.string.amount_to_be_recharged));
                   aq.id(R.id.rs_bonification_amount_name).text(getString(R.string.bonification_amount));
                   aq.id(R.id.rs_amount_name).text(getString(R.string.base_amount));
                   aq.id(R.id.rs_amount_to_be_charged).text(UiUtils.formatMoney(amountToBeRecharged, currency));
                   aq.id(R.id.rs_bonification_amount).text(UiUtils.formatMoney(bonificationAmount, currency));
                   aq.id(R.id.rs_amount).text(UiUtils.formatMoney(rechargeAmountBase, currency));

                   aq.id(R.id.rs_tax).text(UiUtils.formatMoney(_rechTaxValue.intValue(), currency));

                   aq.id(R.id.rs_layout_card_fee).gone();
                   aq.id(R.id.rs_service).text(UiUtils.formatMoney(_rechFeeValue.intValue(), currency));

                   // rechargeAmount here is the amount charged after fees. For example, with base
                   // 1000, fee 50 and tax 10, the caller passes 1060, and that is what this row
                   // shows.
                   aq.id(R.id.rs_total).text(UiUtils.formatMoney(rechargeAmount, currency));
                   aq.id(R.id.rs_total_name).text(R.string.urech_summary_total);

                   aq.id(R.id.btn_confirm).text(R.string.confirm).clicked(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           goToCardCallFromCardChange();
                       }
                   });
                   break;

                // Unknown user: the layout type comes from the amount-currency response. NO_FEE
                // shows the base and the default value. DETAIL_FEE adds the service and tax fees,
                // with the card fee shown as 0. SUMMARY_FEE shows the subtotal and tax.
                case eRechargeWithUnknownUser:
                    LayoutType layoutType = userAmountCurrencyResponse.getLayoutType();
                    if (layoutType == LayoutType.NO_FEE) {
                        aq.id(R.id.rs_layout_amount_to_be_charged).gone();
                        aq.id(R.id.rs_layout_bonification_amount).gone();

                        aq.id(R.id.amount_layout_view).getImageView().setImageResource(R.drawable.ic_rate);
                        aq.id(R.id.rs_amount_name).text(R.string.urech_summary_recharge);
                        aq.id(R.id.rs_amount).text(UiUtils.formatMoney(_rechDefValueBase.intValue(), currency));

                        aq.id(R.id.rs_layout_card_fee).gone();
                        aq.id(R.id.rs_layout_service_fee).gone();
                        aq.id(R.id.rs_layout_tax).gone();

                        aq.id(R.id.rs_total_name).text(R.string.New_balance);
                        aq.id(R.id.rs_total).text(UiUtils.formatMoney(_rechDefValue.intValue(), currency));
                    } else if (layoutType == LayoutType.DETAIL_FEE) {
                        aq.id(R.id.rs_layout_amount_to_be_charged).gone();
                        aq.id(R.id.rs_layout_bonification_amount).gone();

                        aq.id(R.id.amount_layout_view).getImageView().setImageResource(R.drawable.ic_rate);
                        aq.id(R.id.rs_amount).text(UiUtils.formatMoney(_rechDefValueBase.intValue(), currency));

                        aq.id(R.id.rs_card_name).text(userAmountCurrencyResponse.creditCardFeeLabel);
                        aq.id(R.id.rs_card).text(UiUtils.formatMoney(0, currency));

                        aq.id(R.id.rs_service_name).text(userAmountCurrencyResponse.serviceFeeLabel);
                        aq.id(R.id.rs_service).text(UiUtils.formatMoney(_rechFeeValue.intValue(), currency));

                        aq.id(R.id.rs_tax_name).text(userAmountCurrencyResponse.taxFeeLabel);
                        aq.id(R.id.rs_tax).text(UiUtils.formatMoney(_rechTaxValue.intValue(), currency));

                        aq.id(R.id.rs_total_name).text(userAmountCurrencyResponse.totalFeeLabel);
                        aq.id(R.id.rs_total).text(UiUtils.formatMoney(_rechDefValue.intValue(), currency));
                    } else if (layoutType == LayoutType.SUMMARY_FEE) {
                        aq.id(R.id.rs_layout_amount_to_be_charged).gone();
                        aq.id(R.id.rs_layout_bonification_amount).gone();

                        aq.id(R.id.amount_layout_view).getImageView().setImageResource(R.drawable.ic_rate);
                        aq.id(R.id.rs_amount_name).text(userAmountCurrencyResponse.subtotalLabel);
                        aq.id(R.id.rs_amount).text(UiUtils.formatMoney(_rechSubTotalValue.intValue(), currency));

                        aq.id(R.id.rs_layout_card_fee).gone();
                        aq.id(R.id.rs_layout_service_fee).gone();

                        aq.id(R.id.rs_tax_name).text(userAmountCurrencyResponse.taxFeeLabel);
                        aq.id(R.id.rs_tax).text(UiUtils.formatMoney(_rechTaxValue.intValue(), currency));
                    }

                    aq.id(R.id.btn_confirm).text(R.string.confirm).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts card payment with the default value, its base and the
                            // registration mode received in the bundle.
                            goToCardCall();
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Reads the user's stored card from the saved city data. The PAN and a card-type icon are
     * shown only when the PAN is non-empty; otherwise the card row is hidden.
     */
    private void showCreditCardInfo() {
        QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        if (!TextUtils.isEmpty(creditCardData.creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(creditCardData.creditCardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(creditCardData.creditCardType));
        }
        else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    @Override
    public void showError(int textId) {
        OperationFailureFragment fragment = new OperationFailureFragment();
        Bundle args = OperationFailureFragment.fillArgs(getResources().getString(R.string.urech_summary_title), getResources().getString(textId));
        fragment.setArguments(args);

        ((FragmentsSwitcher) getActivity()).switchFragment(fragment, false);
    }

    /**
     * The subscription type is resolved in order: the value from the bundle, then the profile's
     * user data, then 0 when either is missing. The flavour then decides between opening the
     * multi-method menu fragment under the "payPayRecharge" marker and the static card-call helper
     * with the configured provider.
     */
    private void goToCardCall(int rechargeAmount, int rechargeAmountBase, Enums.PaymentMethodRegistrationMode paymentMethodRegistrationMode) {

        int susciptionType = 0;
        if (_subscriptionType != null) {
            susciptionType = _subscriptionType;
        }
        else {
            UserInfo usrInfo = UserModel.single().getUserInfo();
            if  (usrInfo != null) {
                UserDataCommon userData = usrInfo.getUserData();
                if (userData != null) {
                    susciptionType = userData.getSuscriptionType();
                }
            }
        }

        if (FlavourUtils.useNewMultiplePaymentMethodMenu()) {
            CreditCardMenuFragment frg = CreditCardMenuFragment.getFragment(paramsContainer, rechargeAmount, rechargeAmountBase, _rechargeCurrency, susciptionType, paymentMethodRegistrationMode, null);
            ((FragmentsSwitcher) getActivity()).switchFragmentWithMarker(frg, "payPayRecharge", false);
        } else {
            CreditCardMenuFragment.goToCardCallFragment(paramsContainer, rechargeAmount, rechargeAmountBase, susciptionType, _rechargeCurrency, paymentMethodRegistrationMode,
                    Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER), "payPayRecharge", true, getActivity());
        }
    }

    /**
     * The unknown-user path passes the default value, its base and the registration mode from the
     * bundle.
     */
    private void goToCardCall() { goToCardCall(_rechDefValue, _rechDefValueBase, _registrationMode); }
    /**
     * The card-change path always passes the CARD_CHANGE mode, whatever _registrationMode holds.
     */
    private void goToCardCallFromCardChange() {goToCardCall(rechargeAmount, rechargeAmountBase, Enums.PaymentMethodRegistrationMode.CARD_CHANGE); }

    /**
     * Lets a request through only while the shared gate is open and closes it first, so a second
     * tap before the reply is ignored. The location is read inside doRequest.
     */
    private void detectCoordinatesAndDoRequest() {

        if (isConfirmationEnabled) {
            isConfirmationEnabled = false;

            doRequest();
        }
    }

    private void doRequest() {
        doRequest(null);
    }

    /**
     * Builds the confirm request from rechargeInfo.rechargeId and rechargeAmount, plus optional
     * 3DS details. It adds the recharge type, auto-recharge settings and the last known location,
     * then shows a progress dialog until the callback fires.
     */
    private void doRequest(final ThreeDSDetails threeDSDetails) {

        Location location = LocationSmartManager.getInstance().getLocation();

        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.tkeys_query), getActivity());

        ConfirmRechargeRequest request = ConfirmRechargeRequest.getRequest(rechargeInfo.rechargeId, rechargeAmount, threeDSDetails);
        request.rechargeType = rechargeType;

        // Auto-recharge sends the top-up amount and the threshold below which it applies. When it
        // is disabled, only autoRecharge = 0 is sent.
        if (isAutoRechargeEnabled) {
            request.autoRecharge = 1;
            request.autoRechargeAmount = autoRechargeAmount;
            request.autoRechargeBelow = minAmount;
        } else
            request.autoRecharge = 0;

        String latitude = null, longitude = null;

        // With no location fix, latitude and longitude stay null but a Location object is still
        // attached.
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        request.gps = new com.telvero.privatelib.api.Location(latitude, longitude);
        // The balance is captured before the call so the receipt can show the old balance after
        // adjustBalance changes the model.
        final int oldBalance = UserModel.single().getUserInfo().getBalance();

        client.confirmRecharge(request, new IntegraBaseApiClient.ApiCallback<ConfirmRechargeResponse>() {
            @Override
            public void callback(final ConfirmRechargeResponse response) {
                // The reply can arrive after the fragment is detached. In that case only the
                // progress dialog is dismissed.
                aq.dismiss(progressDialog);
                if (!isAdded()) {
                    return;
                }



                // Result 1 is success. The auto-recharge settings are updated when the reply
                // includes them, and the balance is set to newBal before navigating.
                if (response.result == 1) {
                    if (response.autoRecharge != null)
                        UserModel.single().updateAutorecharge(response.autoRecharge);

                    UserModel.single().adjustBalance(response.newBal);

                    FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
                    if (activity != null) {

                        // With no parameters container this is a standalone recharge. A receipt is
                        // shown, wrapped in a success message fragment.
                        if (paramsContainer == null) {
                            UserRechargeReceiptFragment fragment = new UserRechargeReceiptFragment();
                            fragment.setDoSimpleBack();
                            Bundle args = UserRechargeReceiptFragment.fillArgs(amountToBeRecharged, oldBalance, response.newBal, creditCardPan, creditCardType);
                            fragment.setArguments(args);

                            CustomMessageFragment customMessageFragment = CustomMessageFragment.getFragment(fragment, R.string.recharge_success_message, R.drawable.ic_main_recharge);

                            activity.switchFragmentWithoutCheckBackStack(customMessageFragment, false);
                        } else {
                            Bundle data = new Bundle();
                            data.putString(UserParkSelectPlateFragment.BUNDLE_ARGS_PARKING_CONTAINER, paramsContainer);
                            // Returns to the parking flow's marker with the container. If
                            // backToMarkerWithBundle returns false, the app goes home instead.
                            boolean result = activity.backToMarkerWithBundle("parkingContainer", data);

                            if (!result)
                                activity.gotoHome();
                        }
                    }
                } else if (response.result == 3) {
                    // Result 3 asks for 3DS validation. This fragment is passed as the target so
                    // onActivityResult gets REQUEST_CARD_VALIDATION, and the gate stays closed
                    // until then.
                    CreditCard3DSUtils.doThreeDSValidationCall(response.ThreeDSURL, response.ccProvider, UserRechargeSummaryFragment.this);
                } else if (response.result == -35) {
                    // Result -35 shows the expired-operation dialog instead of the failure screen,
                    // and reopens the gate.
                    showDialog(R.string.error_operation_expired);
                    isConfirmationEnabled = true;
                } else {
                    // Any other result code is mapped to a message by UiUtils and shown on the
                    // failure screen.
                    int msg = UiUtils.getErrorMessageId(response.result);
                    showError(msg);
                    isConfirmationEnabled = true;
                }
            }

            @Override
            public void error() {
                // A transport or server failure dismisses the dialog. If the fragment is still
                // attached, it shows the generic server error and reopens the gate.
                aq.dismiss(progressDialog);
                if (!isAdded()) {
                    return;
                }
                showError(R.string.error_server);
                isConfirmationEnabled = true;
            }
        });
    }

    /**
     * Non-cancelable dialog with two exits. The positive button goes back to repeat the operation,
     * and the negative button goes to the home menu.
     */
    private void showDialog(int strResId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(strResId).setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ((FragmentsSwitcher) getActivity()).back();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

}
