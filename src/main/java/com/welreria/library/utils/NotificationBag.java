/*
 * Holds a flat set of public fields, mostly strings, with no methods, so code elsewhere fills and
 * reads it directly. Nothing is validated or initialised beyond Java defaults: every string and
 * list starts null and every int and the long start at 0, so a reader must handle fields that were
 * never set.
 */
package com.welreria.library.utils;

import java.util.ArrayList;

public class NotificationBag {

    public int layoutType;
    public String realQ;
    public String baseName;
    public String feeName;
    public String feePlus;
    public String feeVatName;
    public String vatName;
    public String vatPlus;
    public String q_fee_plus_vat;

    public String base;
    public String parkingSector;
    public String parkingSpace;
    public String space;
    public String fee;
    public String vat;
    public String tariffType;
    public String tariffDesc;
    /**
     * Numeric code kept as an int, unlike the string tariff fields around it; it is 0 when unset.
     */
    public int tariffBehaviour;
    public String quantity;
    public String quantityWithoutBonification;
    public String quantityUserWithoutBonification;
    public String operationId;
    public String plate;
    public String currency;
    public String timeBalanceUsed;
    public String receiptHeaderLabel;
    public String serviceParkingBaseLabel;
    public String serviceParkingBaseQuantityLabel;
    public String serviceParkingVariableLabel;
    public String serviceParkingVariableQuantityLabel;
    public String restartTariff;
    public String percentageBonification;
    public String bonificationName;
    public String isMerchantOperation;

    public String streetSectionId;
    public String streetSection;
    /**
     * Null until a caller assigns a list; none is created here.
     */
    public ArrayList<Integer> notificationIdList;

    /**
     * These four ints are 0 unless set, and nothing here restricts them to particular values.
     */
    public int refund;
    public int cancel;
    public int stop;
    public int extension;
    public String tariffAutoStart;
    public int userCanEditPlate;
    public String endDate;
    public String initialDateStr;
    // end datetime stored as milliseconds
    public long extraEndTimeMillis;
    public String quantityShopKeeperProfit;
    public String quantityShopKeeper;
    public String endParkingLiteral;
    public String parkingWarning;
    public String buttonEndParkingLiteral;
    public String buttonStopLiteral;
    public String bonus;
    public String creditCardType;
    public String creditCardPan;
    public String subtotal;
    public String totalName;
    public String subtotalName;
    public String total;
    public String postpay;
    public String payedTime;
    public String extraPlate;
    public String gpsLatitude;
    public String gpsLongitude;
    public String cityId;
    public String extraMessage;
    public String extraType;
    public String parkingSpaceDescription;
    public String idServiceType;

    public String typeOfServiceType;
    public String underWheelLiteral;


    public String vehicleType;
    /**
     * Three separate lists, with nothing here keeping their lengths or orders in step; each is
     * null until assigned.
     */
    public ArrayList<String> modifierList;
    public ArrayList<String> modifierValueList;
    public ArrayList<String> modifierRemarkList;
}
