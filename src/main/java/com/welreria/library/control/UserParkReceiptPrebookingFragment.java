/*
 * Shows a parking receipt: fillArgs packs the receipt values into a ParkingReceipt and stores it
 * in the arguments as JSON, and onCreateView parses it back and hands it to showParkingReceipt.
 * showParkingReceipt fills the plate, dates, zone, tariff and totals, then shows one amount layout
 * chosen by layoutType. onActivityCreated builds the sliding amount-details panel and the action
 * buttons, and both look up views through the aq field set in onCreateView. In the prebooking
 * flavour a background thread draws the plate as a QR bitmap. Back button, hardware key and
 * onBackPressed go one step back or home depending on mDoSimpleBack, and a plate edit returns
 * through onActivityResult.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.BackPressListener;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Gets aq and the receipt actions wired in createActionButtons from its superclass, and handles
 * back presses through onBackPressed as a BackPressListener.
 */
public class UserParkReceiptPrebookingFragment extends BaseReceiptFragment implements BackPressListener {

    /**
     * Keeps the PanelManager from createPanelAmountDetails referenced for the fragment's lifetime,
     * since it holds the show and hide callbacks for the amount details.
     */
    private PanelManager mAmountPanelGestureDetector;
    /**
     * False by default. When true, the back button and back key call FragmentsSwitcher.back() and
     * onBackPressed leaves the press unhandled. When false, all three go to the home screen.
     */
    private boolean mDoSimpleBack;
    /**
     * The receipt on screen. It is filled from the argument JSON in onCreateView, read by
     * showParkingReceipt and editPlate, and its plate is rewritten by onActivityResult.
     */
    private ParkingReceipt parkingReceipt;
    /**
     * Bundle key that fillArgs writes the receipt JSON under and onCreateView reads it from.
     */
    public static final String EXTRA_JSON_PARKING_RECEIPT = "parkingReceipt";

    /**
     * There is no matching reset: once set, the flag stays true for this instance.
     */
    public void setDoSimpleBack() {
        mDoSimpleBack = true;
    }

    /**
     * Builds the arguments Bundle for this fragment. Every value goes into one ParkingReceipt, so
     * adding a receipt field means changing this signature, the ParkingReceipt constructor and the
     * call below together.
     */
    public static Bundle fillArgs( String plateNumber, String finishDateTime, String zoneDescription, String sectorDescription, String parkingSpaceDescription, String parkingSpace, String streetSection, String streetSectionId, String tariffDescription, String tariffType, String beginDate, String endDate, int total, int base, int q_plus_vat, int service, int tax, int fee, int q_fee_plus_vat, int q_without_bon, String parkingBaseQuantity, String parkingVariableQuantity,  int bonification, String operationId, int layoutType, String baseName, String serviceName, String taxName, String feeName, String totalName, String bonificationName, int serviceAmount, String currency, ArrayList<String> modifiers, ArrayList<String> modifiersRemarks, ArrayList<String> modifiersValues, String headerLabel, String externalId, int payedTime, String serviceParkingBaseLbl, String serviceParkingVariableLbl, String creditCardPan, String creditCardType, String percentageBonification, String parkingWarning, boolean canEditPlate){

        Bundle bundle = new Bundle();

        ParkingReceipt parkingReceipt = new ParkingReceipt(plateNumber, finishDateTime, zoneDescription,
                sectorDescription, parkingSpaceDescription, parkingSpace, streetSection, streetSectionId, tariffType, tariffDescription,
                beginDate, endDate, total, base, q_plus_vat, service,  tax,  fee, q_fee_plus_vat,  q_without_bon, parkingBaseQuantity, parkingVariableQuantity,
                bonification,  operationId,  layoutType,  baseName,  serviceName,  taxName,  feeName,  totalName,  bonificationName,
                serviceAmount,  currency, modifiers, modifiersRemarks, modifiersValues, headerLabel, externalId, payedTime,
                serviceParkingBaseLbl, serviceParkingVariableLbl, creditCardPan, creditCardType, percentageBonification, parkingWarning, canEditPlate);

        // A single JSON string keeps the bundle to one entry. Gson writes each public field under
        // its own name and skips null fields by default, so those come back as null when parsed.
        bundle.putString(EXTRA_JSON_PARKING_RECEIPT, new Gson().toJson(parkingReceipt));

        return bundle;
    }

    /**
     * Gson binds the operationId, plate, rateId and endTime keys to these fields. The private
     * no-argument constructor stops other classes from creating it directly, while Gson can still
     * instantiate it.
     */
    public static class QRData {
        @SerializedName("operationId") public String operationId;
        @SerializedName("plate") public String plate;
        @SerializedName("rateId") public String rateId;
        @SerializedName("endTime") public String endTime;

        private QRData() {}
    }

    /**
     * Plain holder for every receipt value. Its public field names double as the JSON keys, and
     * money fields are ints passed to UiUtils.formatMoney together with currency.
     */
    public static class ParkingReceipt {
        public String plateNumber;
        public String finishDateTime;
        public String zoneDescription;
        public String sectorDescription;
        public String tariffType;
        public String tariffDescription;
        public String beginDate;
        public String endDate;
        public int total;
        public int base;
        public int q_plus_vat;
        public int service;
        public int tax;
        public int fee;
        public int q_fee_plus_vat;
        public int q_without_bon;
        public String parkingBaseQuantity;
        public String parkingVariableQuantity;
        public int bonification;
        public String parkingSpaceDescription;
        public String parkingSpace;
        public String streetSection;
        public String streetSectionId;
        public String operationId;
        public int layoutType;
        public String baseName;
        public String serviceName;
        public String taxName;
        public String feeName;
        public String totalName;
        public String bonificationName;
        public int serviceAmount;
        public String currency;
        public ArrayList<String> modifiers;
        public ArrayList<String> modifiersRemarks;
        public ArrayList<String> modifiersValues;
        public String headerLabel;
        public String externalId;
        public int payedTime;
        public String serviceParkingBaseLbl;
        public String serviceParkingVariableLbl;
        public String creditCardPan;
        public String creditCardType;
        public String percentageBonification;
        public String parkingWarning;
        public boolean canEditPlate;

        /**
         * Copies each argument into the field of the same name, and the lists keep the caller's
         * ArrayList references. Here tariffType comes before tariffDescription, the reverse of
         * fillArgs's parameters, and fillArgs passes them in this order.
         */
        public ParkingReceipt(String plateNumber, String finishDateTime, String zoneDescription,
                              String sectorDescription, String parkingSpaceDescription, String parkingSpace, String streetSection, String streetSectionId, String tariffType, String tariffDescription,
                              String beginDate, String endDate, int total, int base, int q_plus_vat, int service, int tax, int fee, int q_fee_plus_vat, int q_without_bon, String parkingBaseQuantity, String parkingVariableQuantity,
                              int bonification, String operationId, int layoutType, String baseName, String serviceName, String taxName, String feeName, String totalName, String bonificationName,
                              int serviceAmount, String currency, ArrayList<String> modifiers, ArrayList<String> modifiersRemarks, ArrayList<String> modifiersValues, String headerLabel, String externalId,
                              int payedTime, String serviceParkingBaseLbl, String serviceParkingVariableLbl, String creditCardPan, String creditCardType, String percentageBonification, String parkingWarning, boolean canEditPlate) {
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
            this.parkingSpace = parkingSpace;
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
            this.canEditPlate = canEditPlate;
        }
    }

    /**
     * Inflates the receipt layout, restores the receipt from the arguments, wires the clicks and
     * fills the views, in that order, because showParkingReceipt needs both aq and parkingReceipt
     * set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_receipt_prebooking, null);

        FontManager.overrideFonts(view);

        // aq is the shared view finder that every other method here uses, so it has to be assigned
        // before anything below touches a view.
        aq = new AQuery(view);

        Bundle args = getArguments();
        if (args != null) {
            String parkingReceiptJson = args.getString(EXTRA_JSON_PARKING_RECEIPT);
            // If the field is already set because the instance outlived an earlier view, the JSON
            // is not parsed again, so a plate changed through onActivityResult is kept. The form
            // is then blanked and refilled by showParkingReceipt.
            if (parkingReceipt == null && !TextUtils.isEmpty(parkingReceiptJson)) {
                parkingReceipt = new Gson().fromJson(parkingReceiptJson, ParkingReceipt.class);
            } else {
                initializeForm();
            }
        } else {
            initializeForm();
        }

        // Only these four views are registered here. The plate label and edit icon get the same
        // listener only through manageUICanEditPlate.
        aq.id(R.id.btn_back).clicked(buttonsListener);
        aq.id(R.id.btn_menu).clicked(buttonsListener);
        aq.id(R.id.parking_qr).clicked(buttonsListener);
        aq.id(R.id.parking_qr_big).clicked(buttonsListener);

        // With no receipt the plate is treated as not editable.
        if (parkingReceipt != null){
            manageUICanEditPlate(parkingReceipt.canEditPlate);
        } else {
            manageUICanEditPlate(false);
        }

        showParkingReceipt(parkingReceipt);

        return view;
    }

    @Override
    public void onResume() {
        // Making the root focusable in touch mode and requesting focus lets it receive the
        // hardware back key, which mainViewKeyListener handles.
        super.onResume();
        View mainView = getView();
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(mainViewKeyListener);

        // Reports the receipt screen to analytics on each resume, not only on first display.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingReceiptScreen.getName());
    }

    /**
     * Returns true after going home when attached and not in simple-back mode. Otherwise it
     * returns false and does nothing.
     */
    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null && !mDoSimpleBack) {
            // The cast assumes the host activity implements FragmentsSwitcher, as every navigation
            // call in this class does.
            FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
            fragmentsSwitcher.gotoHome();
            return true;
        }
        return false;
    }

    /**
     * Handles the hardware back key on the focused root view with the same rule as the back
     * button: back() when mDoSimpleBack is set, otherwise gotoHome().
     */
    private View.OnKeyListener mainViewKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acting only on ACTION_UP runs navigation once per press rather than on both down and
            // up. The press is consumed, while other keys return false.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_BACK) {
                if (mDoSimpleBack) {
                    FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
                    fragmentsSwitcher.back();
                } else {
                    FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
                    fragmentsSwitcher.gotoHome();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Runs the capture action that waited for a permission. Only the first grant result is
     * checked, and empty or denied results do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // REQUEST_CAPTURE saves an image of capture_view, and REQUEST_SEND_EMAIL sends that
            // same view through UiUtils.sendCapture.
            if (requestCode == UiUtils.REQUEST_CAPTURE) {
                UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
            } else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
                UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
            }
        }

    }

    /**
     * Receives the result of the plate-change fragment started in editPlate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Must equal the request code set in editPlate, or the result is ignored. Both places hold
        // the literal separately.
        int TAG_REQUEST = 3234;
        if (requestCode == TAG_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("plate")) {
                String plate = data.getStringExtra("plate");
                // Only the stored receipt changes, so later calls such as editPlate pass the new
                // plate.
                parkingReceipt.plateNumber = plate;
            }
        }
    }

    /**
     * The panel and buttons are built here, after onCreateView, because both find their views
     * through aq.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        createPanelAmountDetails();
        createActionButtons();
    }

    /**
     * Fills the start day-name row (layout, label and image) through UiUtils.showDayName;
     * showEndDayName does the same for the end row.
     */
    private void showStartDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    private void showEndDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());
    }

    /**
     * Fills every receipt field from the given receipt. Optional rows are hidden when their value
     * is null, and the amount block is delegated to showReceiptAmounts.
     */
    private void showParkingReceipt(ParkingReceipt parkingReceipt) {
        aq.id(R.id.parking_information_plate).text(parkingReceipt.plateNumber);

        // endDate is read without a null check, unlike beginDate, so every receipt shown here is
        // expected to carry it.
        DateTime endDate = UiUtils.getDateTimeFromString(parkingReceipt.endDate);
        aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
        showEndDayName(endDate);

        // The zone label falls back to the sector description, and the whole zone row is hidden
        // when both are null.
        if (parkingReceipt.zoneDescription != null) {
        aq.id(R.id.parking_information_zone).text(parkingReceipt.zoneDescription);
        } else if (parkingReceipt.sectorDescription != null) {
            aq.id(R.id.parking_information_zone).text(parkingReceipt.sectorDescription);
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }
        if(parkingReceipt.tariffType != null){
            aq.id(R.id.parking_information_tariff).text(parkingReceipt.tariffType);
        } else {
            aq.id(R.id.parking_tariff_layout).gone();
        }
        // The slot row is set visible explicitly as well as hidden, so its state follows the
        // current receipt.
        if (parkingReceipt.parkingSpaceDescription != null) {
            aq.id(R.id.parking_slot).text(parkingReceipt.parkingSpaceDescription);
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).visible();
        } else {
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();
        }

        // Start date, start time and the total parked time are shown only when a begin date
        // exists.
        if (parkingReceipt.beginDate != null) {
            DateTime startDate = UiUtils.getDateTimeFromString(parkingReceipt.beginDate);
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
            showStartDayName(startDate);


            // The receipt dates are read as hours, minutes and seconds followed by day, month and
            // two-digit year, which is the same string parsed above by getDateTimeFromString.
            SimpleDateFormat receiptDateFormat = new SimpleDateFormat("HHmmssddMMyy");

            Date beginDate = null;
            Date endDateDate = null;
            // A parse failure is only logged, and the Date left null is still used by the
            // elapsed-time branch below.
            try {
                beginDate = receiptDateFormat.parse(parkingReceipt.beginDate);
                endDateDate = receiptDateFormat.parse(parkingReceipt.endDate);
            } catch (ParseException e) {
                Log.v("Exception", e.getLocalizedMessage());
            }
            // A non-zero payedTime, in minutes, wins: 90 is passed to getTimeFromMinutes as is.
            // Only a zero payedTime falls back to the gap between the parsed begin and end dates.
            if (parkingReceipt.payedTime != 0) {
                aq.id(R.id.parking_time_total).text(UiUtils.getTimeFromMinutes(parkingReceipt.payedTime));
            }else aq.id(R.id.parking_time_total).text("" + UiUtils.getTimeBeetweenDates(new DateTime(beginDate), new DateTime(endDateDate)));

        }

        // The total is formatted once and written both to the summary row and to the
        // amount-details panel header, so both always show the same text.
        String totalName = parkingReceipt.totalName;
        String totalAmount = UiUtils.formatMoney(parkingReceipt.total, parkingReceipt.currency);

        aq.id(R.id.total_name).text(totalName);
        aq.id(R.id.total_amount).text(totalAmount);

        aq.id(R.id.amount_details_total_amount_name).text(totalName);
        aq.id(R.id.amount_details_total_amount).text(totalAmount);


        showReceiptAmounts(parkingReceipt);

        // Both QR views start hidden, and only generateParkingQR makes them visible again once the
        // bitmap is ready.
        aq.id(R.id.container_parking_qr_big).gone();
        aq.id(R.id.parking_qr).gone();

        if (weMustShowQR())
            generateParkingQR(parkingReceipt);


    }

    /**
     * Encodes just the plate number as a QR bitmap on a new thread, then posts the result to the
     * UI thread.
     */
    private void generateParkingQR(final ParkingReceipt parkingReceipt) {
        final Activity activity = getActivity();

        Thread t = new Thread(() -> {
            Bitmap parkingQR = null;
            // The screen density is cast to int before encoding, so a density of 2.75 is passed as
            // 2.
            parkingQR = com.telvero.utilslib.TextUtils.encodeAsBitmapQR(parkingReceipt.plateNumber, (int) getResources().getDisplayMetrics().density);
            // The activity is captured before the thread starts, and isAdded is checked after
            // encoding, so no bitmap is posted to a fragment that has been detached meanwhile.
            if (activity != null && isAdded()) {
                final Bitmap theParkingQR = parkingQR;
                // The same bitmap goes into the small and the big QR view. The big one still sits
                // in a container hidden until showQRBig.
                activity.runOnUiThread(() -> {
                    ImageView imageViewQr = aq.id(R.id.parking_qr).getImageView();
                    imageViewQr.setImageBitmap(theParkingQR);
                    imageViewQr.setVisibility(View.VISIBLE);

                    ImageView imageViewQrBig = aq.id(R.id.parking_qr_big).getImageView();
                    imageViewQrBig.setImageBitmap(theParkingQR);
                    imageViewQrBig.setVisibility(View.VISIBLE);
                });
            }
        });
        t.start();
    }

    /**
     *
     * @return true if the current city is a prebooking one, so the parking QR must be shown
     */
    private boolean weMustShowQR() {
        return FlavourUtils.cityIsPrebooking();
    }

    /**
     * Show base amounts to the ui
     * @param parkingReceipt
     */
    private void showReceiptAmounts(ParkingReceipt parkingReceipt) {

        //Hide layouts with amounts
        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_receipt_layout_7).gone();

        // No branch below makes the modifiers container visible, so it stays hidden.
        aq.id(R.id.linear_layout_modifiers_container).gone();

        // Picks one layout: NO_FEE shows layout 0, VATFEEPLUS 5, BONIFICATION 6 and BSM 7, and any
        // other value falls through to layout 1.
        int layoutType = parkingReceipt.layoutType;

        // Total only, with the same name and amount as the summary row.
        if (layoutType == LayoutType.NO_FEE.getValue()) {
            aq.id(R.id.layout_0_total_amount_name).text(parkingReceipt.totalName);
            

            aq.id(R.id.layout_0_total_amount).text(UiUtils.formatMoney(parkingReceipt.total, parkingReceipt.currency));
            aq.id(R.id.linear_layout_receipt_layout_0).visible();

        } else if (layoutType == LayoutType.VATFEEPLUS.getValue()) {
            // Both rows show amounts with VAT included: q_plus_vat under the base label and
            // q_fee_plus_vat under the service label.
            aq.id(R.id.layout_5_base_name).text(parkingReceipt.baseName);
            

            aq.id(R.id.layout_5_base).text(UiUtils.formatMoney(parkingReceipt.q_plus_vat, parkingReceipt.currency));

            aq.id(R.id.layout_5_service_name).text(parkingReceipt.serviceName);
            

            aq.id(R.id.layout_5_service).text(UiUtils.formatMoney(parkingReceipt.q_fee_plus_vat, parkingReceipt.currency));

            aq.id(R.id.linear_layout_receipt_layout_5).visible();
        } else if (layoutType == LayoutType.BONIFICATION.getValue()){
            aq.id(R.id.layout_6_base_name).text(parkingReceipt.baseName);
            

            // The base row shows the amount before bonification, q_without_bon, and the
            // bonification follows as its own row.
            aq.id(R.id.layout_6_base).text(UiUtils.formatMoney(parkingReceipt.q_without_bon, parkingReceipt.currency));

            aq.id(R.id.layout_6_bonification_name).text(parkingReceipt.bonificationName);
            aq.id(R.id.layout_6_bonification).text(UiUtils.formatMoney(parkingReceipt.bonification, parkingReceipt.currency));

            aq.id(R.id.linear_layout_layout_6_vat).visible();
            aq.id(R.id.layout_6_tax_name).text(parkingReceipt.taxName);
            

            aq.id(R.id.layout_6_tax).text(UiUtils.formatMoney(parkingReceipt.tax, parkingReceipt.currency));

            aq.id(R.id.linear_layout_layout_6_service_cost).visible();
            // The label here comes from feeName while the amount comes from service.
            aq.id(R.id.layout_6_service_name).text(parkingReceipt.feeName);
            

            aq.id(R.id.layout_6_service).text(UiUtils.formatMoney(parkingReceipt.service, parkingReceipt.currency));

            aq.id(R.id.layout_6_parking_warning).text(parkingReceipt.parkingWarning);
            
            // The warning row is shown only for a non-empty warning, and null counts as empty.
            if(TextUtils.isEmpty(parkingReceipt.parkingWarning)) aq.id(R.id.linear_layout_layout_6_parking_warning).gone();
            else aq.id(R.id.linear_layout_layout_6_parking_warning).visible();

            aq.id(R.id.linear_layout_receipt_layout_6).visible();
        } else if (layoutType == LayoutType.BSM.getValue()){
            // Layout 7 also shows the external id as a parking number and renames the title to a
            // simplified invoice.
            aq.id(R.id.parking_number_layout_7).visible();
            aq.id(R.id.parking_number).text(parkingReceipt.externalId);

            aq.id(R.id.layout_7_base_name).text(parkingReceipt.serviceParkingBaseLbl);
            

            // Quantities are shown as the raw strings from the receipt, without money formatting.
            aq.id(R.id.layout_7_base).text(parkingReceipt.parkingBaseQuantity);

            // The variable-quantity row appears only when that quantity is non-empty.
            if (!TextUtils.isEmpty(parkingReceipt.parkingVariableQuantity) ){
                aq.id(R.id.layout_7_variable_name).text(parkingReceipt.serviceParkingVariableLbl);
                aq.id(R.id.layout_7_variable).text(parkingReceipt.parkingVariableQuantity);
                aq.id(R.id.layout_7_linear_layout_variable).visible();
            } else {
                aq.id(R.id.layout_7_linear_layout_variable).gone();
            }

            aq.id(R.id.layout_7_cost_name).text(parkingReceipt.baseName);
            

            // The cost row starts with base and is overwritten below when a bonification applies.
            aq.id(R.id.layout_7_cost).text(UiUtils.formatMoney(parkingReceipt.base, parkingReceipt.currency));

            // A missing or empty percentage is treated as 1, meaning no bonification.
            float percentageBonification = 1;
            if (!TextUtils.isEmpty(parkingReceipt.percentageBonification)){
                percentageBonification = Float.parseFloat(parkingReceipt.percentageBonification);
            }
            // With "1" or no value the bonification row is hidden. With "0.5" the cost switches to
            // q_without_bon and the bonification name and amount are shown.
            if (percentageBonification == 1){
                aq.id(R.id.layout_7_bonification_row).gone();
            } else {
                String cost = UiUtils.formatMoney(parkingReceipt.q_without_bon, parkingReceipt.currency);
                aq.id(R.id.layout_7_cost).text(cost);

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

            // The rate row is hidden only for this layout.
            aq.id(R.id.linear_layout_parking_receipt_rate).gone();
        }
        else {
            // Fallback layout: base, optional service and tax.
            aq.id(R.id.layout_1_base_name).text(parkingReceipt.baseName);
            

            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(parkingReceipt.base, parkingReceipt.currency));

            // Whether the service row appears depends on the flavour, not on the receipt.
            if (FlavourUtils.showParkingServiceFee()){
                aq.id(R.id.layout_1_service_name).text(parkingReceipt.serviceName);
                

                aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(parkingReceipt.service, parkingReceipt.currency));
            } else {
                aq.id(R.id.linear_layout_layout_1_service_cost).gone();
            }

            aq.id(R.id.layout_1_tax_name).text(parkingReceipt.taxName);
            

            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(parkingReceipt.tax, parkingReceipt.currency));

            // A zero serviceAmount switches the title to the simplified-invoice string, and
            // otherwise the layout's title is left as it is.
            if (parkingReceipt.serviceAmount == 0)  {
                aq.id(R.id.title).text(R.string.simplified_invoice);
            }

            aq.id(R.id.linear_layout_receipt_layout_1).visible();
        }
    }

    //region INITIALIZE FORM
    private void initializeForm() {
        // Blanks the text fields and hides the QR, rate, amount layouts and modifiers. It is
        // called before showParkingReceipt refills them.
        aq.id(R.id.parking_plate).text("");
        aq.id(R.id.parking_end_date).text("");
        aq.id(R.id.parking_end_time).text("");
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

    // Resource ids are not constant in a library module, so no switch is used here
    private View.OnClickListener buttonsListener = v -> {
            // Every click here, including the QR toggles, clears the saved
            // QueryParkingOperationWithTimeStepsResponse.
            QueryParkingOperationWithTimeStepsResponse.savedResponse = null;
            int id = v.getId();
            // Back follows mDoSimpleBack like the back key, while menu opens the slide menu
            // through the same FragmentsSwitcher cast.
            if (id == R.id.btn_back || id == R.id.btn_menu) {
                FragmentActivity activity = getActivity();

                if (id == R.id.btn_back) {
                    if (mDoSimpleBack) {
                        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
                        fragmentsSwitcher.back();
                    } else {
                        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
                        fragmentsSwitcher.gotoHome();
                    }
                } else {
                    FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
                    fragmentsSwitcher.openSlideMenu();
                }
            } else if (id == R.id.parking_qr) {
                showQRBig();
            } else if (id == R.id.parking_qr_big) {
                hideQRBig();
            } else if (id == R.id.parking_information_plate) {
                editPlate();
            } else if (id == R.id.parking_information_edit_plate) {
                editPlate();
            }
    };

    /**
     * The two methods are the callbacks handed to PanelManager in createPanelAmountDetails.
     */
    private void showAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE, unlike gone, keeps the panel's space in the layout.
     */
    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView()
                .setVisibility(View.INVISIBLE);
    }

    /**
     * The QR views toggle each other: tapping the small QR opens the big container and tapping the
     * big QR closes it.
     */
    private void showQRBig() {
        aq.id(R.id.container_parking_qr_big).visible();
    }

    private void hideQRBig() {
        aq.id(R.id.container_parking_qr_big).gone();
    }

    /**
     * Opens the plate-change fragment with this fragment as its target, so its result comes back
     * to onActivityResult.
     */
    private void editPlate() {
        FragmentActivity activity = getActivity();
        UserParkChangePlateFragment fragment = UserParkChangePlateFragment.newInstance(parkingReceipt.plateNumber, parkingReceipt.operationId);
        int TAG_REQUEST = 3234;
        // 3234 is the request code that onActivityResult checks for.
        fragment.setTargetFragment(this, TAG_REQUEST);
        // Without an activity the fragment is built but never shown.
        if (activity != null) {
            FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
            fragmentsSwitcher.switchFragment(fragment);
        }
    }

    /**
     * Switches the plate between an editable, blue, clickable label with an edit icon and a plain
     * black label.
     */
    private void manageUICanEditPlate(boolean canEditPlate) {

        if(canEditPlate)
        {
            // Both the plate text and the icon route to editPlate through buttonsListener.
            aq.id(R.id.parking_information_plate).clicked(buttonsListener);
            aq.id(R.id.parking_information_plate).getTextView().setTextColor(getResources().getColor(R.color.text_blue));

            aq.id(R.id.parking_information_edit_plate).clicked(buttonsListener);
            aq.id(R.id.parking_information_edit_plate).visible();



        }else{

            // The plate label's click listener is not removed here, since only the true branch
            // ever sets one.
            aq.id(R.id.parking_information_edit_plate).gone();
            aq.id(R.id.parking_information_plate).getTextView().setTextColor(getResources().getColor(R.color.text_black));

        }

    }
    //endregion

    //region DETAILS ANIMATION
    private void createPanelAmountDetails() {
        // Gives PanelManager the details panel, the amount-info view and the backdrop, each
        // wrapped in a single-item list, along with the show and hide callbacks.
        mAmountPanelGestureDetector = new PanelManager(
                aq.id(R.id.amount_details_layout).getView(),
                Arrays.asList(aq.id(R.id.parking_receipt_amount_info).getView()),
                Arrays.asList(aq.id(R.id.amount_details_background).getView()),
                this::showAmountDetails, this::hideAmountDetails
                );
    }

    @Override
    public void createActionButtons() {
        // Wires the four receipt actions (send, capture, history and help) to methods this class
        // inherits.
        ActionButtons actionButtons = (ActionButtons) aq.id(R.id.action_buttons).getView();
        actionButtons.createParkingReceiptActionButtons(
                this::sendReceipt,
                this::saveCapture,
                this::gotoHistoryScreen,
                this::gotoHelpScreen
        );

    }
    //endregion
}
