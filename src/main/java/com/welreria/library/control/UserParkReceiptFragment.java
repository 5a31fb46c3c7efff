/*
 * Shows a parking receipt that the caller passes as a JSON string in the fragment arguments. A
 * caller builds those arguments with one of the two static fillArgs overloads, which turn a
 * ParkingReceipt into JSON with Gson and mark whether it is a merchant receipt. onCreateView
 * decodes it and fills in the plate, dates, zone, tariff, total and optional QR, and
 * showReceiptAmounts shows one amount block chosen by the merchant flag or the layout type. Back
 * handling in the key listener, onBackPressed and the back button all depend on mDoSimpleBack.
 * setIsRefund only takes effect if it is called before the view is created.
 */
package com.welreria.library.control;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.BackPressListener;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Receipt screen that also answers back presses through BackPressListener. onBackPressed reports
 * true only when it has handled the press itself by going home.
 */
public class UserParkReceiptFragment extends BaseReceiptFragment implements BackPressListener {

    /**
     * Argument key for the Gson JSON form of ParkingReceipt; onCreateView falls back to a blank
     * form when it is missing or empty.
     */
    public static final String EXTRA_JSON_PARKING_RECEIPT = "parkingReceipt";
    /**
     * Argument key for the merchant flag; the long fillArgs overload stores false and the short
     * overload stores true.
     */
    public static final String EXTRA_IS_MERCHANT_PARKING = "is_merchant_parking";

    /**
     * Panel controller that createPanelAmountDetails builds in onActivityCreated; it is held here
     * for as long as the fragment lives.
     */
    private PanelManager mAmountPanelGestureDetector;
    /**
     * When true, back goes to the previous fragment through back() and onBackPressed leaves the
     * press to the caller. When false (the default), back always goes to the home screen.
     */
    private boolean mDoSimpleBack;
    /**
     * Read from the arguments in onCreateView. It hides the credit card row, shows the send
     * receipt button, replaces the title and forces the merchant amount block.
     */
    private boolean mIsMerchantParking;
    /**
     * Only read at the end of showReceiptAmounts, which runs from onCreateView, so a later
     * setIsRefund call does not relabel a view that is already built.
     */
    private boolean mIsRefund;
    /**
     * Decoded receipt, set only when the arguments carry non-empty JSON; the send receipt click
     * reads plate, end date and operation id from it.
     */
    private ParkingReceipt parkingReceipt;

    public UserParkReceiptFragment() {
    }

    public void setDoSimpleBack() {
        mDoSimpleBack = true;
    }

    /**
     * Call before the fragment's view is created; the refund labels are written only while the
     * amounts are first laid out.
     */
    public void setIsRefund() {
        mIsRefund = true;
    }

    /**
     * Builds arguments for a full user receipt with every amount, label and layout field filled.
     * The merchant flag is stored as false, so showReceiptAmounts chooses the block from
     * layoutType.
     */
    public static Bundle fillArgs(String plateNumber,
                                  String finishDateTime,
                                  String zoneDescription,
                                  String sectorDescription,
                                  String parkingSpaceDescription,
                                  String parkingSpaceId,
                                  String streetSection,
                                  String streetSectionId,
                                  String tariffDescription,
                                  String tariffType,
                                  String beginDate,
                                  String endDate,
                                  int total,
                                  int base,
                                  int q_plus_vat,
                                  int service,
                                  int tax,
                                  int fee,
                                  int q_fee_plus_vat,
                                  int q_without_bon,
                                  String parkingBaseQuantity,
                                  String parkingVariableQuantity,
                                  int bonification,
                                  String operationId,
                                  int layoutType,
                                  String baseName,
                                  String serviceName,
                                  String taxName,
                                  String feeName,
                                  String totalName,
                                  String bonificationName,
                                  int serviceAmount,
                                  String currency,
                                  ArrayList<String> modifiers,
                                  ArrayList<String> modifiersRemarks,
                                  ArrayList<String> modifiersValues,
                                  String headerLabel,
                                  String externalId,
                                  int payedTime,
                                  String serviceParkingBaseLbl,
                                  String serviceParkingVariableLbl,
                                  String creditCardPan,
                                  String creditCardType,
                                  String percentageBonification,
                                  String parkingWarning) {

        Bundle bundle = new Bundle();
        // The constructor takes tariffType before tariffDescription, the reverse of this method's
        // parameter list. The call passes them in the constructor's order, so each value still
        // reaches its own field.
        ParkingReceipt parkingReceipt = new ParkingReceipt(plateNumber, finishDateTime, zoneDescription, sectorDescription, parkingSpaceDescription, parkingSpaceId, streetSection, streetSectionId, tariffType, tariffDescription, beginDate, endDate, total, base, q_plus_vat, service, tax, fee, q_fee_plus_vat, q_without_bon, parkingBaseQuantity, parkingVariableQuantity, bonification, operationId, layoutType, baseName, serviceName, taxName, feeName, totalName, bonificationName, serviceAmount, currency, modifiers, modifiersRemarks, modifiersValues, headerLabel, externalId, payedTime, serviceParkingBaseLbl, serviceParkingVariableLbl, creditCardPan, creditCardType, percentageBonification, parkingWarning);
        // The whole receipt goes into the Bundle as one JSON string. onCreateView reads it back
        // with Gson into the same class, so field names act as the JSON keys on both sides.
        String jsonReceipt = new Gson().toJson(parkingReceipt);
        bundle.putString(EXTRA_JSON_PARKING_RECEIPT, jsonReceipt);
        bundle.putBoolean(EXTRA_IS_MERCHANT_PARKING, false);

        return bundle;
    }

    /**
     * Builds arguments for a merchant receipt with only eleven fields. Every other field stays
     * null or 0 (layoutType 0, payedTime 0, currency null), and the merchant flag is set to true.
     */
    public static Bundle fillArgs(String plateNumber, String beginDate, String endDate, int base, int fee, int serviceAmount, int q_plus_vat, int total, String zoneDescription, String tariffType, String operationId) {

        Bundle bundle = new Bundle();
        ParkingReceipt parkingReceipt = new ParkingReceipt(plateNumber, beginDate, endDate, base, fee, serviceAmount, q_plus_vat, total, zoneDescription, tariffType, operationId);
        String jsonReceipt = new Gson().toJson(parkingReceipt);
        bundle.putString(EXTRA_JSON_PARKING_RECEIPT, jsonReceipt);
        bundle.putBoolean(EXTRA_IS_MERCHANT_PARKING, true);

        return bundle;
    }

    /**
     * Plain data holder that Gson turns into JSON and back. Amounts are ints that are handed
     * straight to UiUtils.formatMoney, and labels arrive already written as strings.
     */
    public static class ParkingReceipt {
        public String plateNumber;
        public String beginDate;
        public String endDate;
        public String zoneDescription;
        public String tariffType;
        public String operationId;
        public int base;
        public int fee;
        public int serviceAmount;
        public int q_plus_vat;
        public int total;

        public String finishDateTime;
        public String sectorDescription;
        public String tariffDescription;

        public int service;
        public int tax;
        public int q_fee_plus_vat;

        public int q_without_bon;
        public String parkingBaseQuantity;
        public String parkingVariableQuantity;
        public int bonification;

        public String parkingSpaceDescription;
        public String parkingSpaceId;
        public String streetSection;
        public String streetSectionId;

        /**
         * Compared with the LayoutType values in showReceiptAmounts to pick the amount block; any
         * value that matches none of them falls through to layout 1.
         */
        public int layoutType;

        public String baseName;
        public String serviceName;
        public String taxName;
        public String feeName;
        public String totalName;
        public String bonificationName;

        public String currency;

        /**
         * modifiers and modifiersValues are read together by index in fillModifiers, so the values
         * list needs at least as many entries as the names list.
         */
        public ArrayList<String> modifiers;
        public ArrayList<String> modifiersRemarks;
        public ArrayList<String> modifiersValues;

        public String headerLabel;

        public String externalId;
        /**
         * Paid time in minutes. When it is not 0 it replaces the duration computed from the begin
         * and end dates.
         */
        public int payedTime;

        public String serviceParkingBaseLbl;
        public String serviceParkingVariableLbl;

        public String creditCardPan;
        public String creditCardType;

        /**
         * Read only in the BSM layout as a float string. Empty, or a value parsing to exactly 1.0,
         * hides the bonification row; any other value shows it.
         */
        public String percentageBonification;

        /**
         * Shown only by the BONIFICATION layout, and its row is hidden when the text is empty.
         */
        public String parkingWarning;

        public ParkingReceipt(String plateNumber, String finishDateTime, String zoneDescription, String sectorDescription, String parkingSpaceDescription, String parkingSpaceId, String streetSection, String streetSectionId, String tariffType, String tariffDescription, String beginDate, String endDate, int total, int base, int q_plus_vat, int service, int tax, int fee, int q_fee_plus_vat, int q_without_bon, String parkingBaseQuantity, String parkingVariableQuantity, int bonification, String operationId, int layoutType, String baseName, String serviceName, String taxName, String feeName, String totalName, String bonificationName, int serviceAmount, String currency, ArrayList<String> modifiers, ArrayList<String> modifiersRemarks, ArrayList<String> modifiersValues, String headerLabel, String externalId, int payedTime, String serviceParkingBaseLbl, String serviceParkingVariableLbl, String creditCardPan, String creditCardType, String percentageBonification, String parkingWarning) {
            this.plateNumber = plateNumber;
            this.finishDateTime = finishDateTime;
            this.zoneDescription = zoneDescription;
            this.sectorDescription = sectorDescription;
            this.tariffType = tariffType;
            this.tariffDescription = tariffDescription;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.total = total;
            this.base = base;
            this.q_plus_vat = q_plus_vat;
            this.service = service;
            this.tax = tax;
            this.fee = fee;
            this.q_fee_plus_vat = q_fee_plus_vat;
            this.q_without_bon = q_without_bon;
            this.parkingBaseQuantity = parkingBaseQuantity;
            this.parkingVariableQuantity = parkingVariableQuantity;
            this.bonification = bonification;
            this.parkingSpaceDescription = parkingSpaceDescription;
            this.parkingSpaceId = parkingSpaceId;
            this.streetSection = streetSection;
            this.streetSectionId = streetSectionId;
            this.operationId = operationId;
            this.layoutType = layoutType;
            this.baseName = baseName;
            this.serviceName = serviceName;
            this.taxName = taxName;
            this.feeName = feeName;
            this.totalName = totalName;
            this.bonificationName = bonificationName;
            this.serviceAmount = serviceAmount;
            this.currency = currency;
            this.modifiers = modifiers;
            this.modifiersRemarks = modifiersRemarks;
            this.modifiersValues = modifiersValues;
            this.headerLabel = headerLabel;
            this.externalId = externalId;
            this.payedTime = payedTime;
            this.serviceParkingBaseLbl = serviceParkingBaseLbl;
            this.serviceParkingVariableLbl = serviceParkingVariableLbl;
            this.creditCardPan = creditCardPan;
            this.creditCardType = creditCardType;
            this.percentageBonification = percentageBonification;
            this.parkingWarning = parkingWarning;
        }

        /**
         * Merchant constructor used by the short fillArgs. Labels, lists, currency and layoutType
         * keep their defaults, which the merchant branch of showReceiptAmounts never reads.
         */
        public ParkingReceipt(String plateNumber, String beginDate, String endDate, int base, int fee, int serviceAmount, int q_plus_vat, int total, String zoneDescription, String tariffType, String operationId) {
            this.plateNumber = plateNumber;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.zoneDescription = zoneDescription;
            this.tariffType = tariffType;
            this.operationId = operationId;
            this.base = base;
            this.fee = fee;
            this.serviceAmount = serviceAmount;
            this.q_plus_vat = q_plus_vat;
            this.total = total;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout parameters are not resolved against
        // container; the fragment framework attaches the returned view.
        View v = inflater.inflate(R.layout.fr_user_park_receipt, null);
        FontManager.overrideFonts(v);
        // aq is the AQuery helper every later method uses to find views by id, so it must be set
        // before showParkingReceipt or initializeForm runs.
        aq = new AQuery(v);
        Bundle bundle = getArguments();
        // Three ways in: arguments with JSON fill the receipt, while missing arguments or empty
        // JSON leave a blank form. The merchant flag is still read in the second case.
        if (bundle != null) {
            String jsonParkingReceipt = bundle.getString(EXTRA_JSON_PARKING_RECEIPT);
            mIsMerchantParking = bundle.getBoolean(EXTRA_IS_MERCHANT_PARKING);
            if (!TextUtils.isEmpty(jsonParkingReceipt)) {
                Gson gson = new Gson();
                parkingReceipt = gson.fromJson(jsonParkingReceipt, ParkingReceipt.class);
                showParkingReceipt(parkingReceipt);
            } else {
                initializeForm();
            }
        } else {
            initializeForm();
        }
        // Click listeners are attached after the content is filled, and all four ids share
        // buttonsListener, which tells them apart by view id.
        aq.id(R.id.btn_back).clicked(buttonsListener);
        aq.id(R.id.btn_menu).clicked(buttonsListener);

        aq.id(R.id.parking_qr).clicked(buttonsListener);
        aq.id(R.id.parking_qr_big).clicked(buttonsListener);
        // Runs after showParkingReceipt, so its visibility and title changes override whatever the
        // receipt code set on the same views.
        if(mIsMerchantParking) {
            aq.id(R.id.linear_layout_credit_card_info).gone();
            aq.id(R.id.btn_send_receipt).visible();
            aq.id(R.id.btn_send_receipt).clicked(buttonsListener);
            aq.id(R.id.title).text(getString(R.string.pplate_title));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        View v = getView();
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP means one press triggers one navigation, although both
                // down and up events reach the listener. Returning true consumes the event, and
                // other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mDoSimpleBack) {
                        ((FragmentsSwitcher) getActivity()).back();
                    } else {
                        ((FragmentsSwitcher) getActivity()).gotoHome();
                    }
                    return true;
                }
                return false;
            }
        });
        // Reports this screen to analytics on each resume, not only on the first creation.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingReceiptScreen.getName());
    }

    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null && !mDoSimpleBack) {
            ((FragmentsSwitcher) activity).gotoHome();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == UiUtils.REQUEST_CAPTURE) {
                UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
            } else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
                UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createPanelAmountDetails();
        createActionButtons();
    }

    /**
     * Passes the start day-name view ids to the shared helper; the end variant below differs only
     * in the ids.
     */
    private void showStartDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    private void showEndDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());
    }

    /**
     * Fills the common receipt rows, then the total, then hands the amount breakdown to
     * showReceiptAmounts. QR setup comes last.
     */
    private void showParkingReceipt(ParkingReceipt parkingReceipt) {
        if(TextUtils.isEmpty(parkingReceipt.headerLabel)) {
            aq.id(R.id.city_info).gone();
        } else {
            aq.id(R.id.city_info).visible();
            aq.id(R.id.city_info).text(parkingReceipt.headerLabel);
        }

        aq.id(R.id.parking_information_plate).text(parkingReceipt.plateNumber);

        // The end date is always shown. The begin date and duration are shown only when beginDate
        // is present.
        DateTime endDateTime = UiUtils.getDateTimeFromString(parkingReceipt.endDate);
        aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDateTime));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDateTime));
        showEndDayName(endDateTime);

        // The zone row uses zoneDescription first, then sectorDescription, and is hidden when both
        // are null. An empty but non-null zone still wins over the sector.
        if (parkingReceipt.zoneDescription != null) {
            aq.id(R.id.parking_information_zone).text(parkingReceipt.zoneDescription);
        } else if (parkingReceipt.sectorDescription != null) {
            aq.id(R.id.parking_information_zone).text(parkingReceipt.sectorDescription);
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }

        if (parkingReceipt.tariffType != null) {
            aq.id(R.id.parking_information_tariff).text(parkingReceipt.tariffType);
        } else {
            aq.id(R.id.linear_layout_parking_receipt_rate).gone();
        }

        if(parkingReceipt.parkingSpaceDescription != null) {
            aq.id(R.id.parking_slot).text(parkingReceipt.parkingSpaceDescription);
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).visible();
        } else {
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();
        }

        // A non-empty streetSection overwrites the zone text and makes the row visible again even
        // if the step above hid it. For example, zone and sector both null with a street section
        // set still shows the row, holding the street section.
        if (!TextUtils.isEmpty(parkingReceipt.streetSection)) {
            aq.id(R.id.parking_information_zone).text(parkingReceipt.streetSection);
            aq.id(R.id.parking_zone_layout).visible();
        }

        if(parkingReceipt.beginDate != null) {
            DateTime beginDateTime = UiUtils.getDateTimeFromString(parkingReceipt.beginDate);
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(beginDateTime));
            aq.id(R.id.start_time).text(UiUtils.formatTime(beginDateTime));
            showStartDayName(beginDateTime);

            // Parses the raw begin and end strings as hours, minutes, seconds, day, month and
            // two-digit year, using the device's default time zone, for the duration calculation
            // below.
            DateFormat simpleFormat = new SimpleDateFormat("HHmmssddMMyy");
            Date beginDate = null;
            Date endDate = null;
            // If either string fails to parse, the error is logged and that Date stays null.
            // Joda's DateTime treats a null instant as the current time, which then feeds the
            // interval below.
            try {
                beginDate = simpleFormat.parse(parkingReceipt.beginDate);
                endDate = simpleFormat.parse(parkingReceipt.endDate);
            } catch (ParseException e) {
                Log.v("Exception", e.getLocalizedMessage());
            }

            // A non-zero payedTime is formatted as minutes; only when it is 0 is the duration
            // computed from the parsed begin and end dates.
            if (parkingReceipt.payedTime != 0) {
                aq.id(R.id.parking_time_total).text(UiUtils.getTimeFromMinutes(parkingReceipt.payedTime));
            } else {
                StringBuilder intervalWhole = new StringBuilder().append(UiUtils.getTimeBeetweenDates(new DateTime(beginDate), new DateTime(endDate)));
                aq.id(R.id.parking_time_total).text(intervalWhole);
            }

        }

        // The total is formatted once, with the receipt currency when one is present, and written
        // to both the header total and the amount details panel so the two always match.
        String totalName = parkingReceipt.totalName;
        String formatedAmount;
        if(parkingReceipt.currency != null) {
            formatedAmount = UiUtils.formatMoney(parkingReceipt.total, parkingReceipt.currency);
        } else {
            formatedAmount = UiUtils.formatMoney(parkingReceipt.total);
        }
        aq.id(R.id.total_name).text(totalName);
        aq.id(R.id.total_amount).text(formatedAmount);
        aq.id(R.id.amount_details_total_amount_name).text(totalName);
        aq.id(R.id.amount_details_total_amount).text(formatedAmount);

        showReceiptAmounts(parkingReceipt);

        // The enlarged QR always starts hidden. The small QR is filled only when weMustShowQR is
        // true, and otherwise it is hidden as well.
        aq.id(R.id.container_parking_qr_big).gone();
        if(weMustShowQR()) {
            generateParkingQR(parkingReceipt);
        } else {
            aq.id(R.id.parking_qr).gone();
        }
    }

    private void generateParkingQR(ParkingReceipt parkingReceipt) {
        // The QR encodes only the plate number. The screen density is cast to int before use, so a
        // density of 2.75 is passed as 2.
        Bitmap bitmap = com.telvero.utilslib.TextUtils.encodeAsBitmapQR(parkingReceipt.plateNumber, (int) getResources().getDisplayMetrics().density);
        ImageView qr = aq.id(R.id.parking_qr).getImageView();
        // The same bitmap backs both the small and the enlarged image; clicking one toggles the
        // enlarged container.
        qr.setImageBitmap(bitmap);
        qr.setVisibility(View.VISIBLE);
        ImageView qrBig = aq.id(R.id.parking_qr_big).getImageView();
        qrBig.setImageBitmap(bitmap);
        qrBig.setVisibility(View.VISIBLE);
    }

    private boolean weMustShowQR() {
        // True exactly when FlavourUtils.cityIsPrebooking() is true.
        if(FlavourUtils.cityIsPrebooking()) {
            return true;
        } else {
            return false;
        }
    }

    private void showCreditCardInfo() {

        // Takes the card from the saved city data, not from the receipt's creditCardPan and
        // creditCardType fields. The row is shown only when the stored PAN is non-empty.
        QueryLoginCityResponse.CreditCardData creditCard = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        if (!TextUtils.isEmpty(creditCard.creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(creditCard.creditCardPan);
            ImageView creditCardImage = aq.id(R.id.creditCard_imageview).getImageView();
            creditCardImage.setImageResource(UiUtils.getCreditCardImage(creditCard.creditCardType));
        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    /**
     * Every amount block is hidden first, so exactly one ends up visible. The choice goes in
     * order: merchant flag, then NO_FEE, VATFEEPLUS, BONIFICATION, BSM, and layout 1 for anything
     * else.
     */
    private void showReceiptAmounts(ParkingReceipt parkingReceipt) {

        //Hide all receipt layouts
        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_receipt_layout_7).gone();
        aq.id(R.id.linear_layout_modifiers_container).gone();

        int receiptLayoutType = parkingReceipt.layoutType;
        if(mIsMerchantParking) {
            // Merchant block, built on layout 1 with fixed labels. The amount line adds base and
            // q_plus_vat, so 100 and 21 show as 121; the amounts are formatted without a currency.
            // The early return skips the refund relabelling.
            aq.id(R.id.layout_1_base_name).text(getResources().getString(R.string.amount));
            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(parkingReceipt.base + parkingReceipt.q_plus_vat));

            aq.id(R.id.layout_1_service_name).text(getResources().getString(R.string.cost_of_service));
            aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(parkingReceipt.fee));

            aq.id(R.id.layout_1_tax_name).text(getResources().getString(R.string.vat_associated));
            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(parkingReceipt.serviceAmount));

            aq.id(R.id.linear_layout_receipt_layout_1).visible();
            return;
        } else if (receiptLayoutType == LayoutType.NO_FEE.getValue()) {
            aq.id(R.id.layout_0_total_amount_name).text(parkingReceipt.totalName);
            aq.id(R.id.layout_0_total_amount).text(UiUtils.formatMoney(parkingReceipt.total, parkingReceipt.currency));
            aq.id(R.id.linear_layout_receipt_layout_0).visible();
        } else if (receiptLayoutType == LayoutType.VATFEEPLUS.getValue()) {
            aq.id(R.id.layout_5_base_name).text(parkingReceipt.baseName);
            aq.id(R.id.layout_5_base).text(UiUtils.formatMoney(parkingReceipt.q_plus_vat, parkingReceipt.currency));

            aq.id(R.id.layout_5_service_name).text(parkingReceipt.serviceName);
            aq.id(R.id.layout_5_service).text(UiUtils.formatMoney(parkingReceipt.q_fee_plus_vat, parkingReceipt.currency));

            aq.id(R.id.linear_layout_receipt_layout_5).visible();
        } else if (receiptLayoutType == LayoutType.BONIFICATION.getValue()) {
            aq.id(R.id.layout_6_base_name).text(parkingReceipt.baseName);
            aq.id(R.id.layout_6_base).text(UiUtils.formatMoney(parkingReceipt.q_without_bon, parkingReceipt.currency));

            aq.id(R.id.layout_6_bonification_name).text(parkingReceipt.bonificationName);
            aq.id(R.id.layout_6_bonification).text(UiUtils.formatMoney(parkingReceipt.bonification, parkingReceipt.currency));
            aq.id(R.id.linear_layout_layout_6_vat).visible();

            aq.id(R.id.layout_6_tax_name).text(parkingReceipt.taxName);
            aq.id(R.id.layout_6_tax).text(UiUtils.formatMoney(parkingReceipt.tax, parkingReceipt.currency));
            aq.id(R.id.linear_layout_layout_6_service_cost).visible();

            aq.id(R.id.layout_6_service_name).text(parkingReceipt.feeName);
            aq.id(R.id.layout_6_service).text(UiUtils.formatMoney(parkingReceipt.service, parkingReceipt.currency));

            aq.id(R.id.layout_6_parking_warning).text(parkingReceipt.parkingWarning);

            if(TextUtils.isEmpty(parkingReceipt.parkingWarning)) {
                aq.id(R.id.linear_layout_layout_6_parking_warning).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_parking_warning).visible();
            }

            aq.id(R.id.linear_layout_receipt_layout_6).visible();
        } else if (receiptLayoutType == LayoutType.BSM.getValue()) {
            aq.id(R.id.parking_number_layout_7).visible();
            aq.id(R.id.parking_number).text(parkingReceipt.externalId);

            aq.id(R.id.layout_7_base_name).text(parkingReceipt.serviceParkingBaseLbl);
            aq.id(R.id.layout_7_base).text(parkingReceipt.parkingBaseQuantity);

            // The variable quantity row appears only when a variable quantity string is present;
            // its label comes from serviceParkingVariableLbl.
            if(!TextUtils.isEmpty(parkingReceipt.parkingVariableQuantity)) {
                aq.id(R.id.layout_7_variable_name).text(parkingReceipt.serviceParkingVariableLbl);
                aq.id(R.id.layout_7_variable).text(parkingReceipt.parkingVariableQuantity);
                aq.id(R.id.layout_7_linear_layout_variable).visible();
            } else {
                aq.id(R.id.layout_7_linear_layout_variable).gone();
            }

            aq.id(R.id.layout_7_cost_name).text(parkingReceipt.baseName);//cost of parking
            aq.id(R.id.layout_7_cost).text(UiUtils.formatMoney(parkingReceipt.base, parkingReceipt.currency));

            // A non-numeric percentage string throws NumberFormatException here. With "0.8" the
            // bonification row is shown and the cost line switches from base to q_without_bon;
            // with "1" or an empty value the cost stays base and the row is hidden.
            float percentageBonif = TextUtils.isEmpty(parkingReceipt.percentageBonification) ? 1.0f : Float.parseFloat(parkingReceipt.percentageBonification);

            if(percentageBonif == 1.0f) {
                aq.id(R.id.layout_7_bonification_row).gone();
            } else {
                aq.id(R.id.layout_7_cost).text(UiUtils.formatMoney(parkingReceipt.q_without_bon, parkingReceipt.currency));//cost of parking
                String bonificationName = parkingReceipt.bonificationName;
                aq.id(R.id.layout_7_bonification_name).text(bonificationName);
                int bonification = parkingReceipt.bonification;
                aq.id(R.id.layout_7_bonification).text(UiUtils.formatMoney(bonification, parkingReceipt.currency));
                aq.id(R.id.layout_7_bonification_row).visible();
            }

            aq.id(R.id.layout_7_service_name).text(parkingReceipt.serviceName);
            aq.id(R.id.layout_7_service).text(UiUtils.formatMoney(parkingReceipt.service, parkingReceipt.currency));

            aq.id(R.id.layout_7_tax_name).text(parkingReceipt.taxName);
            aq.id(R.id.layout_7_tax).text(UiUtils.formatMoney(parkingReceipt.tax, parkingReceipt.currency));

            aq.id(R.id.title).text(R.string.simplified_invoice);
            aq.id(R.id.linear_layout_receipt_layout_7).visible();
            aq.id(R.id.linear_layout_parking_receipt_rate).gone();
            fillModifiers(parkingReceipt.modifiers, parkingReceipt.modifiersValues);
        } else {
            aq.id(R.id.layout_1_base_name).text(parkingReceipt.baseName);
            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(parkingReceipt.base, parkingReceipt.currency));

            if(FlavourUtils.showParkingServiceFee()) {
                aq.id(R.id.layout_1_service_name).text(parkingReceipt.serviceName);
                aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(parkingReceipt.service, parkingReceipt.currency));
            } else {
                aq.id(R.id.linear_layout_layout_1_service_cost).gone();
            }

            aq.id(R.id.layout_1_tax_name).text(parkingReceipt.taxName);
            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(parkingReceipt.tax, parkingReceipt.currency));

            if(parkingReceipt.serviceAmount == 0) {
                aq.id(R.id.title).text(R.string.simplified_invoice);
            }
            aq.id(R.id.linear_layout_receipt_layout_1).visible();
        }

        // Reached only for non-merchant receipts. It relabels the amount details total and the
        // time label, but the header total and the amounts keep their values.
        if (mIsRefund) {
            String totalName = getResources().getString(R.string.ul_title);
            aq.id(R.id.amount_details_total_amount_name).text(totalName);
            aq.id(R.id.time_label).text(getResources().getString(R.string.parking_time_torefund));
        }
    }

    /**
     * The container is made visible and emptied before it is rebuilt, so repeated calls do not
     * stack rows. A null or empty names list leaves it visible but empty; modifiersValues is read
     * only when there are names.
     */
    private void fillModifiers(ArrayList<String> modifiers, ArrayList<String> modifiersValues ) {
        LinearLayout modifiersContainer = (LinearLayout) aq.id(R.id.linear_layout_modifiers_container).getView();
        modifiersContainer.setVisibility(View.VISIBLE);
        modifiersContainer.removeAllViews();

        if(modifiers != null && modifiers.size() > 0) {
            int index = 0;
            FragmentActivity activity = getActivity();
            for(String modifierName : modifiers) {
                // Names and values are paired by position, so a values list shorter than the names
                // list throws IndexOutOfBoundsException.
                String modifierValue = modifiersValues.get(index++);
                modifiersContainer.addView(UserParkStartParkingFragment.createModifier(modifierName, modifierValue, activity));
            }
        }
    }

    /**
     * Blank state used when no receipt JSON was given: the text fields are cleared and the QR, the
     * rate row and the amount blocks are hidden.
     */
    private void initializeForm() {

        aq.id(R.id.parking_plate).text("");
        aq.id(R.id.end_date).text("");
        aq.id(R.id.end_time).text("");
        aq.id(R.id.total_amount).text("");
        aq.id(R.id.start_time).text("");
        aq.id(R.id.city_info).text("");

        aq.id(R.id.parking_qr).gone();

        aq.id(R.id.linear_layout_parking_receipt_rate).gone();
        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_modifiers_container).gone();
    }

    /**
     * The amount details container is switched between VISIBLE and INVISIBLE, so it keeps its
     * place in the layout, while the enlarged QR below is switched with gone and gives up its
     * space.
     */
    private void showAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }

    private void showQRBig() {
        aq.id(R.id.container_parking_qr_big).visible();
    }

    private void hideQRBig() {
        aq.id(R.id.container_parking_qr_big).gone();
    }

    /**
     * Gives PanelManager the details layout, the hidden info view and the background view, each
     * list holding one view. The show and hide callbacks toggle the details container.
     */
    private void createPanelAmountDetails() {
        View amountDetailsLayout = aq.id(R.id.amount_details_layout).getView();
        View amountDetailsHiddenInfo = aq.id(R.id.parking_receipt_amount_info).getView();
        View[] amountDetailsBackgrounds = {
                aq.id(R.id.amount_details_background).getView()
        };

        List<View> amountDetailsHiddenInfos = Arrays.asList(amountDetailsHiddenInfo);
        List<View> amountDetailsBackgroundsList = Arrays.asList(amountDetailsBackgrounds);

        PanelManager.PanelManagerShowListener showListener = this::showAmountDetails;
        PanelManager.PanelManagerHideListener hideListener = this::hideAmountDetails;

        mAmountPanelGestureDetector = new PanelManager(amountDetailsLayout, amountDetailsHiddenInfos, amountDetailsBackgroundsList, showListener, hideListener);
    }

    @Override
    public void createActionButtons() {
        ((ActionButtons) aq.id(R.id.action_buttons).getView()).createParkingReceiptActionButtons(
                this::sendReceipt,
                this::saveCapture,
                this::gotoHistoryScreen,
                this::gotoHelpScreen);
    }

    /**
     * Created when the fragment is constructed, before any view exists, and shared by every
     * clickable id set in onCreateView.
     */
    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Any click here, even the QR toggles, clears the static saved parking-operation
            // response before the view id is checked.
            QueryParkingOperationWithTimeStepsResponse.savedResponse = null;

            int id = v.getId();
            FragmentActivity activity = getActivity();
            if (id == R.id.btn_back) {
                if (mDoSimpleBack) {
                    ((FragmentsSwitcher) activity).back();
                } else {
                    ((FragmentsSwitcher) activity).gotoHome();
                }
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) activity).openSlideMenu();
            } else if(id == R.id.parking_qr) {
                showQRBig();
            } else if(id == R.id.parking_qr_big) {
                hideQRBig();
            } else if(id == R.id.btn_send_receipt) {
                ((FragmentsSwitcher) activity).switchFragment(UserParkMerchantSendReceiptFragment.getFragment(
                        parkingReceipt.plateNumber, parkingReceipt.endDate, parkingReceipt.operationId));
            }
        }
    };

    /**
     * Gson maps each field to the JSON key named in its annotation. The private no-argument
     * constructor keeps other classes from creating it directly, while Gson can still create and
     * fill it reflectively.
     */
    public static class QRData {
        @SerializedName("endTime")
        public String endTime;
        @SerializedName("operationId")
        public String operationId;
        @SerializedName("plate")
        public String plate;
        @SerializedName("rateId")
        public String rateId;

        private QRData() {
        }
    }

}
