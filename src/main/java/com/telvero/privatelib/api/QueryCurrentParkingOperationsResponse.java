/*
 * Decodes the user's current parking operations: a result code and a UserParks wrapper whose list
 * holds one UserPark per operation. Each UserPark carries zone, plate, dates, tariff, currencies,
 * amounts broken into base, fee, VAT and totals, display labels and several int flags. Parking
 * spaces arrive as a list of ParkingSpaceList groups; getParkingSpaces exposes the first group,
 * and two string helpers build comma-joined text from it, one for ids and one for display.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryCurrentParkingOperationsResponse{

    @SerializedName("r")
    public int result;

    /**
     * The JSON nests the list two levels down, under "userparks" and then "userpark", so callers
     * go through userParks.userParkList; either level is null when its key is absent.
     */
    @SerializedName("userparks")
    public UserParks userParks;

    /**
     * Declared as non-static inner classes, so each instance is tied to an enclosing response
     * object.
     */
    public class UserParks {

        @SerializedName("userpark")
        public List<UserPark> userParkList;

    }


    public class UserPark {

        @SerializedName("g")
        public String parkingZone;

        @SerializedName("g_id")
        public String parkingZoneId;

        @SerializedName("ope_id")
        public String operationId;

        @SerializedName("p")
        public String plate;

        @SerializedName("d")
        public String date;

        @SerializedName("ed")
        public String parkingEndDate;

        @SerializedName("bd")
        public String parkingStartDate;

        /**
         * The "ad" key carries the tariff text and "ad_id" carries its id, kept apart from
         * streetSection and streetSectionId.
         */
        @SerializedName("ad")
        public String tariff;

        @SerializedName("sts")
        public String streetSection;

        @SerializedName("sts_id")
        public String streetSectionId;

        @SerializedName("ad_id")
        public String tariffId;

        @SerializedName("cur_user")
        public String userCurrency;

        @SerializedName("cur_city")
        public String cityCurrency;

        /**
         * These flags are plain ints as sent by the server; nothing here interprets their values.
         */
        @SerializedName("extension")
        public int extension;

        @SerializedName("behavior")
        public int behavior;

        @SerializedName("stop")
        public int stop;

        @SerializedName("cancel")
        public int cancel;

        @SerializedName("refund")
        public int refund;

        @SerializedName("postpay")
        public int postpay;

        @SerializedName("st")
        public int subscriptionType;

        @SerializedName("num_days")
        public int numDays;

        @SerializedName("num_days_colour")
        public String numDaysColour;

        @SerializedName("modifyplates")
        public int userCanModifyPlate;

        /**
         * Amounts are ints: q is the base amount, and fee, subtotal, VAT and total come under
         * q_-prefixed keys, while q_user and q_city further down pair with cur_user and cur_city.
         */
        @SerializedName("q")
        public int baseAmount;

        @SerializedName("q_fee")
        public int fee;

        @SerializedName("q_subtotal")
        public int subtotal;

        @SerializedName("q_vat")
        public int vat;

        @SerializedName("q_total")
        public int total;

        /**
         * Label strings are display text sent with the operation and stored as received.
         */
        @SerializedName("q_subtotalLbl")
        public String quantitySubtotalLabel;

        @SerializedName("ServiceParkingLbl")
        public String serviceParkingLabel;

        @SerializedName("ServiceParkingBaseLbl")
        public String serviceParkingBaseLbl;

        @SerializedName("ServiceParkingBaseQuantityLbl")
        public String serviceParkingBaseQuantityLbl;

        @SerializedName("ServiceParkingVariableLbl")
        public String serviceParkingVariableLbl;

        @SerializedName("ServiceParkingVariableQuantityLbl")
        public String serviceParkingVariableQuantityLbl;

        @SerializedName("ServiceFeeLbl")
        public String serviceFeeLabel;

        @SerializedName("ServiceVATLbl")
        public String serviceVATLabel;

        @SerializedName("ServiceTotalLbl")
        public String serviceTotalLabel;

        @SerializedName("ServiceFeeVATLbl")
        public String serviceFeeVATLabel;

        @SerializedName("ParkingWarningLbl")
        public String parkingWarningLbl;

        @SerializedName("t")
        public int paidTime;

        @SerializedName("time_bal_used")
        public int timeBalanceUsed;

        @SerializedName("time_bal_before")
        public int timeBalanceBefore;

        @SerializedName("layout")
        public int layout;

        @SerializedName("vehicletype")
        public String vehicleType;

        @SerializedName("isshopkeeperoperation")
        public int isShopkeeperOperation;

        @SerializedName("ReceiptHeaderLbl")
        public String receiptHeaderLabel;

        @SerializedName("lat")
        public String gpsLatitude;

        @SerializedName("long")
        public String gpsLongitude;

        @SerializedName("bal_before")
        public int userPreviousBalanceAmount;

        @SerializedName("cityID")
        public String cityId;

        @SerializedName("cityShortDesc")
        public String cityDescription;

        @SerializedName("ExternalID")
        public String externalID;

        /**
         * Reuses the Modifiers type declared inside QueryParkingOperationWithTimeStepsResponse
         * instead of a local one.
         */
        @SerializedName("modifiers")
        public QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers;

        /**
         * Unlike most amounts, these two are kept as strings.
         */
        @SerializedName("q_without_bon")
        public String amountWithoutBonification;

        @SerializedName("per_bon")
        public String percentageBonification;

        @SerializedName("cctype")
        public String creditCardType;

        @SerializedName("ccpan")
        public String creditCardPan;

        @SerializedName("srcIdent")
        public String sourceIdentificator;

        @SerializedName("srcType")
        public String sourceType;

        @SerializedName("q_user")
        public int userAmount;

        @SerializedName("q_city")
        public int cityAmount;

        @SerializedName("q_plus_vat")
        public int amountPlusVat;

        @SerializedName("q_fee_plus_vat")
        public int feePlusVAT;

        /**
         * Private: the raw JSON shape is a list of groups, and callers read the spaces only
         * through getParkingSpaces and the helpers below.
         */
        @SerializedName("parking_spaces")
        private List<QueryLoginCityResponse.ParkingSpaceList> parkingSpaces;

        /**
         * Returns the space list of the first group only, and any later groups are ignored. It
         * returns null when parkingSpaces is absent or empty; otherwise it returns the first
         * group's list as it stands, which may itself be null.
         */
        public List<QueryLoginCityResponse.ParkingSpace> getParkingSpaces() {
            if(parkingSpaces != null) {
                if(parkingSpaces.size() > 0) {
                    return parkingSpaces.get(0).parkingSpaceList;
                }
            }
            return null;
        }

        /**
         * Joins each space's id with a bare comma, so ids 12 and 15 give "12,15" and a single id 7
         * gives "7". It returns null, not an empty string, when there are no spaces.
         */
        public String getParkingSpaceIds(){
            List<QueryLoginCityResponse.ParkingSpace> parkingSpaceList = this.getParkingSpaces();
            if(parkingSpaceList != null) {
                if(parkingSpaceList.size() > 0) {
                    StringBuilder spaceString = new StringBuilder();
                    // isFirst keeps the separator off the front: the separator is appended before
                    // every element except the first.
                    boolean isFirst = true;
                    for(QueryLoginCityResponse.ParkingSpace parkingSpace : parkingSpaceList) {
                        if(!isFirst){
                            spaceString.append(",");
                        }
                        spaceString.append(parkingSpace.id);
                        isFirst = false;
                    }

                    return spaceString.toString();
                }
            }
            return null;
        }


        /**
         * Walks the list the same way as getParkingSpaceIds, but uses idExt and a comma-plus-space
         * separator, so values A1 and A2 give "A1, A2"; it returns null when there are no spaces.
         */
        public String getParkingSpacesDescription(){
            List<QueryLoginCityResponse.ParkingSpace> parkingSpaceList = this.getParkingSpaces();
            if(parkingSpaceList != null) {
                if(parkingSpaceList.size() > 0) {
                    StringBuilder spaceString = new StringBuilder();
                    boolean isFirst = true;
                    for(QueryLoginCityResponse.ParkingSpace parkingSpace : parkingSpaceList) {
                        if(!isFirst){
                            spaceString.append(", ");
                        }
                        spaceString.append(parkingSpace.idExt);
                        isFirst = false;
                    }

                    return spaceString.toString();
                }
            }
            return null;
        }
    }
}
