/*
 * Holds the enumerations that map app concepts to the integer or string codes stored with them.
 * Most constants carry a public value field set by their constructor. Many enums add a static
 * fromInt, fromInteger or fromString that turns a code back into a constant. What happens to an
 * unknown code differs between enums: some return a default constant, some return null, and some
 * have no reverse lookup at all. Callers therefore need to check each enum's fallback before
 * relying on the result.
 */
package com.telvero.utilslib;

/**
 * Only nested enums live here; the outer class has no members of its own.
 */
public class Enums {

     public enum eGroupType {
        ON_STREET_ZONE (0),
        OFF_STREET_ZONE (1),
        ON_STREET_LOT (2);
        public int value;
        eGroupType (int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * This is a linear scan over values(). Any code other than 0–2 falls back to
         * ON_STREET_ZONE, so an unknown code cannot be told apart from a genuine 0.
         */
        public static eGroupType fromInt(int value) {
            for (eGroupType groupType : values()) {
                if (groupType.getValue() == value) {
                    return groupType;
                }
            }
            return ON_STREET_ZONE;
        }
    }

    /**
     * These constants carry no code; use name() or ordinal() if a value is needed.
     */
    public enum eVehicleFieldsMode {
        MANDATORY_FIELDS_ONLY, ALL_FIELDS;
        eVehicleFieldsMode() {}
    }

    public enum eVehicleCreationMode {
        NEW, EDITION;
        eVehicleCreationMode() {}
    }

    public enum eParkingBookingDayType {
        AVAILABLE(1), ALREADY_BOOKED(2), NO_FREE_SPACE(3), NOT_AVAILABLE(4);
        public int value;
        eParkingBookingDayType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Codes start at 1, and anything outside 1–4, including 0, is reported as NOT_AVAILABLE.
         */
        public static eParkingBookingDayType fromInt(int value) {
            for (eParkingBookingDayType dayType : values()) {
                if (dayType.getValue() == value) {
                    return dayType;
                }
            }
            return NOT_AVAILABLE;
        }
    }


    /**
     * The codes run contiguously from 0 to 9, and 0 is kept for UNKNOWN.
     */
    public enum eVehicleFieldType {
        UNKNOWN (0),
        PLATE (1),
        VEHICLE_TYPE (2),
        NICKNAME (3),
        BRAND (4),
        MODEL (5),
        COLOR (6),
        STATE (7),
        AUTO_PAY (8),
        PICTURE_AND_FAVOURITE (9);
        public int value;
        eVehicleFieldType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Any code other than 1–9 returns UNKNOWN, the constant whose code is 0.
         */
        public static eVehicleFieldType fromInteger(int value) {
            for (eVehicleFieldType field : values()) {
                if (field.getValue() == value) {
                    return field;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes run contiguously from 0 to 11; fromInteger maps any other code to UNKNOWN.
     */
    public enum eVehicleType {
        UNKNOWN (0),
        MOTORBIKE (1),
        SUV (2),
        HATCHBACK (3),
        CROSSOVER (4),
        CONVERTIBLE (5),
        SEDAN (6),
        SPORT_CAR (7),
        COUPE (8),
        MINI_CAN (9),
        STATION_WAGON (10),
        PICKUP_TRUCK (11);
        public int value;
        eVehicleType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static eVehicleType fromInteger(int value) {
            for (eVehicleType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }


    /**
     * This enum has no getValue; read the value field directly.
     */
    public enum eSlotsCalculationAlgorithm {
        Unknown (0),
        ByOrderPrefixNumber (1);
        public int value;
        eSlotsCalculationAlgorithm(int value) {
            this.value = value;
        }
        public static eSlotsCalculationAlgorithm fromInteger (int value) {
            // Only 1 is recognised, and every other code, including 0, yields Unknown.
            switch (value) {
                case 1:
                    return ByOrderPrefixNumber;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * There is no reverse lookup, so converting a code back needs a loop over values().
     */
    public enum eTransferType {
        Reception(1), Emission(2);
        public int value;
        eTransferType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * The string value of BLINKAY_SUITE_USERS_SYNC matches its constant name.
     */
    public enum eUploaderServiceTask {
        NONE(""), BLINKAY_SUITE_USERS_SYNC("BLINKAY_SUITE_USERS_SYNC");
        public String value;
        eUploaderServiceTask(String value) {
            this.value = value;
        }
    }

    /**
     * Each value string is identical to its constant name, so getValue() and name() give the same
     * text; there is no lookup from a string.
     */
    public enum eSettingMenuOptions {
        CONFIGURATION("CONFIGURATION"),
        MY_PLATES("MY_PLATES"),
        SECURITY("SECURITY"),
        PAYMENT_METHODS("PAYMENT_METHODS"),
        SUBSCRIPTION_TYPE("SUBSCRIPTION_TYPE");
        public String value;
        eSettingMenuOptions(String type) {
            value = type;
        }
        public String getValue () {
            return value;
        }
    }

     /**
      * As in eSettingMenuOptions, each value equals its constant name.
      */
     public enum eRechargeMenuOptions {
        UNKNOWN ("UNKNOWN"),
        RECHARGE_QR ("RECHARGE_QR"),
        RECHARGE_AMOUNT ("RECHARGE_AMOUNT"),
        ADD_CREDIT_CARD ("ADD_CREDIT_CARD"),
        TRANSFER ("TRANSFER"),
        CHANGE_CREDIT_CARD ("CHANGE_CREDIT_CARD"),
        PAYPAL ("PAYPAL"),
        RECHARGE_OXXO ("RECHARGE_OXXO"),
        RECHARGE_FARMACIAS_AHORRO ("RECHARGE_FARMACIAS_AHORRO"),
         RECHARGE_FARMACIAS_BENAVIDES ("RECHARGE_FARMACIAS_BENAVIDES"),
         RECHARGE_SEVEN_ELEVEN ("RECHARGE_SEVEN_ELEVEN"),
         CREDIT_CARD_PARKEA_P2C ("CREDIT_CARD_PARKEA_P2C");
         public String value;
        eRechargeMenuOptions(String type) {
            value = type;
        }
        public String getValue () {
            return value;
        }
        /**
         * The input is compared with toString(), which is the constant name because no override
         * exists. The comparison is case-sensitive: "PAYPAL" returns PAYPAL, while "paypal" or
         * null returns UNKNOWN.
         */
        public static eRechargeMenuOptions fromString(String value) {
            for (eRechargeMenuOptions option : values()) {
                if(option.toString().equals(value)) {
                    return option;
                }
            }

            return eRechargeMenuOptions.UNKNOWN;
        }
    }

     /**
      * There is no reverse lookup; codes 0–2 are stored through value or getValue().
      */
     public enum eNoticeChargesNowBehaviour {
         DontShow(0), ShowBeforeConfirm(1), ShowAfterConfirm(2);
         public int value;
         eNoticeChargesNowBehaviour(int value) {
             this.value = value;
         }
         public int getValue() {
             return value;
         }
    }

     /**
      * Codes run from 0 to 3.
      */
     public enum eTariffBehaviour {
         SelectTimeWithSlider (0),
         StartStop (1),
         StartStopHybrid (2),
         PreBookingDays (3);

         public int value;
         eTariffBehaviour(int value) {
             this.value = value;
         }
         public int getValue() {
             return value;
         }
         /**
          * Any code other than 1–3 yields SelectTimeWithSlider, the constant whose code is 0.
          */
         public static eTariffBehaviour fromInteger (int value) {
            for (eTariffBehaviour behaviour: values()) {
                if (behaviour.getValue() == value) {
                    return behaviour;
                }
            }
            return SelectTimeWithSlider;
         }
    }

     /**
      * The codes are sparse. They are mostly grouped by hundreds, with some in the 9000s, so
      * neighbouring numbers such as 102 or 201 match no constant.
      */
     public enum MainMenuOptions {
        HorizontalLine(50),
        VerticalLine(51),
        ParkWithLicensePlate(100),
        ParkWithSpot(101),
        ParkingOffStreet(103),
        UnparkWithLicensePlate(200),
        TicketPaymentWithNumber(300),
        TicketPaymentWithQR(301),
        RechargeWithCode(400),
        RechargeWithQR(401),
        RechargeWithPaymentMethod(402),
        RechargeWithSpoty(403),
        RechargeWithPagatelia(404),
        RechargeMenu(450),
        BalanceTransfer(500),
        ChangeCard(600),
        InviteAFriend(700),
        ReducedMobility(710),
        LoadAndUnLoad(720),
        LoadAndUnLoadParking(9000),
        ReducedMobilityParking(9001),
        DUMSignUp(730),
        DUMParking(9010),
        Merchants(750),
        Settings(800),
        TollCapufeVIAT(900),
        OperationsCurrent(1000),
        OperationsHistoric(1001),
        Support(1200),
        ScoreApp(1300);

         public int value;
         MainMenuOptions(int value) {
             this.value = value;
         }
         public int getValue() {
             return value;
         }
         /**
          * Unlike most lookups here, an unmatched code returns null, so callers must check for
          * null before using the result, for example in a switch.
          */
         public static MainMenuOptions fromInteger (int value) {
             for (MainMenuOptions type: values()) {
                 if (type.getValue() == value) {
                     return type;
                 }
             }
             return null;
         }
    }

    /**
     * Unknown uses -1 and the other codes run from 1 to 12; there is no reverse lookup.
     */
    public enum OperationSourceType {
        Unknown(-1),
        InternMobilePaymentCreditCard(1),
        ExternalParkingMeter(2),
        ExternalMobilePayment(3),
        PagateliaAccount(4),
        OXXO(5),
        InternMobilePaymentPaypal(6),
        InternMobilePaymentCash(7),
        InternMobilePaymentCoupon(8),
        SpotyCoins(9),
        FarmaciasAhorro (10),
        FarmaciasBenavides (11),
        SevenEleven(12);

        public int value;
        OperationSourceType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }


    /**
     * The codes run from -1 to 10. They are numbered differently from OperationSourceType even
     * where the constant names match, for example OXXO is 7 here and 5 there.
     */
    public enum eRechargeType {
        UNKNOWN(-1),
        CREDIT_CARD(0),
        QR(1),
        CODE(2),
        PAGATELIA(3),
        SPOTY(4),
        PAYPAL(5),
        CASH(6),
        OXXO(7),
        FARMACIAS_AHORRO(8),
        FARMACIAS_BENAVIDES(9),
        SEVEN_ELEVEN(10);

        public int value;
        eRechargeType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * The codes start at 1, and 0 belongs to no constant.
     */
    public enum OffstreetCarOperationType {
        MEYPAR(1),
        INTEGRA(2);

        public int value;

        OffstreetCarOperationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static OffstreetCarOperationType fromInteger(int value) {
            // Codes other than 1 and 2 return null.
            switch (value) {
                case 1:
                    return MEYPAR;
                case 2:
                    return INTEGRA;
                default:
                    return null;
            }
        }
    }

    /**
     * There is no getter or reverse lookup; only the public value field exposes codes 0–2.
     */
    public enum eCreditCardPaymentMethod {
        CHARGE(0),
        AUTHORIZATION(1),
        AUTHORIZATION_PREFERABLY(2);

        public int value;
        eCreditCardPaymentMethod(int value) {
            this.value = value;
        }
    }

    /**
     * The codes run contiguously from 0 to 17, and 0 is UNKNOWN.
     */
    public enum CreditCardProvider {
        UNKNOWN(0),
        EKASHU(1),
        IECISA(2),
        ELAVON(3),
        STRIPE(4),
        MONERIS(5),
        TRANSBANK(6),
        PAYU(7),
        BSREDSYS(8),
        PAYSAFE(9),
        MERCADO_PAGO(10),
        CHECKOUT_PRO(11),
        PAY_MAYA(12),
        WINDCAVE(13),
        PARKEA(14),
        PARKEA_P2C(15),
        ALLSECURE(16),
        PAYGATE(17);
        public int value;
        CreditCardProvider(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * The text must be a plain decimal integer. "4" gives STRIPE, while null, "abc", " 4" or
         * "4.0" make parseInt throw, and the catch turns that into UNKNOWN.
         */
        public static CreditCardProvider fromString(String stringValue) {
            try {
                return fromInteger(Integer.parseInt(stringValue));
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public static CreditCardProvider fromInteger(int value) {
            // Every case returns at once, so codes outside 0–17 reach the UNKNOWN return below.
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return EKASHU;
                case 2:
                    return IECISA;
                case 3:
                    return ELAVON;
                case 4:
                    return STRIPE;
                case 5:
                    return MONERIS;
                case 6:
                    return TRANSBANK;
                case 7:
                    return PAYU;
                case 8:
                    return BSREDSYS;
                case 9:
                    return PAYSAFE;
                case 10:
                    return MERCADO_PAGO;
                case 11:
                    return CHECKOUT_PRO;
                case 12:
                    return PAY_MAYA;
                case 13:
                    return WINDCAVE;
                case 14:
                    return PARKEA;
                case 15:
                    return PARKEA_P2C;
                case 16:
                    return ALLSECURE;
                case 17:
                    return PAYGATE;
            }
            return UNKNOWN;
        }
    };

    /**
     * The codes run contiguously from 0 to 7.
     */
    public enum PaymentMethodRegistrationMode {
        NEW_USER(0),
        CARD_CHANGE(1),
        NEW_CARD(2),
        PARKING_OPERATION(3),
        OFFSTREET_PARKING_OPERATION(4),
        CARD_VALIDATION(5),
        EXTEND_PARKING_OPERATION(6),
        TICKET_PAYMENT(7);
        public int value;
        PaymentMethodRegistrationMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static PaymentMethodRegistrationMode fromInteger(int value) {
            // Codes outside 0–7 fall through the switch and return null rather than a default
            // constant.
            switch (value) {
                case 0:
                    return NEW_USER;
                case 1:
                    return CARD_CHANGE;
                case 2:
                    return NEW_CARD;
                case 3:
                    return PARKING_OPERATION;
                case 4:
                    return OFFSTREET_PARKING_OPERATION;
                case 5:
                    return CARD_VALIDATION;
                case 6:
                    return EXTEND_PARKING_OPERATION;
                case 7:
                    return PaymentMethodRegistrationMode.TICKET_PAYMENT;
            }
            return null;
        }
    };

    /**
     * Skipped takes code 0; there is no reverse lookup.
     */
    public enum ePaymentMethod {
        Skipped(0),
        CreditCard(1),
        Paypal(2),
        Coupon(3);

        public int value;
        ePaymentMethod(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * There is no reverse lookup; codes 0–2 are read through getValue().
     */
    public enum eSubscriptionType {
        Skipped(0), Prepayment(1), Pertransaction(2);

        public int value;
        eSubscriptionType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * This enum has no getValue, so read the value field directly.
     */
    public enum eBalanceType {
        Money(1), Time (2);

        public int value;
        eBalanceType(int value) {
            this.value = value;
        }

        public static eBalanceType fromInteger (int value) {
            // Only 1 and 2 map to constants, and any other code, including 0, returns null.
            switch (value) {
                case 1:
                    return Money;
                case 2:
                    return Time;
                default:
                    return null;
            }
        }
    }


    /**
     * AllButNormal (998) and All (999) sit apart from the contiguous codes 0–3.
     */
    public enum eTypeOfServiceType {
        Normal(0),
        LoadAndUnload(1),
        ReducedMobility(2),
        DrivingSchool(3),
        AllButNormal(998),
        All(999);

        public int value;
        eTypeOfServiceType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static eTypeOfServiceType fromInteger(int value) {
            // Only 0–3 are mapped. 998, 999 and every other code fall back to Normal, so
            // fromInteger never returns AllButNormal or All.
            switch (value) {
                case 0:
                    return Normal;
                case 1:
                    return LoadAndUnload;
                case 2:
                    return ReducedMobility;
                case 3:
                    return DrivingSchool;
            }
            return Normal;
        }
    }


    public enum eServiceInitializationType {
        AuthorizationNotRequired(1),
        PreAuthorized(2),
        AuthorizationRequired(3);

        public int value;
        eServiceInitializationType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * The codes are 0, 10 and 11, and there is no reverse lookup.
     */
    public enum eParkingOperationStatus {
        Showing(0),
        AskUser(10),
        AskingUser(11);

        public int value;
        eParkingOperationStatus(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    };


    /**
     * The codes are decimal strings, not ints, and "3", "7", "8" and "9" are not used.
     */
    public enum ePaymentMeanSubType {
        pmstUndefined("-1"),
        pmstVisa("1"),
        pmstMasterCard("2"),
        pmstAmex("4"),
        pmstDiscover("5"),
        pmstJCB("6"),
        pmstPaypal("10"),
        pmstMercadoPagoPro("11");

        public String value;
        ePaymentMeanSubType(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }

        public static ePaymentMeanSubType fromString(String text) {
            // The switch compares whole strings exactly. Null, an unused code such as "3", or text
            // with spaces all end at pmstUndefined below.
            if ( text != null ) {
                switch ( text ) {
                    case "-1":
                        return ePaymentMeanSubType.pmstUndefined;

                    case "1":
                        return ePaymentMeanSubType.pmstVisa;

                    case "2":
                        return ePaymentMeanSubType.pmstMasterCard;

                    case "4":
                        return ePaymentMeanSubType.pmstAmex;

                    case "5":
                        return ePaymentMeanSubType.pmstDiscover;

                    case "6":
                        return ePaymentMeanSubType.pmstJCB;

                    case "10":
                        return ePaymentMeanSubType.pmstPaypal;

                    case "11":
                        return ePaymentMeanSubType.pmstMercadoPagoPro;
                }
            }
            return ePaymentMeanSubType.pmstUndefined;
        }
    }

    /**
     * The codes run contiguously from 0 to 3.
     */
    public enum eParkingMapMode {
        Normal(0), OnAir(1), StreetSections(2), StreetSectionsMandatory(3);
    public int value;
    eParkingMapMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static eParkingMapMode fromInteger(int value) {
        // Codes outside 0–3 return Normal, the constant whose code is 0.
        switch (value) {
            case 0:
                return Normal;
            case 1:
                return OnAir;
            case 2:
                return StreetSections;
            case 3:
                return StreetSectionsMandatory;
        }
        return Normal;
        }
    }
    /**
     * There is no getValue; 0 is Unknown.
     */
    public enum eStreetSectionSide {
        Unknown(0), Odd(1), Even(2);
        public int value;
        eStreetSectionSide(int value) {
            this.value = value;
        }
        public static eStreetSectionSide fromInteger(int value) {
            // Codes other than 1 and 2 return Unknown.
            switch (value) {
                case 0: return Unknown;
                case 1: return Odd;
                case 2: return Even;
            }
            return Unknown;
        }
    }
}
