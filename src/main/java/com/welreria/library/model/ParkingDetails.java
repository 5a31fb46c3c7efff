/*
 * Carries the details of one parking operation in flat public fields, filled either by Gson from
 * JSON through the @SerializedName keys or from an Android Bundle. The key constants are the
 * Bundle keys, and the same literals appear as the JSON names. getBundle(ParkingDetails) unpacks
 * every field into the long positional getBundle overload, which writes them into a new Bundle,
 * and fromBundle reads such a Bundle back. Numbers travel partly as decimal strings and partly as
 * ints, so each key must be read with the same kind of call it was written with. The four is*
 * methods turn the 0/1 action flags into booleans.
 */
package com.welreria.library.model;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable lets an instance be passed whole; every field type here (String, int, boolean,
 * ArrayList) is itself serializable.
 */
public class ParkingDetails implements Serializable {

    public static final String BASE = "base";
    public static final String BASE_NAME = "base_name";
    public static final String BEGINNING_DATE = "bd";
    public static final String BONIFICATION_NAME = "bonification_name";
    public static final String BONUS = "bonus";
    public static final String BUTTON_END_PARKING_LITERAL = "button_end_parking_literal";
    public static final String BUTTON_STOP_LITERAL = "button_stop_literal";
    public static final String CANCEL = "cancel";
    public static final String CITY_ID = "city_id";
    public static final String CREDIT_CARD_PAN = "credit_card_pan";
    public static final String CREDIT_CARD_TYPE = "credit_card_type";
    public static final String CURRENCY = "cur";
    public static final String END_DATE = "ed";
    public static final String END_PARKING_LITERAL = "end_parking_literal";
    public static final String EXTENSION = "extension";
    public static final String FEE = "fee";
    public static final String FEE_NAME = "fee_name";
    public static final String FEE_VAT_NAME = "fee_vat_name";
    public static final String GPS_LATITUDE = "gps_latitude";
    public static final String GPS_LONGITUDE = "gps_longitude";
    public static final String HEADER_LABEL = "header_label";
    public static final String ID_SERVICE_TYPE = "id_service_type";
    public static final String IS_MERCHANT_OPERATION = "is_merchant_operation";
    public static final String LAYOUT_TYPE = "layout_type";
    public static final String MODIFIER_LIST = "modifier_list";
    public static final String MODIFIER_REMARK_LIST = "modifier_remark_list";
    public static final String MODIFIER_VALUE_LIST = "modifier_value_list";
    public static final String NOTIFICATION_ID_LIST = "notification_id_list";
    public static final String OPERATION_ID = "operation_id";
    public static final String PARKING_SECTOR = "g";
    public static final String PARKING_SPACE_DESCRIPTION = "parking_space_description";
    public static final String PARKING_SPACE_ID = "parking_space_id";
    public static final String PARKING_WARNING = "parking_warning";
    public static final String PAYED_TIME = "t";
    public static final String PERCENTAGE_BONIFICATION = "percentage_bonification";
    public static final String PLATE = "p";
    public static final String POSTPAY = "postpay";
    public static final String QUANTITY = "q";
    public static final String QUANTITY_FEE_PLUS_VAT = "quantity_fee_plus_vat";
    public static final String QUANTITY_PLUS_VAT = "quantity_plus_vat";
    public static final String QUANTITY_SHOP_KEEPER = "quantity_shopkeeper";
    public static final String QUANTITY_SHOP_KEEPER_PROFIT = "quantiy_shopkeeper_profit";
    public static final String QUANTITY_USER_WITHOUT_BONIFICATION = "quantity_user_without_bonification";
    public static final String QUANTITY_WITHOUT_BONIFICATION = "quantity_without_bonification";
    public static final String Q_FEE_PLUS_VAT = "q_fee_plus_vat";
    public static final String Q_PLUS_VAT = "q_plus_vat";
    public static final String REAL_Q = "real_q";
    public static final String REFUND = "refund";
    public static final String RESTART_TARIFF = "restart_tariff";
    public static final String SERVICE_PARKING_BASE_NAME = "service_parking_base_name";
    public static final String SERVICE_PARKING_BASE_QUANTITY_LABEL = "service_parking_base_quantity_label";
    public static final String SERVICE_PARKING_VARIABLE_NAME = "service_parking_variable_name";
    public static final String SERVICE_PARKING_VARIABLE_QUANTITY_LABEL = "service_parking_variable_quantity_label";
    public static final String SPACE = "sp";
    public static final String STOP = "stop";
    public static final String STREET_SECTION = "sts";
    public static final String STREET_SECTION_ID = "sts_id";
    public static final String SUBTOTAL = "sq";
    public static final String SUBTOTAL_NAME = "subtotal_name";
    public static final String TARIFF_AUTO_START = "tariff_auto_start";
    public static final String TARIFF_BEHAVIOUR = "tariffBehaviour";
    public static final String TARIFF_DESC = "adesc";
    public static final String TARIFF_TYPE = "ad";
    public static final String TIME_BALANCE_USED = "time_balance_used";
    public static final String TOTAL = "total";
    public static final String TOTAL_NAME = "total_name";
    public static final String TYPE_OF_SERVICE_TYPE = "type_of_service_type";
    public static final String UNDER_WHEEL_LITERAL = "under_wheel_literal";
    public static final String USER_CAN_EDIT_PLATE = "user_can_edit_plate";
    public static final String USER_EMAIL = "user_email";
    public static final String VAT = "vat";
    public static final String VAT_NAME = "vat_name";
    public static final String VEHICLE_TYPE = "vehicle_type";

    /**
     * Tag for the error logged when fromBundle fails to parse a number.
     */
    private static final String TAG = "ParkingDetails";

    @SerializedName("p")
    public String plate;

    @SerializedName("g")
    public String parkingSector;

    @SerializedName("ad")
    public String tariffType;

    @SerializedName("adesc")
    public String tariffDesc;

    @SerializedName("bd")
    public String beginningDate;

    @SerializedName("ed")
    public String endDate;

    /**
     * Like the other int amounts up to bonus, stored in the Bundle as a decimal string: 150 is
     * written as "150" and read back with Integer.parseInt.
     */
    @SerializedName("q")
    public int quantity;

    @SerializedName("fee")
    public int fee;

    @SerializedName("q_fee_plus_vat")
    public int q_fee_plus_vat;

    @SerializedName("base")
    public int base;

    @SerializedName("q_plus_vat")
    public int q_plus_vat;

    @SerializedName("vat")
    public int vat;

    @SerializedName("sq")
    public int subtotal;

    @SerializedName("total")
    public int total;

    @SerializedName("bonus")
    public int bonus;

    /**
     * Left out of the Bundle when null or empty, so either comes back from fromBundle as null.
     */
    @SerializedName("cur")
    public String currency;

    @SerializedName("t")
    public int payedTime;

    @SerializedName("vehicle_type")
    public String vehicleType;

    @SerializedName("city_id")
    public String cityId;

    @SerializedName("sp")
    public String space;

    @SerializedName("parking_space_id")
    public String parkingSpace;

    @SerializedName("parking_space_description")
    public String parkingSpaceDescription;

    @SerializedName("sts")
    public String streetSection;

    @SerializedName("sts_id")
    public String streetSectionId;

    /**
     * An int, carried in the Bundle as a decimal string like the amounts.
     */
    @SerializedName("postpay")
    public int postpay;

    @SerializedName("time_balance_used")
    public int timeBlanaceUsed;

    /**
     * Unlike the amounts, carried with putInt/getInt, so a missing key reads as 0 instead of
     * stopping fromBundle.
     */
    @SerializedName("layout_type")
    public int layoutType;

    @SerializedName("real_q")
    public int realQ;

    /**
     * Written as "true" or "false"; Boolean.parseBoolean reads anything but "true" (any case),
     * including a missing key, as false and never throws.
     */
    @SerializedName("is_merchant_operation")
    public boolean isMerchantOperation;

    @SerializedName("quantiy_shopkeeper_profit")
    public int quantiShopKeeperProfit;

    @SerializedName("quantity_shopkeeper")
    public int quantityShopKeeper;

    @SerializedName("quantity_plus_vat")
    public int quantityPlusVat;

    @SerializedName("quantity_fee_plus_vat")
    public int quantityFeePlusVat;

    /**
     * A String even though the related amounts are ints; copied as-is with no parsing, so any text
     * passes through.
     */
    @SerializedName("quantity_without_bonification")
    public String quantityWithoutBonification;

    @SerializedName("quantity_user_without_bonification")
    public String quantityUserWithoutBonification;

    @SerializedName("percentage_bonification")
    public String percetageBonification;

    @SerializedName("total_name")
    public String totalName;

    @SerializedName("base_name")
    public String baseName;

    @SerializedName("subtotal_name")
    public String subtotalName;

    @SerializedName("fee_name")
    public String feeName;

    @SerializedName("vat_name")
    public String vatName;

    @SerializedName("bonification_name")
    public String bonificationName;

    @SerializedName("fee_vat_name")
    public String feeVatName;

    /**
     * Carried with putInt/getInt; a missing key reads as 0.
     */
    @SerializedName("tariffBehaviour")
    public int tariffBehaviour;

    /**
     * Stored and read as an Integer list; null when the JSON or Bundle has no such entry.
     */
    @SerializedName("notification_id_list")
    public ArrayList<Integer> notificationIdList;

    /**
     * The three modifier lists are carried separately; nothing here checks that they have the same
     * length.
     */
    @SerializedName("modifier_list")
    public ArrayList<String> modifierList;

    @SerializedName("modifier_remark_list")
    public ArrayList<String> modifierRemarkList;

    @SerializedName("modifier_value_list")
    public ArrayList<String> modifierValueList;

    @SerializedName("user_email")
    public String email;

    @SerializedName("tariff_auto_start")
    public String tariffAutoStart;

    @SerializedName("restart_tariff")
    public String restartTariff;

    @SerializedName("id_service_type")
    public String idServiceType;

    @SerializedName("type_of_service_type")
    public String typeOfServiceType;

    @SerializedName("end_parking_literal")
    public String endParkingLiteral;

    @SerializedName("under_wheel_literal")
    public String underWheelLiteral;

    @SerializedName("button_stop_literal")
    public String buttonStopLiteral;

    @SerializedName("button_end_parking_literal")
    public String buttonEndParkingLiteral;

    @SerializedName("gps_latitude")
    public String gpsLatitude;

    @SerializedName("gps_longitude")
    public String gpsLongitude;

    @SerializedName("service_parking_base_name")
    public String serviceParkingBaseName;

    @SerializedName("service_parking_variable_name")
    public String serviceParkingVariableName;

    @SerializedName("service_parking_base_quantity_label")
    public String serviceParkingBaseQuantityLbl;

    @SerializedName("service_parking_variable_quantity_label")
    public String serviceParkingVariableQuantityLbl;

    @SerializedName("credit_card_pan")
    public String creditCardPan;

    @SerializedName("credit_card_type")
    public String creditCardType;

    @SerializedName("header_label")
    public String receiptHeaderLabel;

    @SerializedName("parking_warning")
    public String parkingWarking;

    /**
     * 1 means the operation can be stopped, as read by isStoppeable; any other value, including
     * the default 0, means it cannot. The four flags travel with putInt/getInt.
     */
    @SerializedName("stop")
    public int stop;

    @SerializedName("refund")
    public int refund;

    @SerializedName("extension")
    public int extension;

    @SerializedName("cancel")
    public int cancel;

    /**
     * An int carried with putInt/getInt, so a missing key reads as 0.
     */
    @SerializedName("user_can_edit_plate")
    public int userCanEditPlate;

    /**
     * Read last in fromBundle, so it stays null whenever any earlier number fails to parse.
     */
    @SerializedName("operation_id")
    public String operationId;

    /**
     * Only exactly 1 counts as true: 0, 2 or -1 all give false. The three methods below follow the
     * same rule.
     */
    public boolean isStoppeable() {
        return stop == 1;
    }

    public boolean isRefundable() {
        return refund == 1;
    }

    public boolean isExtendable() {
        return extension == 1;
    }

    public boolean isCancelable() {
        return cancel == 1;
    }

    /**
     * Rebuilds an instance from a Bundle shaped like getBundle's output, or returns null when the
     * key g is absent. The bundle must not be null, since containsKey is called on it. The
     * presence of g is the only check: other missing keys read as null for strings and 0 for
     * getInt.
     */
    public static ParkingDetails fromBundle(Bundle bundle) {
        // A Bundle from getBundle always has g, even when the sector is null, because putString
        // stores the key with a null value.
        if (bundle.containsKey(PARKING_SECTOR)) {
            ParkingDetails parking = new ParkingDetails();

            parking.plate = bundle.getString(PLATE);
            parking.parkingSector = bundle.getString(PARKING_SECTOR);
            parking.tariffType = bundle.getString(TARIFF_TYPE);
            parking.tariffDesc = bundle.getString(TARIFF_DESC);
            parking.beginningDate = bundle.getString(BEGINNING_DATE);
            parking.currency = bundle.getString(CURRENCY);
            parking.endDate = bundle.getString(END_DATE);
            parking.cityId = bundle.getString(CITY_ID);
            parking.space = bundle.getString(SPACE);
            parking.parkingSpace = bundle.getString(PARKING_SPACE_ID);
            parking.parkingSpaceDescription = bundle.getString(PARKING_SPACE_DESCRIPTION);
            parking.streetSection = bundle.getString(STREET_SECTION);
            parking.streetSectionId = bundle.getString(STREET_SECTION_ID);
            // Email is read before the try as well as inside it, so it survives a parse failure
            // that skips the rest.
            parking.email = bundle.getString(USER_EMAIL);

            // A malformed number stops reading; fields read so far are kept
            try {
                // Integer.parseInt also throws NumberFormatException on null, so a missing q key
                // ends the block at once. For example, a bundle without sq keeps quantity and
                // payedTime but loses fee, vat, total, the labels, the lists, the action flags and
                // operationId, which stay 0, false or null.
                parking.quantity = Integer.parseInt(bundle.getString(QUANTITY));
                parking.payedTime = Integer.parseInt(bundle.getString(PAYED_TIME));
                parking.subtotal = Integer.parseInt(bundle.getString(SUBTOTAL));
                parking.fee = Integer.parseInt(bundle.getString(FEE));
                parking.vat = Integer.parseInt(bundle.getString(VAT));
                parking.total = Integer.parseInt(bundle.getString(TOTAL));
                parking.bonus = Integer.parseInt(bundle.getString(BONUS));
                parking.postpay = Integer.parseInt(bundle.getString(POSTPAY));
                parking.timeBlanaceUsed = Integer.parseInt(bundle.getString(TIME_BALANCE_USED));
                parking.realQ = Integer.parseInt(bundle.getString(REAL_Q));
                parking.base = Integer.parseInt(bundle.getString(BASE));
                parking.q_plus_vat = Integer.parseInt(bundle.getString(Q_PLUS_VAT));
                parking.q_fee_plus_vat = Integer.parseInt(bundle.getString(Q_FEE_PLUS_VAT));
                // parseBoolean never throws, so this line cannot end the block; a missing key
                // gives false.
                parking.isMerchantOperation = Boolean.parseBoolean((bundle.getString(IS_MERCHANT_OPERATION)));
                parking.quantiShopKeeperProfit = Integer.parseInt(bundle.getString(QUANTITY_SHOP_KEEPER_PROFIT));
                parking.quantityShopKeeper = Integer.parseInt(bundle.getString(QUANTITY_SHOP_KEEPER));
                parking.quantityPlusVat = Integer.parseInt(bundle.getString(QUANTITY_PLUS_VAT));
                parking.quantityFeePlusVat = Integer.parseInt(bundle.getString(QUANTITY_FEE_PLUS_VAT));
                // These three are plain strings, so no parse happens and a missing key just gives
                // null.
                parking.quantityWithoutBonification = (bundle.getString(QUANTITY_WITHOUT_BONIFICATION));
                parking.quantityUserWithoutBonification = (bundle.getString(QUANTITY_USER_WITHOUT_BONIFICATION));
                parking.percetageBonification = (bundle.getString(PERCENTAGE_BONIFICATION));
                parking.vehicleType = bundle.getString(VEHICLE_TYPE);
                // getInt returns 0 for a missing key instead of throwing, matching the putInt used
                // by getBundle.
                parking.layoutType = bundle.getInt(LAYOUT_TYPE);
                parking.totalName = bundle.getString(TOTAL_NAME);
                parking.baseName = bundle.getString(BASE_NAME);
                parking.subtotalName = bundle.getString(SUBTOTAL_NAME);
                parking.feeName = bundle.getString(FEE_NAME);
                parking.feeVatName = bundle.getString(FEE_VAT_NAME);
                parking.vatName = bundle.getString(VAT_NAME);
                parking.bonificationName = bundle.getString(BONIFICATION_NAME);
                parking.tariffBehaviour = bundle.getInt(TARIFF_BEHAVIOUR);
                parking.notificationIdList = bundle.getIntegerArrayList(NOTIFICATION_ID_LIST);
                parking.modifierList = bundle.getStringArrayList(MODIFIER_LIST);
                parking.modifierRemarkList = bundle.getStringArrayList(MODIFIER_REMARK_LIST);
                parking.modifierValueList = bundle.getStringArrayList(MODIFIER_VALUE_LIST);
                // Reads email again; the value is the same as before the try.
                parking.email = bundle.getString(USER_EMAIL);
                parking.tariffAutoStart = bundle.getString(TARIFF_AUTO_START);
                parking.restartTariff = bundle.getString(RESTART_TARIFF);
                parking.idServiceType = bundle.getString(ID_SERVICE_TYPE);
                parking.typeOfServiceType = bundle.getString(TYPE_OF_SERVICE_TYPE);
                parking.endParkingLiteral = bundle.getString(END_PARKING_LITERAL);
                parking.underWheelLiteral = bundle.getString(UNDER_WHEEL_LITERAL);
                parking.buttonStopLiteral = bundle.getString(BUTTON_STOP_LITERAL);
                parking.buttonEndParkingLiteral = bundle.getString(BUTTON_END_PARKING_LITERAL);
                parking.gpsLatitude = bundle.getString(GPS_LATITUDE);
                parking.gpsLongitude = bundle.getString(GPS_LONGITUDE);
                parking.serviceParkingBaseName = bundle.getString(SERVICE_PARKING_BASE_NAME);
                parking.serviceParkingVariableName = bundle.getString(SERVICE_PARKING_VARIABLE_NAME);
                parking.serviceParkingBaseQuantityLbl = bundle.getString(SERVICE_PARKING_BASE_QUANTITY_LABEL);
                parking.serviceParkingVariableQuantityLbl = bundle.getString(SERVICE_PARKING_VARIABLE_QUANTITY_LABEL);
                parking.creditCardPan = bundle.getString(CREDIT_CARD_PAN);
                parking.creditCardType = bundle.getString(CREDIT_CARD_TYPE);
                parking.receiptHeaderLabel = bundle.getString(HEADER_LABEL);
                parking.parkingWarking = bundle.getString(PARKING_WARNING);
                // The action flags come back through getInt, so a missing key gives 0 and the
                // matching is* method returns false.
                parking.stop = bundle.getInt(STOP);
                parking.refund = bundle.getInt(REFUND);
                parking.extension = bundle.getInt(EXTENSION);
                parking.cancel = bundle.getInt(CANCEL);
                parking.userCanEditPlate = bundle.getInt(USER_CAN_EDIT_PLATE);
                parking.operationId = bundle.getString(OPERATION_ID);

            } catch (NumberFormatException e) {
                // Only the stack trace is logged. The partly filled object is still returned
                // below, so a caller can't tell a complete read from a cut-off one.
                com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
            }

            return parking;
        }

        // Reached only when g is absent, so callers must handle null.
        return null;
    }

    /**
     * Passes every field to the long overload in its parameter order. Neighbouring parameters
     * often share a type (runs of int and String), so a swapped argument still compiles and
     * quietly moves a value to the wrong key; this list and the overload's parameters must change
     * together. parking must not be null.
     */
    public static Bundle getBundle(ParkingDetails parking) {
        return getBundle(
                parking.plate,
                parking.parkingSector,
                parking.tariffType,
                parking.beginningDate,
                parking.quantity,
                parking.total,
                parking.subtotal,
                parking.fee,
                parking.q_fee_plus_vat,
                parking.vat,
                parking.bonus,
                parking.base,
                parking.q_plus_vat,
                parking.currency,
                parking.payedTime,
                parking.postpay,
                parking.timeBlanaceUsed,
                parking.realQ,
                parking.endDate,
                parking.tariffDesc,
                parking.cityId,
                parking.space,
                parking.parkingSpace,
                parking.parkingSpaceDescription,
                parking.streetSection,
                parking.streetSectionId,
                parking.isMerchantOperation,
                parking.quantiShopKeeperProfit,
                parking.quantityShopKeeper,
                parking.quantityPlusVat,
                parking.quantityFeePlusVat,
                parking.quantityWithoutBonification,
                parking.quantityUserWithoutBonification,
                parking.percetageBonification,
                parking.vehicleType,
                parking.layoutType,
                parking.totalName,
                parking.baseName,
                parking.subtotalName,
                parking.feeName,
                parking.vatName,
                parking.bonificationName,
                parking.feeVatName,
                parking.tariffBehaviour,
                parking.notificationIdList,
                parking.modifierList,
                parking.modifierRemarkList,
                parking.modifierValueList,
                parking.email,
                parking.tariffAutoStart,
                parking.restartTariff,
                parking.idServiceType,
                parking.typeOfServiceType,
                parking.endParkingLiteral,
                parking.underWheelLiteral,
                parking.buttonStopLiteral,
                parking.buttonEndParkingLiteral,
                parking.gpsLatitude,
                parking.gpsLongitude,
                parking.serviceParkingBaseName,
                parking.serviceParkingVariableName,
                parking.serviceParkingBaseQuantityLbl,
                parking.serviceParkingVariableQuantityLbl,
                parking.creditCardPan,
                parking.creditCardType,
                parking.receiptHeaderLabel,
                parking.parkingWarking,
                parking.stop,
                parking.refund,
                parking.extension,
                parking.cancel,
                parking.userCanEditPlate,
                parking.operationId
        );
    }

    /**
     * Builds a fresh Bundle with one entry per key, using the same keys fromBundle reads. Amount
     * ints become decimal strings, a few ints (layout type, tariff behaviour, action flags,
     * plate-edit flag) go in with putInt, lists go in as lists, and the boolean becomes "true" or
     * "false". Every key except currency is written even when its value is null, so fromBundle on
     * the result always finds g, and every number it parses is present.
     */
    public static Bundle getBundle(
            String plate,
            String sector,
            String tariffType,
            String beginningDate,
            int quantity,
            int total,
            int subtotal,
            int fee,
            int q_fee_plus_vat,
            int vat,
            int bonus,
            int base,
            int q_plus_vat,
            String currency,
            int payedTime,
            int postpay,
            int timeBlanaceUsed,
            int realQ,
            String endDate,
            String tariffDesc,
            String cityId,
            String space,
            String parckingSpace,
            String spacePlace,
            String streetSection,
            String streetSectinId,
            boolean isMerchantOperation,
            int quantiShopKeeperProfit,
            int quantityShopKeeper,
            int quantityPlusVat,
            int quantityFeePlusVat,
            String quantityWithoutBonification,
            String quantityUserWithoutBonification,
            String percetageBonification,
            String vehicleType,
            int layoutType,
            String totalName,
            String baseName,
            String subtotalName,
            String feeNAme,
            String vatName,
            String bonificationName,
            String feeVatName,
            int tariffBehaviour,
            ArrayList<Integer> notificationIdList,
            ArrayList<String> modifierList,
            ArrayList<String> modifierRemarkList,
            ArrayList<String> modifierValueList,
            String email,
            String tariffAutoStart,
            String restartTariff,
            String idServiceType,
            String typeOfServiceType,
            String endParkingLiteral,
            String underWheelLiteral,
            String buttonStopLiteral,
            String buttonEndParkingLiteral,
            String gpsLatitude,
            String gpsLongitude,
            String serviceParkingBaseName,
            String serviceParkingVariableName,
            String serviceParkingBaseQuantityLabel,
            String serviceParkingVariableQuantityLabel,
            String creditCardPan,
            String creditCardType,
            String headerLabel,
            String parkingWarning,
            int stop,
            int refund,
            int extension,
            int cancel,
            int userCanEditPlate,
            String operationId
    ) {

        // A new Bundle on each call, so callers never share one through this method.
        Bundle bundle = new Bundle();

        bundle.putString(PLATE, plate);
        bundle.putString(PARKING_SECTOR, sector);
        bundle.putString(TARIFF_TYPE, tariffType);
        bundle.putString(TARIFF_DESC, tariffDesc);
        bundle.putString(BEGINNING_DATE, beginningDate);
        // Integer.toString keeps the sign: -5 becomes "-5", and parseInt in fromBundle turns it
        // back into -5.
        bundle.putString(QUANTITY, Integer.toString(quantity));
        bundle.putString(FEE, Integer.toString(fee));
        bundle.putString(Q_FEE_PLUS_VAT, Integer.toString(q_fee_plus_vat));
        bundle.putString(VAT, Integer.toString(vat));
        bundle.putString(SUBTOTAL, Integer.toString(subtotal));
        bundle.putString(TOTAL, Integer.toString(total));
        bundle.putString(BONUS, Integer.toString(bonus));
        bundle.putString(BASE, Integer.toString(base));
        bundle.putString(Q_PLUS_VAT, Integer.toString(q_plus_vat));
        bundle.putString(CITY_ID, cityId);
        bundle.putString(SPACE, space);
        // parckingSpace and spacePlace fill PARKING_SPACE_ID and PARKING_SPACE_DESCRIPTION. Their
        // names differ from the fields, but their positions line up with parking.parkingSpace and
        // parking.parkingSpaceDescription in the caller.
        bundle.putString(PARKING_SPACE_ID, parckingSpace);
        bundle.putString(PARKING_SPACE_DESCRIPTION, spacePlace);
        bundle.putString(STREET_SECTION, streetSection);
        bundle.putString(STREET_SECTION_ID, streetSectinId);
        bundle.putString(POSTPAY, Integer.toString(postpay));
        bundle.putString(TIME_BALANCE_USED, Integer.toString(timeBlanaceUsed));
        bundle.putString(REAL_Q, Integer.toString(realQ));

        // Boolean.toString gives "true" or "false", which parseBoolean reads back unchanged.
        bundle.putString(IS_MERCHANT_OPERATION, Boolean.toString(isMerchantOperation));
        bundle.putString(QUANTITY_SHOP_KEEPER, Integer.toString(quantityShopKeeper));
        bundle.putString(QUANTITY_SHOP_KEEPER_PROFIT, Integer.toString(quantiShopKeeperProfit));
        bundle.putString(QUANTITY_PLUS_VAT, Integer.toString(quantityPlusVat));
        bundle.putString(QUANTITY_FEE_PLUS_VAT, Integer.toString(quantityFeePlusVat));
        bundle.putString(QUANTITY_WITHOUT_BONIFICATION, quantityWithoutBonification);
        bundle.putString(QUANTITY_USER_WITHOUT_BONIFICATION, quantityUserWithoutBonification);
        bundle.putString(PERCENTAGE_BONIFICATION, percetageBonification);

        // Written with putInt because fromBundle reads it with getInt. Writing a string here would
        // make getInt return 0.
        bundle.putInt(LAYOUT_TYPE, layoutType);
        bundle.putString(TOTAL_NAME, totalName);
        bundle.putString(BASE_NAME, baseName);
        bundle.putString(SUBTOTAL_NAME, subtotalName);
        bundle.putString(FEE_NAME, feeNAme);
        bundle.putString(VAT_NAME, vatName);
        bundle.putString(BONIFICATION_NAME, bonificationName);
        bundle.putString(FEE_VAT_NAME, feeVatName);
        bundle.putInt(TARIFF_BEHAVIOUR, tariffBehaviour);

        // TextUtils.isEmpty is true for both null and "", so the key is skipped in both cases, and
        // fromBundle gets null: "" in, null out.
        if (!TextUtils.isEmpty(currency)) {
            bundle.putString(CURRENCY, currency);
        }

        bundle.putString(VEHICLE_TYPE, vehicleType);

        bundle.putString(PAYED_TIME, Integer.toString(payedTime));
        bundle.putString(END_DATE, endDate);

        // A null list is stored as a null entry under its key, and fromBundle reads it back as
        // null.
        bundle.putIntegerArrayList(NOTIFICATION_ID_LIST, notificationIdList);
        bundle.putStringArrayList(MODIFIER_LIST, modifierList);
        bundle.putStringArrayList(MODIFIER_REMARK_LIST, modifierRemarkList);
        bundle.putStringArrayList(MODIFIER_VALUE_LIST, modifierValueList);
        bundle.putString(USER_EMAIL, email);
        bundle.putString(TARIFF_AUTO_START, tariffAutoStart);
        bundle.putString(RESTART_TARIFF, restartTariff);
        bundle.putString(ID_SERVICE_TYPE, idServiceType);
        bundle.putString(TYPE_OF_SERVICE_TYPE, typeOfServiceType);
        bundle.putString(END_PARKING_LITERAL, endParkingLiteral);
        bundle.putString(UNDER_WHEEL_LITERAL, underWheelLiteral);
        bundle.putString(BUTTON_STOP_LITERAL, buttonStopLiteral);
        bundle.putString(BUTTON_END_PARKING_LITERAL, buttonEndParkingLiteral);
        bundle.putString(GPS_LATITUDE, gpsLatitude);
        bundle.putString(GPS_LONGITUDE, gpsLongitude);
        bundle.putString(SERVICE_PARKING_BASE_NAME, serviceParkingBaseName);
        bundle.putString(SERVICE_PARKING_VARIABLE_NAME, serviceParkingVariableName);
        bundle.putString(SERVICE_PARKING_BASE_QUANTITY_LABEL, serviceParkingBaseQuantityLabel);
        bundle.putString(SERVICE_PARKING_VARIABLE_QUANTITY_LABEL, serviceParkingVariableQuantityLabel);
        bundle.putString(CREDIT_CARD_PAN, creditCardPan);
        bundle.putString(CREDIT_CARD_TYPE, creditCardType);
        bundle.putString(HEADER_LABEL, headerLabel);
        bundle.putString(PARKING_WARNING, parkingWarning);
        // The flags go in with putInt to match the getInt reads. The order of these puts doesn't
        // matter, because each key is looked up by name.
        bundle.putInt(STOP, stop);
        bundle.putInt(EXTENSION, extension);
        bundle.putInt(REFUND, refund);
        bundle.putInt(CANCEL, cancel);
        bundle.putInt(USER_CAN_EDIT_PLATE, userCanEditPlate);
        bundle.putString(OPERATION_ID, operationId);

        return bundle;
    }

}
