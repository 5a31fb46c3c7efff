/*
 * Shows a summary of an off-street parking payment (zone, plate, start and end times, duration,
 * tariff and amounts) and lets the user confirm the payment, apply a scanned discount coupon or
 * open the side menu. The factory packs every value into fragment arguments. onCreateView copies
 * them into fields, and onActivityCreated renders them through showData and sets up the
 * collapsible amount-details panel. Confirming calls confirmCarPayment; a result of 3 sends the
 * user to card validation, whose result comes back through onActivityResult and repeats the
 * confirmation with 3DS details. A scanned coupon queries the discount, overwrites the amount
 * fields and redraws, so later confirmations and the receipt use the discounted values.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmCarPaymentResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryCarDiscountforPaymentResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingOffstreetParamsContainer;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class UserParkOffstreetSumaryFragment extends BaseFragment {

    private static String TAG = UserParkOffstreetSumaryFragment.class.getSimpleName();

    /***
     * Parameters
     ***/
    public static String PARAM_INITIAL_DATE = "initial_date";
    public static String PARAM_END_DATE = "end_date";
    public static String PARAM_MAXIMUM_DATE_FOR_LEAVING = "maximum_date_for_leaving";
    public static String PARAM_CURRENCY = "currency";
    public static String PARAM_OFFSTREET_ZONE_ID = "offstreet_zone_id";
    public static String PARAM_LAYOUT = "layout";
    public static String PARAM_OPERATION = "operation";
    public static String PARAM_TICKET_ID = "ticket_id";
    public static String PARAM_OPERATION_TYPE_ID = "operation_type_id";
    public static String PARAM_SIMPLE_BACK = "do_simple_back";
    public static String PARAM_PLATE = "plate";
    public static String PARAM_PARKING_ZONE = "parking_zone";
    public static String PARAM_AMOUNT = "amount";
    public static String PARAM_AMOUNT_USER_CURRENCY = "amount_user_currency";
    public static String PARAM_FEE = "fee";
    public static String PARAM_SUBTOTAL = "subtotal";
    public static String PARAM_TOTAL = "total";
    public static String PARAM_VAT = "vat";
    public static String PARAM_TIME = "time";
    public static String PARAM_TARIFF_ID = "tariff_id";
    public static String PARAM_DISCOUNT_CURRENCY = "discount";

    private AQuery aq;

    private int mLayout;
    private String mCurrency;
    private String mInitialDate;
    private String mEndDate;
    private String mMaximumDateForLeavingParking;
    private String mOffstreetZoneId;
    private int mOperation;
    private String mTicketId;
    private int mOperationTypeId;
    private String mPlate;
    private String mTariffId;
    /**
     * Amount charged; it starts as the argument value and becomes the coupon's final amount after
     * applyDiscount.
     */
    private int mAmount;
    /**
     * Amount shown on the amount line. It equals mAmount until a coupon is applied, then holds the
     * pre-discount initial amount so that it and the discounts line together account for the
     * difference.
     */
    private int mAmountToShow;

    private int mFee;
    private int mSubtotal;
    /**
     * Total shown on both total lines and on the pay button; it is replaced by the total from the
     * coupon response.
     */
    private int mTotal;
    private int mTotalToShow;
    private int mVat;
    private int mTime;
    /**
     * Sum of discounts. It stays 0 until applyDiscount sets it to the initial amount minus the
     * final amount.
     */
    private int mTotalDiscounts;
    /**
     * Passed with mTotal to UiUtils.formatMoney for both total lines, and updated from the coupon
     * response.
     */
    private int mAmountUserCurrency;

    /**
     * Holds the PanelManager that toggles the amount-details view; it is created once in
     * createPanelAmountDetails.
     */
    private PanelManager mAmountPanelGestureDetector;

    /**
     * Builds the fragment with every value stored as an argument, so the framework can rebuild the
     * summary from its arguments. operationType is stored under PARAM_OPERATION and
     * operationTypeId separately; only the latter is converted to the API operation type when
     * confirming.
     */
    public static UserParkOffstreetSumaryFragment getFragment(String initial_date, String end_date, String maximum_date_for_leaving_parking, String currency,
                                                              String offstreetZoneId, int layout, int operationType, String ticketId, int operationTypeId,
                                                              String plate, int amount, int amount_user_currency, int fee, int subtotal, int total, int vat, int time, String tariff_id) {
        UserParkOffstreetSumaryFragment fragment = new UserParkOffstreetSumaryFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_INITIAL_DATE, initial_date);
        args.putString(PARAM_END_DATE, end_date);
        args.putString(PARAM_MAXIMUM_DATE_FOR_LEAVING, maximum_date_for_leaving_parking);
        args.putString(PARAM_CURRENCY, currency);
        args.putString(PARAM_OFFSTREET_ZONE_ID, offstreetZoneId);
        args.putInt(PARAM_LAYOUT, layout);
        args.putInt(PARAM_OPERATION, operationType);
        args.putString(PARAM_TICKET_ID, ticketId);
        args.putInt(PARAM_OPERATION_TYPE_ID, operationTypeId);
        args.putString(PARAM_PLATE, plate);
        args.putInt(PARAM_AMOUNT, amount);
        args.putInt(PARAM_FEE, fee);
        args.putInt(PARAM_SUBTOTAL, subtotal);
        args.putInt(PARAM_TOTAL, total);
        args.putInt(PARAM_VAT, vat);
        args.putInt(PARAM_TIME, time);
        args.putString(PARAM_TARIFF_ID, tariff_id);
        args.putInt(PARAM_AMOUNT_USER_CURRENCY, amount_user_currency);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the zone description by numeric id in the cached city data and shortens it for
     * display. zoneId must parse as an int, otherwise Integer.parseInt throws. An unknown id
     * yields an empty string, and if several zones share the id the last one wins, because the
     * loop does not stop at a match.
     */
    public static String getParkingName(String zoneId){
        List<QueryLoginCityResponse.ZoneOffstreet> zoneList = CityDataSaver.getInstance().getCityData().getOffstreetZones();
        int id = Integer.parseInt(zoneId);
        String parkingName = "";
        for (QueryLoginCityResponse.ZoneOffstreet zone: zoneList){
            if(zone.getId() == id){
                parkingName = zone.getZoneDescription();
            }
        }

        // Example: a 25-character description becomes its first 20 characters plus "...", 23
        // characters in all; names of 20 characters or fewer are left as they are.
        if(parkingName.length() > 20) {
            parkingName = parkingName.substring(0, 20) + "...";
        }
        return parkingName;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // the container.
        View root = inflater.inflate(R.layout.fr_user_park_offstreet_sumary, null);
        FontManager.overrideFonts(root);
        aq = new AQuery(root);

        Bundle args = getArguments();
        // Without arguments, every field keeps its Java default of null or 0.
        if (args != null) {
            mInitialDate = args.getString(PARAM_INITIAL_DATE);
            mEndDate = args.getString(PARAM_END_DATE);
            mMaximumDateForLeavingParking = args.getString(PARAM_MAXIMUM_DATE_FOR_LEAVING);
            mCurrency = args.getString(PARAM_CURRENCY);
            mOffstreetZoneId = args.getString(PARAM_OFFSTREET_ZONE_ID);
            mLayout = args.getInt(PARAM_LAYOUT);
            mOperation = args.getInt(PARAM_OPERATION);
            mTicketId = args.getString(PARAM_TICKET_ID);
            mOperationTypeId = args.getInt(PARAM_OPERATION_TYPE_ID);
            mPlate = args.getString(PARAM_PLATE);
            mAmount = args.getInt(PARAM_AMOUNT);
            mFee = args.getInt(PARAM_FEE);
            mSubtotal = args.getInt(PARAM_SUBTOTAL);
            mTotal = args.getInt(PARAM_TOTAL);
            mVat = args.getInt(PARAM_VAT);
            mTime = args.getInt(PARAM_TIME);
            mTariffId = args.getString(PARAM_TARIFF_ID);
            mAmountUserCurrency = args.getInt(PARAM_AMOUNT_USER_CURRENCY);
        }


        // Before any coupon, mTotalDiscounts is still 0, so the shown amount and mTotalToShow both
        // equal the argument amount.
        mAmountToShow = mAmount;
        mTotalToShow = mAmountToShow - mTotalDiscounts;

        // All four buttons share one listener, which dispatches on the view id.
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_scan_discount).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingOffstreetSummaryScreen.getName());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // showData runs here, after the view exists, and applyDiscount runs it again whenever a
        // coupon changes the amounts.
        showData();
        createPanelAmountDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4: discount scan result, 3: 3DS validation result
        if(requestCode == 4 && data != null){
            boolean isError = data.getBooleanExtra("extra_show_message", false);
            if (isError){
                return;
            }
            String code = data.getStringExtra("extra_scanned_data");
            if(!TextUtils.isEmpty(code)){
                doCouponRequest(mTicketId, mOffstreetZoneId, code);
            }
        }

        // Only a successful validation repeats the confirmation, now with the 3DS details read
        // from the returned intent; a cancelled validation leaves the summary unchanged. The two
        // checks are independent, so each request code is handled by whichever branch matches.
        if(requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK){
            ThreeDSDetails cc3dsDetails = CreditCard3DSUtils.getThreeDSDetails(data);
            doRequest(cc3dsDetails);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                goToBack();
            } else if (id == R.id.btn_confirm) {
                doRequest();
            } else if (id == R.id.btn_menu) {
                // Requires the hosting activity to implement FragmentsSwitcher; any other host
                // fails the cast.
                FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                switcher.openSlideMenu();
            } else if (id == R.id.btn_scan_discount) {
                goToScanDiscount();
            }
        }
    };

    private void goToScanDiscount() {
        Intent i = new Intent(getActivity(), QRScanActivity.class);
        i.setAction("scan_discount");
        // Request code 4 is the value onActivityResult checks to treat the returned data as a
        // discount scan.
        startActivityForResult(i, 4);
    }

    /**
     * Queries the discount for the coupon while a progress dialog is shown. The operation type
     * here is fixed to MEYPAR, independent of mOperationTypeId. The callbacks check isAdded, so a
     * response that arrives after the fragment is detached does not touch its views. Result 1
     * applies the discount; any other result shows the message mapped from the result code.
     */
    private void doCouponRequest(final String ticketId, String zoneId, String couponCode){
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.queryCarDiscountforPayment(zoneId, ticketId, Enums.OffstreetCarOperationType.MEYPAR, couponCode, new IntegraBaseApiClient.ApiCallback<QueryCarDiscountforPaymentResponse>() {
            @Override
            public void callback(QueryCarDiscountforPaymentResponse p) {
                if (isAdded()) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    if (p.result == 1) {
                        applyDiscount(p);
                    } else {
                        reportError(UiUtils.getErrorMessageId(p.result));
                    }
                }
            }

            @Override
            public void error() {
                if(isAdded()) {
                    reportError(R.string.error_server);
                    if (pd != null) {
                        pd.dismiss();
                    }
                }
            }
        });
    }

    private void applyDiscount(QueryCarDiscountforPaymentResponse p) {
        mAmount = p.finalAmount;
        mAmountToShow = p.initialAmount;
        mAmountUserCurrency = p.finalAmountUserCurrency;
        mVat = p.vat;
        mFee = p.fee;
        mTotalToShow = mAmount;
        mTotal = p.total;
        mTotalDiscounts = mAmountToShow - mAmount;
        showData();
    }

    private void reportError(int errorMsg){
        Toast.showToast(getActivity(), errorMsg);
    }

    private void reportError(String errorMsg){
        Toast.showToast(getActivity(), errorMsg);
    }

    private void showStartDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    private void showEndDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());
    }


    /**
     * Writes every label from the current fields, so running it again after a coupon refreshes all
     * the amounts. Dates are parsed from the string arguments and shown as month and day, time and
     * day name.
     */
    private void showData() {
        String timeToShow= UiUtils.getTimeFromMinutes(mTime);
        aq.id(R.id.time_amount).text(timeToShow);
        aq.id(R.id.tv_parking).text(getParkingName(mOffstreetZoneId));
        DateTime startDate = UiUtils.getDateTimeFromString(mInitialDate);
        aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
        aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
        showStartDayName(startDate);
        DateTime endDate = UiUtils.getDateTimeFromString(mEndDate);
        aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
        showEndDayName(endDate);
        aq.id(R.id.tv_plate_number).text(mPlate);

        String amountName = getString(R.string.total_amount);
        // The same formatted total fills the main total line and the total inside the details
        // panel, so the two always match.
        String formatMoney = UiUtils.formatMoney(mAmountUserCurrency, mTotal, mCurrency);
        aq.id(R.id.total_name).text(amountName);
        aq.id(R.id.total_amount).text(formatMoney);

        aq.id(R.id.amount_details_total_amount_name).text(amountName);
        aq.id(R.id.amount_details_total_amount).text(formatMoney);

        aq.id(R.id.tv_rate).text(mTariffId);
        aq.id(R.id.tariff).gone();

        aq.id(R.id.amount).text(UiUtils.formatMoney(mAmountToShow, mCurrency));
        aq.id(R.id.discounts).text(UiUtils.formatMoney(mTotalDiscounts, mCurrency));
        aq.id(R.id.service_amount).text(UiUtils.formatMoney(mFee, mCurrency));
        aq.id(R.id.vat_amount).text(UiUtils.formatMoney(mVat, mCurrency));

        // Layout 0 hides the service and VAT blocks and both bonification blocks; 1 and 2 hide
        // only the bonification blocks; any other value leaves all of them visible.
        switch (mLayout){
            case 0:
                aq.id(R.id.service_block).gone();
                aq.id(R.id.vat_block).gone();
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;
            case 1:
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;
            case 2:
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;
        }

        // Order matters: the button first gets the pay string, which is then read back and used as
        // the format pattern with the formatted total. The total appears only where that string
        // holds a placeholder.
        aq.id(R.id.button_text).text(getResources().getString(R.string.upps_pay));
        aq.id(R.id.button_text).text(String.format(aq.id(R.id.button_text).getText().toString(), UiUtils.formatMoney(mTotal, mCurrency)));
    }

    /**
     * Wires up the amount-details panel. The container, a single label panel and a single details
     * panel go to PanelManager, which calls showAmountDetails or hideAmountDetails to toggle the
     * details layout.
     */
    private void createPanelAmountDetails() {
        View container = aq.id(R.id.amount_details_layout).getView();
        View labelPanel = aq.id(R.id.parking_receipt_amount_info).getView();
        View[] detailsContainers = {aq.id(R.id.amount_details_background).getView()};
        List<View> panels = Arrays.asList(labelPanel);
        List<View> detailsPanels = Arrays.asList(detailsContainers);

        PanelManager.PanelManagerShowListener showListener = this::showAmountDetails;
        PanelManager.PanelManagerHideListener hideListener = this::hideAmountDetails;

        mAmountPanelGestureDetector = new PanelManager(container, panels, detailsPanels, showListener, hideListener);
    }

    private void showAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    private void hideAmountDetails() {
        // INVISIBLE keeps the layout's space, unlike View.GONE, so the surrounding views don't
        // shift when the details are hidden.
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }

    /**
     * Confirming from the button sends no 3DS details; they are supplied only on the repeat call
     * after card validation.
     */
    private void doRequest(){
        doRequest(null);
    }

    /**
     * Confirms payment for the current zone and ticket, converting mOperationTypeId to the API
     * operation type, with a progress dialog shown during the call. The dialog is dismissed and
     * the response handled only while the fragment is still added.
     */
    private void doRequest(ThreeDSDetails threeDSDetails){
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getActivity().getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.confirmCarPayment(mOffstreetZoneId, mTicketId, Enums.OffstreetCarOperationType.fromInteger(mOperationTypeId), threeDSDetails, new IntegraBaseApiClient.ApiCallback<ConfirmCarPaymentResponse>() {
            @Override
            public void callback(ConfirmCarPaymentResponse p) {
                if (isAdded()) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    // On success, the stored balance is updated and the receipt replaces this
                    // screen. The receipt receives the pre-discount amount and the discount sum
                    // alongside the total, so it can show the same breakdown.
                    if (p.result == 1) {
                        UserModel.single().adjustBalance(p.newUserBalance);
                        UserParkOffstreetReceiptFragment fr = UserParkOffstreetReceiptFragment.getFragment(mInitialDate, mEndDate, mMaximumDateForLeavingParking , mCurrency, mOffstreetZoneId, mLayout, mOperation, mTicketId, mOperationTypeId, mPlate, getParkingName(mOffstreetZoneId), mAmountToShow, mAmountUserCurrency, mFee, mSubtotal, mTotal, mVat, mTime, mTariffId, mTotalDiscounts, false);
                        FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
                        switcher.switchFragment(fr);
                    } else if(p.result == 3){
                        CreditCard3DSUtils.doThreeDSValidationCall(p.ThreeDSURL, p.ccProvider, UserParkOffstreetSumaryFragment.this);
                    }else if (p.result == -29) {
                        reportError(UiUtils.getErrorMessageId(p.result));
                        ParkingOffstreetParamsContainer offstreetParamsContainer = new ParkingOffstreetParamsContainer();
                        offstreetParamsContainer.setParams(mOffstreetZoneId, mPlate, mTicketId);
                        gotoRechargeScreen(offstreetParamsContainer);
                    }   else {
                        // Any other result shows the server's message, falling back to the message
                        // mapped from the result code when the server's message is empty.
                        String errorMessage = p.message;
                        String defaultError = getString(UiUtils.getErrorMessageId(p.result));
                        String error = TextUtils.isEmpty(errorMessage)? defaultError : errorMessage;
                        reportError(error);
                    }
                }
            }

            @Override
            public void error() {
                if(isAdded()) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    reportError(R.string.error_server);
                }
            }
        });
    }

    private void gotoRechargeScreen(ParkingOffstreetParamsContainer offstreetParamsContainer) {
        // Without user info or user data, nothing more happens beyond the error already shown by
        // the caller.
        UserInfo userInfo = UserModel.single().getUserInfo();
        UserData userData = userInfo == null ? null : userInfo.getUserData();
        if (userData != null) {
            UserRechargeFragment.goToAddCreditCardOffstreet(userInfo, userData, offstreetParamsContainer, false, getActivity());
        }
    }
}
