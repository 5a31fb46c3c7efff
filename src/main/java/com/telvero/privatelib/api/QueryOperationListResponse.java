/*
 * Gson model for a response listing a user's operations: the top-level object holds a result code
 * and a wrapper whose list holds one UserOperation per entry. Each UserOperation maps short JSON
 * keys to fields for plate, dates, zone, tariff, amounts, taxes, balances and display labels, and
 * exposes int flags for which only the value 1 reads as true. Callers reach the list through
 * getOperationsList, which never returns null. getParkingSpaces reads only the first group of
 * parking spaces, and two string builders join that group's ids and external ids.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QueryOperationListResponse
{
    /**
     * Stays null when the JSON has no useropers key, which getOperationsList turns into an empty
     * list.
     */
    @SerializedName("useropers")
    public UserOperations userOperations;

    /**
     * Raw result code from the r key; nothing in this class interprets it.
     */
    @SerializedName("r")
    public int resultCode;

    /**
     * Returns the parsed list itself when both the wrapper and its list are present, so changes to
     * it change the response; otherwise every call returns a new empty ArrayList, and nothing
     * added to that list is kept.
     */
    public List<QueryOperationListResponse.UserOperation> getOperationsList() {
        return userOperations != null && userOperations.userOperationList != null ? userOperations.userOperationList : new ArrayList<>();
    }

    /**
     * Extra level matching the JSON nesting, useropers then userope.
     */
    public class UserOperations
    {
        @SerializedName("userope")
        public List<QueryOperationListResponse.UserOperation> userOperationList;
    }

    /**
     * One operation; it inherits whatever LayoutTypeResponse maps, in addition to the keys below.
     */
    public class UserOperation extends LayoutTypeResponse
    {
        @SerializedName("sts_id")
        public String streetSectionId;

        /**
         * Private and read only through getParkingSpaces, which uses just the first element of
         * this list.
         */
        @SerializedName("parking_spaces")
        private List<QueryLoginCityResponse.ParkingSpaceList> parkingSpaces;

        /**
         * Returns the inner list of the first ParkingSpaceList, or null when the outer list is
         * null or empty; any further groups are ignored, and the inner list itself may still be
         * null.
         */
        public List<QueryLoginCityResponse.ParkingSpace> getParkingSpaces() {
            if(parkingSpaces != null && parkingSpaces.size() > 0){
                return parkingSpaces.get(0).parkingSpaceList;
            }
            return null;
        }

        @SerializedName("ope_id")
        public String operationId;

        /**
         * 1 marks a merchant operation; no helper turns this one into a boolean, so callers
         * compare the int themselves.
         */
        @SerializedName("isshopkeeperoperation")
        public int isMerchantOperation;

        /**
         * Only the exact value 1 counts; 0, 2 or a missing key, which leaves the default 0, all
         * give false.
         */
        public boolean showDetails() {
            return show_details == 1;
        }

        @SerializedName("show_details")
        public int show_details;

        /**
         * The flags stop, extension, refund, repeat and cancel follow the same rule as
         * show_details: each helper below is true only for 1.
         */
        @SerializedName("stop")
        public int stop;

        public boolean isStopeable() {
            return this.stop == 1;
        }

        @SerializedName("extension")
        public int extension;

        public boolean isExtendable() {
            return this.extension == 1;
        }

        @SerializedName("refund")
        public int refund;

        public boolean isRefundable() {
            return this.refund == 1;
        }

        @SerializedName("repeat")
        public int repeat;

        public boolean isRepeatable() {
            return this.repeat == 1;
        }

        @SerializedName("cancel")
        public int cancel;

        public boolean isCancelable() {
            return this.cancel == 1;
        }

        /**
         * True when any of stop, refund, extension or cancel is 1; repeat and show_details do not
         * count, so an operation with only repeat set to 1 is not active.
         */
        public boolean isActiveParkingOperation() {
            return this.isStopeable() || this.isRefundable() || this.isExtendable() || this.isCancelable();
        }

        @SerializedName("cctype")
        public String creditCardType;

        @SerializedName("ccpan")
        public String creditCardPan;

        @SerializedName("modifyplates")
        public int userCanModifyPlate;

        /**
         * Same 1-only rule, read from the modifyplates key.
         */
        public boolean isPlateUserModificable() {
            return userCanModifyPlate == 1;
        }

        @SerializedName("p")
        public String plate;

        @SerializedName("ot")
        public int operationType;

        @SerializedName("ExternalID")
        public String externalID;

        @SerializedName("d")
        public String date;

        @SerializedName("g")
        public String parkingZone;

        @SerializedName("g_id")
        public String zoneId;

        @SerializedName("ad")
        public String tariffType;

        @SerializedName("sts")
        public String streetSection;

        @SerializedName("f")
        public String fineNumber;

        @SerializedName("q")
        public int quantity;

        @SerializedName("t")
        public int time;

        @SerializedName("ad_id")
        public String tariffId;

        @SerializedName("bd")
        public String beginDate;

        @SerializedName("ed")
        public String endDate;

        /**
         * Money amounts from here on are plain ints as received; this class does no scaling,
         * rounding or currency conversion.
         */
        @SerializedName("q_fee")
        public int fee;

        @SerializedName("q_vat")
        public int vat;

        @SerializedName("q_subtotal")
        public int subtotal;

        @SerializedName("ServiceTotalLbl")
        public String serviceTotalLbl;

        @SerializedName("q_total")
        public int total;

        @SerializedName("lp")
        public String licensePlate;

        @SerializedName("st")
        public int showPreviousBalance;

        /**
         * Boxed Integer, so an absent key leaves null rather than 0, and unboxing such a value
         * throws NullPointerException.
         */
        @SerializedName("srcIdent")
        public Integer sourceIdentification;

        @SerializedName("srcType")
        public Integer typeOfSource;

        @SerializedName("postpay")
        public int postpay;

        @SerializedName("per_bon")
        public String per_bon;

        @SerializedName("q_without_bon")
        public int q_without_bon;

        /**
         * City and user currencies are kept as separate strings; nothing in this class converts
         * between them.
         */
        @SerializedName("cur_city")
        public String cityCurrency;

        @SerializedName("cur_user")
        public String userCurrency;

        @SerializedName("q_user")
        public int userAmount;

        @SerializedName("q_fee_plus_vat")
        public int q_fee_plus_vat;

        @SerializedName("q_subtotalLbl")
        public String quantitySubtotalLbl;

        @SerializedName("q_plus_vat")
        public int q_plus_vat;

        @SerializedName("q_city")
        public int cityAmount;

        @SerializedName("num_days")
        public int numDays;

        @SerializedName("num_days_colour")
        public String numDaysColour;

        @SerializedName("time_bal_used")
        public int timeBalanceUsed;

        @SerializedName("q_balance")
        public int userBalance;

        @SerializedName("time_bal_before")
        public int timeBalanceBefore;

        @SerializedName("tolliddesc")
        public String tollDescription;

        @SerializedName("tollid")
        public int tollId;

        @SerializedName("tollq")
        public int tollQuantityWithOutVAT;

        @SerializedName("tollqvat")
        public int tollAssociatedVAT;

        @SerializedName("bal_before")
        public int userPreviousBalance;

        @SerializedName("gps_lat")
        public String gpsLatitude;

        @SerializedName("gps_lon")
        public String gpsLongitude;

        @SerializedName("cityID")
        public int cityId;

        @SerializedName("cityDesc")
        public String cityDescription;

        @SerializedName("cityShortDesc")
        public String cityShortDescription;

        @SerializedName("real_q")
        public int realQ;

        @SerializedName("behavior")
        public int behavior;

        @SerializedName("recType")
        public int rechargeType;

        @SerializedName("tranatype")
        public int transferType;

        @SerializedName("u_aux")
        public String auxiliarUser;

        /**
         * Reuses the Modifiers type of QueryParkingOperationWithTimeStepsResponse, so both
         * responses parse the modifier list the same way.
         */
        @SerializedName("modifiers")
        public QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers;

        @SerializedName("vehicletype")
        public String vehicleType;

        @SerializedName("ParkingWarningLbl")
        public String parkingWarningLbl;

        @SerializedName("ReceiptHeaderLbl")
        public String receiptHeaderLbl;

        @SerializedName("ServiceParkingBaseQuantityLbl")
        public String serviceParkingBaseQuantityLbl;

        @SerializedName("ServiceParkingVariableQuantityLbl")
        public String serviceParkingVariableQuantityLbl;

        @SerializedName("ServiceParkingLbl")
        public String serviceParkingLbl;

        @SerializedName("ServiceParkingVariableLbl")
        public String serviceParkingVariableLbl;

        @SerializedName("ServiceParkingBaseLbl")
        public String serviceParkingBaseLbl;

        @SerializedName("ServiceFeeLbl")
        public String serviceFeeLbl;

        @SerializedName("ServiceFeeVATLbl")
        public String serviceFeeVATLbl;

        @SerializedName("ServiceVATLbl")
        public String serviceVATLbl;

        /**
         * Joins the id of each space in the first group with a bare comma, e.g. ids 12 and 15 give
         * 12,15; returns null, not an empty string, when there are no spaces.
         */
        public String getParkingSpaceIds()
        {
            String parkingSpaceIdsStr = null;
            List<QueryLoginCityResponse.ParkingSpace> parkingSpaces = this.getParkingSpaces();

            if(parkingSpaces != null && parkingSpaces.size() > 0){
                StringBuilder idsList = new StringBuilder();
                // The separator goes before every id except the first, so no trailing comma is
                // left.
                boolean first = true;

                for (QueryLoginCityResponse.ParkingSpace space: parkingSpaces)
                {
                    if (!first) {
                        idsList.append(",");
                    }

                    idsList.append(space.id);
                    first = false;
                }

                parkingSpaceIdsStr = idsList.toString();
            }

            return parkingSpaceIdsStr;
        }

        /**
         * Same walk as getParkingSpaceIds, but joins idExt values with a comma and a space, e.g.
         * A1 and A2 give A1, A2; also returns null when there are no spaces.
         */
        public String getParkingSpacesDescription()
        {
            String parkingSpacesDescription = null;
            List<QueryLoginCityResponse.ParkingSpace> parkingSpaces = this.getParkingSpaces();

            if(parkingSpaces != null && parkingSpaces.size() > 0){

                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for(QueryLoginCityResponse.ParkingSpace space: parkingSpaces){

                    if(!first){
                        sb.append(", ");
                    }

                    sb.append(space.idExt);
                    first = false;
                }

                parkingSpacesDescription = sb.toString();
            }

            return parkingSpacesDescription;
        }
    }
}
