/*
 * Builds and fills the views for one entry of a user's operation history, choosing layout, texts,
 * amounts and action buttons from the operation's numeric type. The five-argument
 * configureCellForOperation picks a layout by type and inflates it. It then hands the view to the
 * other overload, which applies tag-based fonts, dispatches to one type-specific filler and
 * finally sets the action buttons. All action buttons report clicks through one caller-supplied
 * listener, after writing the row index into the clicked view's tag. City background drawables are
 * looked up by resource name and cached in a static map shared by every call.
 */
package com.welreria.library.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryOperationListResponse.UserOperation;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;

import java.util.HashMap;

import org.joda.time.DateTime;

public class HistoryCellConfigurator {

    /**
     * Maps a city id to its resolved drawable id, including the default fallback, so each city's
     * lookup by name runs once per process; entries are never removed.
     */
    private static HashMap<Integer, Integer> mCityParkingBackgroundResources = new HashMap<>();

    /**
     * Types with no case keep the generic li_history_cell layout. Type 3 is inflated with the
     * transfer layout but filled by the refund filler in the other overload.
     */
    public static View configureCellForOperation(UserOperation uo, int index, OnClickListener onClickAction, ViewGroup container, Activity activity) {
        int layoutResource = R.layout.li_history_cell;
        switch (uo.operationType) {
            case 1:
            case 2:
                layoutResource = R.layout.li_history_cell_parking;
                break;
            case 8:
            case 9:
            case 10:
                layoutResource = R.layout.li_history_cell_parking_offstreet;
                break;
            // Only credit card recharges get the card layout, which matches the credit card branch
            // of configureRechargeCell that fills the card number.
            case 5:
                if (uo.typeOfSource == Enums.OperationSourceType.InternMobilePaymentCreditCard.getValue()) {
                    layoutResource = R.layout.li_history_cell_recharge_credit_card;
                } else {
                    layoutResource = R.layout.li_history_cell_recharge;
                }
                break;
            case 3:
            case 14:
            case 15:
                layoutResource = R.layout.li_history_cell_transfer;
                break;
            case 4:
                layoutResource = R.layout.li_history_cell_ticket;
                break;
            case 16:
            case 17:
            case 18:
                layoutResource = R.layout.li_history_cell_toll;
                break;
        }
        // Passing the container with attachToRoot false gives the cell the container's layout
        // parameters but leaves adding the view to the caller.
        View view = LayoutInflater.from(activity).inflate(layoutResource, container, false);
        configureCellForOperation(view, uo, index, onClickAction, activity);
        // The boxed operation type is stored on the root after filling, which lets callers read
        // the cell's kind back from the view alone.
        view.setTag(Integer.valueOf(uo.operationType));
        return view;
    }

    /**
     * Fonts are applied first, while descendants still carry the String tags that FontManager
     * reads; the click handlers set later write Integer row indexes into button tags only when a
     * button is clicked.
     */
    public static void configureCellForOperation(View cell, UserOperation uo, int index, OnClickListener onClickAction, Activity activity) {

        AQuery cellQuery = new AQuery(cell);
        FontManager.overrideFonts(cell);

        // Types with no case, such as 6, 7 and 11 to 13, get no type-specific filling but still
        // pass through setActionButtons.
        switch (uo.operationType) {
            case 1:
            case 2:  //Parking
                configureParkingCell(cellQuery, uo, activity);
                break;
            case 8:
            case 9:
            case 10:  //Offstreet Parking
                configureOffstreetCell(cellQuery, uo, activity);
                break;
            case 5:  // Recharge

                configureRechargeCell(cellQuery,uo,activity);
                break;
            case 3:  // Refund
                configureRefundCell(cellQuery, uo, activity);
                break;
            case 4:  // Fine
                configureFineCell(cellQuery, uo, activity);
                break;
            case 14:
            case 15:  // Transfer
                configureTransferCell(cellQuery, uo, activity);
                break;
            case 16:
            case 17:
            case 18:  // Toll
                configureTollCell(cellQuery, uo, activity);
                break;
        }

        setActionButtons(uo, cellQuery, index,  onClickAction);
    }

    private static void configureParkingCell(AQuery cellQuery, UserOperation uo, Activity activity) {

        // Active parkings get their own label; every other parking shows the plain park label.
        if (uo.isActiveParkingOperation()){
            cellQuery.id(R.id.textview_type).text(R.string.history_cell_active_parking_label);
        } else {
            cellQuery.id(R.id.textview_type).text(R.string.history_cell_park);
        }

        cellQuery.id(R.id.imageview_header).background(getCityParkingBackgroundResource(uo.cityId, activity));
        cellQuery.id(R.id.textview_plate).text(uo.plate);
        // The charged total is negated so that parking shows as money going out; a total of 250 is
        // formatted as -250.
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(-1 * uo.total, uo.userCurrency));
        cellQuery.id(R.id.textview_active_parking_time).text(UiUtils.formatMinutes(uo.time));
        cellQuery.id(R.id.active_parking_time_layout).visible();

        cellQuery.id(R.id.textview_zone).text(uo.parkingZone);
        // A missing begin or end date shows -- in the date slot and blanks the time slot;
        // otherwise the string is parsed once and the same DateTime feeds both the date text and
        // the time text.
        if (TextUtils.isEmpty(uo.beginDate)) {
            cellQuery.id(R.id.textview_start_date).text("--");
            cellQuery.id(R.id.textview_start_time).text("");
        } else {
            final DateTime startDateTime = DateTimeUtils.getFromString(uo.beginDate);
            cellQuery.id(R.id.textview_start_date).text(UiUtils.formatDate(startDateTime));
            cellQuery.id(R.id.textview_start_time).text(UiUtils.formatTime(startDateTime));
        }
        if (TextUtils.isEmpty(uo.endDate)) {
            cellQuery.id(R.id.textview_end_date).text("--");
            cellQuery.id(R.id.textview_end_time).text("");
        } else {
            final DateTime endDateTime = DateTimeUtils.getFromString(uo.endDate);
            cellQuery.id(R.id.textview_end_date).text(UiUtils.formatDate(endDateTime));
            cellQuery.id(R.id.textview_end_time).text(UiUtils.formatTime(endDateTime));
        }
        cellQuery.id(R.id.textview_city_name).text(uo.cityDescription);

        // A user-modifiable plate is coloured blue and shows the edit button, and the other case
        // resets both. The matching click handler is attached in setActionButtons, and only for
        // type 1.
        if (uo.isPlateUserModificable()) {
            cellQuery.id(R.id.textview_plate).getTextView().setTextColor(activity.getResources().getColor(R.color.text_blue));
            cellQuery.id(R.id.btn_edit_plate).visible();
        } else {
            cellQuery.id(R.id.btn_edit_plate).gone();
            cellQuery.id(R.id.textview_plate).getTextView().setTextColor(activity.getResources().getColor(R.color.text_black));
        }
    }

    private static void configureRefundCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        cellQuery.id(R.id.imageview_header).background(getCityParkingBackgroundResource(uo.cityId, activity));
        cellQuery.id(R.id.textview_user).text(uo.plate);
        // Refunds pass the total unchanged, so they show with the opposite sign to the parking
        // cell.
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(uo.total, uo.userCurrency));
        cellQuery.id(R.id.textview_status).text(R.string.history_cell_unpark);
        cellQuery.id(R.id.textview_date_time).text(UiUtils.formatTimeDate(uo.date));
    }

    private static void configureRechargeCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        // The source type is checked in order and picks both the header image and the payment
        // method label. An unknown source falls back to the default card header with the generic
        // recharge label.
        if (uo.typeOfSource == Enums.OperationSourceType.InternMobilePaymentCreditCard.getValue()) {
            cellQuery.id(R.id.imageview_header).background(getCreditCardBackgroundImage(uo.creditCardType));
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge_card);
            cellQuery.id(R.id.textview_creditcard_pan).text(getCreditCardPan(uo));
        } else if (uo.typeOfSource == Enums.OperationSourceType.OXXO.getValue()) {
            cellQuery.id(R.id.imageview_header).background(R.drawable.ic_history_oxxo_bg);
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge_oxxo);
        } else if (uo.typeOfSource == Enums.OperationSourceType.InternMobilePaymentPaypal.getValue()) {
            cellQuery.id(R.id.imageview_header).background(R.drawable.ic_history_paypal_bg);
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge_paypal);
        } else if (uo.typeOfSource == Enums.OperationSourceType.InternMobilePaymentCash.getValue()) {
            cellQuery.id(R.id.imageview_header).background(R.drawable.ic_history_recharge_credit_bg);
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge_cash);
        } else if (uo.typeOfSource == Enums.OperationSourceType.InternMobilePaymentCoupon.getValue()) {
            cellQuery.id(R.id.imageview_header).background(R.drawable.ic_history_recharge_coupon_bg);
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge_coupon);
        } else {
            cellQuery.id(R.id.imageview_header).background(R.drawable.ic_history_creditcard_default_bg);
            cellQuery.id(R.id.textview_payment_method).text(R.string.history_cell_recharge);
        }

        // Recharges show userAmount, not total, with its sign as given.
        cellQuery.id(R.id.textview_date_time).text(UiUtils.formatTimeDate(uo.date));
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(uo.userAmount, uo.userCurrency));
        cellQuery.id(R.id.textview_status).text(R.string.history_cell_recharge);
    }

    private static void configureFineCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        cellQuery.id(R.id.textview_date_time).text(UiUtils.formatTimeDate(uo.date));
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(uo.userAmount, uo.userCurrency));
        cellQuery.id(R.id.textview_status).text(R.string.history_cell_fine);
        cellQuery.id(R.id.textview_ticket_number).text(uo.fineNumber);
        cellQuery.id(R.id.textview_city_name).text(uo.cityDescription);

    }

    private static void configureTransferCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        cellQuery.id(R.id.textview_date_time).text(UiUtils.formatTimeDate(uo.date));
        // Type 14 is negated and type 15 is shown as given, so a userAmount of 500 reads -500 for
        // 14 and 500 for 15.
        int amount = (uo.operationType == 14 ? -1 * uo.userAmount : uo.userAmount);
        cellQuery.id(R.id.textview_user).text(uo.auxiliarUser);
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(amount, uo.userCurrency));
        cellQuery.id(R.id.textview_status).text(R.string.history_cell_transfer);
    }

    /**
     * Only types 16, 17 and 18 reach this method. They pick the toll payment, block credit and
     * unlock credit texts; any other value would leave the status text unchanged.
     */
    private static void configureTollCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        if (uo.operationType == 16) {
            cellQuery.id(R.id.textview_status).text(R.string.history_cell_toll_payment);
        } else if (uo.operationType == 18) {
            cellQuery.id(R.id.textview_status).text(R.string.history_cell_toll_unlock_credit);
        } else if (uo.operationType == 17) {
            cellQuery.id(R.id.textview_status).text(R.string.history_cell_toll_block_credit);
        }
        cellQuery.id(R.id.textview_date_time).text(UiUtils.formatTimeDate(uo.date));
        cellQuery.id(R.id.textview_plate).text(uo.plate);
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(uo.userAmount, uo.userCurrency));
        cellQuery.id(R.id.textview_creditcard_pan).text(getCreditCardPan(uo));
    }

    /**
     * Uses the same money sign and date handling as the parking cell, but with a fixed off-street
     * type label, no active-parking label and no plate colouring.
     */
    private static void configureOffstreetCell(AQuery cellQuery, UserOperation uo, Activity activity) {
        cellQuery.id(R.id.imageview_header).background(getCityParkingBackgroundResource(uo.cityId, activity));
        cellQuery.id(R.id.textview_plate).text(uo.plate);
        cellQuery.id(R.id.textview_amount).text(UiUtils.formatMoneyWithSign(-1 * uo.total, uo.userCurrency));
        cellQuery.id(R.id.textview_active_parking_time).text(UiUtils.formatMinutes(uo.time));

        if (TextUtils.isEmpty(uo.beginDate)) {
            cellQuery.id(R.id.textview_start_date).text("--");
            cellQuery.id(R.id.textview_start_time).text("");
        } else {
            final DateTime startDateTime = DateTimeUtils.getFromString(uo.beginDate);
            cellQuery.id(R.id.textview_start_date).text(UiUtils.formatDate(startDateTime));
            cellQuery.id(R.id.textview_start_time).text(UiUtils.formatTime(startDateTime));
        }
        if (TextUtils.isEmpty(uo.endDate)) {
            cellQuery.id(R.id.textview_end_date).text("--");
            cellQuery.id(R.id.textview_end_time).text("");
        } else {
            final DateTime endDateTime = DateTimeUtils.getFromString(uo.endDate);
            cellQuery.id(R.id.textview_end_date).text(UiUtils.formatDate(endDateTime));
            cellQuery.id(R.id.textview_end_time).text(UiUtils.formatTime(endDateTime));
        }
        cellQuery.id(R.id.textview_city_name).text(uo.cityDescription);
        cellQuery.id(R.id.textview_type).text(R.string.history_cell_offstreet);

    }

    /**
     * Each button follows one pattern: it is shown, underlined and wired when its condition holds
     * and its label exists in the inflated layout, and hidden when the condition fails. If the
     * condition holds but the label is absent, the button's visibility is left as it was.
     */
    private static void setActionButtons(UserOperation uo, AQuery cellQuery, int index, OnClickListener onClickAction) {

        String strCityId = CityDataSaver.getInstance().getCityData().getCityId();
        // An empty saved city id becomes 0, so the city test below then passes only for operations
        // whose cityId is 0; a saved id of "12" makes an operation with cityId 12 local, and a
        // non-numeric id makes parseInt throw NumberFormatException.
        int currentCityId = TextUtils.isEmpty(strCityId) ? 0 : Integer.parseInt(strCityId);

        boolean isOperationInActualCity = uo.cityId == currentCityId;

        // Stop, extend, refund, repeat and cancel each need both the same-city test and the
        // operation's own permission check.
        if (isOperationInActualCity && uo.isStopeable()) {
            TextView label = cellQuery.id(R.id.btn_stop_parking_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_stop_parking).visible();
                // OR-ing the flag adds underlining while keeping the label's other paint flags.
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_stop_parking).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        // The row index replaces the clicked view's tag just before the shared
                        // listener runs, so the listener can read the row from v.getTag(); with a
                        // null listener the click does nothing.
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }
        } else {
            cellQuery.id(R.id.btn_stop_parking).gone();
        }

        if (isOperationInActualCity && uo.isExtendable()) {
            TextView label = cellQuery.id(R.id.btn_extend_parking_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_extend_parking).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_extend_parking).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }
        } else {
            cellQuery.id(R.id.btn_extend_parking).gone();
        }

        if (isOperationInActualCity && uo.isRefundable()) {
            TextView label = cellQuery.id(R.id.btn_refund_parking_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_refund_parking).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_refund_parking).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }
        } else {
            cellQuery.id(R.id.btn_refund_parking).gone();
        }

        if (isOperationInActualCity && uo.isRepeatable()) {
            TextView label = cellQuery.id(R.id.btn_repeat_parking_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_repeat_parking).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_repeat_parking).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }
        } else {
            cellQuery.id(R.id.btn_repeat_parking).gone();
        }

        if (isOperationInActualCity && uo.isCancelable()) {
            TextView label = cellQuery.id(R.id.btn_cancel_parking_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_cancel_parking).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_cancel_parking).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }
        } else {
            cellQuery.id(R.id.btn_cancel_parking).gone();
        }

        // Plate clicks are wired only for type 1 in the current city. When the plate is not
        // user-modifiable the listener passed is null, which removes any listener an earlier call
        // set on these two views.
        if (isOperationInActualCity && uo.operationType == 1) {
            OnClickListener plateAction = null;

            if (uo.isPlateUserModificable()) {
                plateAction = v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                };
            }

            cellQuery.id(R.id.textview_plate).getView().setOnClickListener(plateAction);
            cellQuery.id(R.id.btn_edit_plate).getView().setOnClickListener(plateAction);
        }

        // The add-more button depends only on the type being 5, not on the city.
        if (uo.operationType == 5) {
            TextView label = cellQuery.id(R.id.btn_add_more_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_add_more).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cellQuery.id(R.id.btn_add_more).getView().setOnClickListener(v -> {
                    if (onClickAction != null) {
                        v.setTag(index);
                        onClickAction.onClick(v);
                    }
                });
            }

        } else {
            cellQuery.id(R.id.btn_add_more).gone();
        }

        // For fines, type 4, the see-details button is shown and underlined whatever the city.
        if (uo.operationType == 4) {
            TextView label = cellQuery.id(R.id.btn_see_details_label).getTextView();
            if (label != null) {
                cellQuery.id(R.id.btn_see_details).visible();
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            }

        } else {
            cellQuery.id(R.id.btn_see_details).gone();
        }
    }

    /**
     * The resource name is built from the id, so city 12 looks up drawable ic_history_city_12_bg.
     * getIdentifier returns 0 when no such drawable exists, and the default city background is
     * used instead; both outcomes are cached.
     */
    private static int getCityParkingBackgroundResource(int cityId, Context context) {

        if (mCityParkingBackgroundResources.containsKey(cityId)) {
            Integer res = mCityParkingBackgroundResources.get(cityId);
            if (res != null) return res;
        }

        String filePrefix = "ic_history_city_%s_bg";
        int resId = context.getResources().getIdentifier(String.format(filePrefix, cityId), "drawable", context.getPackageName());
        if (resId <= 0) {
            resId = R.drawable.ic_history_city_default_bg;
        }

        mCityParkingBackgroundResources.put(cityId, resId);
        return resId;
    }

    /**
     * Only the MasterCard and Visa subtypes get their own header; an empty type or any other
     * subtype gets the default card image.
     */
    private static int getCreditCardBackgroundImage(String creditCardType) {
        if (!TextUtils.isEmpty(creditCardType)) {
            Enums.ePaymentMeanSubType subtype = Enums.ePaymentMeanSubType.fromString(creditCardType);
            switch (subtype) {
                case pmstMasterCard:
                    return R.drawable.ic_history_creditcard_mastercard_bg;
                case pmstVisa:
                    return R.drawable.ic_history_creditcard_visa_bg;
            }
        }

        return R.drawable.ic_history_creditcard_default_bg;
    }

    /**
     * Falls back to a fully masked sixteen-digit placeholder when the operation has no card
     * number, so the field is not left empty.
     */
    private static String getCreditCardPan(UserOperation uo) {

        if (!TextUtils.isEmpty(uo.creditCardPan)) {
            return uo.creditCardPan;
        }

        return "**** **** **** ****";
    }
}
