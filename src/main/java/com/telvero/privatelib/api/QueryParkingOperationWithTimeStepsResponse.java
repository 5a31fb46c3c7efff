/*
 * Gson model for the reply to a time-steps query. Its top-level fields give currency, minimum and
 * maximum amounts and times, up to three quick-pick step amounts, labels, balances and result
 * codes, and the steps key holds the list of tariff steps. Each Step carries time, quantity, fee,
 * VAT and totals, plus qch-keyed figures read by its User getters, and flags for selectable and
 * default. ParkingData is filled either from JSON or by copying part of a full response, and
 * Additionals holds a list of ParkingData entries.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryParkingOperationWithTimeStepsResponse extends LayoutTypeResponse {
    /**
     * Static, so it is a single slot for the whole process, shared by all instances and threads;
     * this class never assigns it, and anything stored there stays reachable until it is replaced
     * or set to null.
     */
    public static QueryParkingOperationWithTimeStepsResponse savedResponse;

    @SerializedName("di")
    public String initialDate;

    /**
     * Wrapper matching the JSON nesting, steps then step; unlike Step, it is non-static.
     */
    public class Steps
    {
        @SerializedName("step")
        private List<QueryParkingOperationWithTimeStepsResponse.Step> steps;

        /**
         * Returns the parsed list itself, or null when the step key is absent, so callers must
         * check for null before iterating.
         */
        public List<Step> getSteps() {
            return steps;
        }
    }

    /**
     * One tariff step: t is its time and q its quantity, with fee, VAT, subtotal and totals
     * alongside.
     */
    public static class Step
    {
        @SerializedName("t")
        public int time;

        @SerializedName("q")
        public int quantity;

        @SerializedName("q_without_bon")
        public String quantityWithoutBonification;

        @SerializedName("per_bon")
        public String percentageBonification;

        @SerializedName("q_fee")
        public int fee;

        @SerializedName("num_days")
        public int numDays;

        @SerializedName("num_days_colour")
        public String numDaysColour;

        @SerializedName("parking_base_quantity_lbl")
        public String parkingBaseQuantity;

        @SerializedName("parking_variable_quantity_lbl")
        public String parkingVariableQuantity;

        @SerializedName("q_vat")
        public int vat;

        @SerializedName("q_subtotal")
        public int subtotal;

        @SerializedName("q_total")
        public int total;

        /**
         * The getters in this class only return their fields; no sum of quantity and VAT is
         * computed here, and each value is used exactly as parsed.
         */
        @SerializedName("q_plus_vat")
        public int q_plus_vat;

        public int getQuantityPlusVat(){
            return q_plus_vat;
        }

        @SerializedName("q_fee_plus_vat")
        public int q_fee_plus_vat;

        public int getQuantityFeePlusVat(){
            return q_fee_plus_vat;
        }

        @SerializedName("qch_plus_vat")
        public int qch_plus_vat;

        public int getQuantityPlusVatUser(){
            return qch_plus_vat;
        }

        /**
         * Boxed Integer fields in Step stay null when their key is missing, whereas int fields
         * default to 0; unboxing a null one throws.
         */
        @SerializedName("real_q")
        public Integer realQ;

        @SerializedName("qch")
        public int quantityUser;

        @SerializedName("qch_fee_plus_vat")
        public int qch_fee_plus_vat;

        @SerializedName("qch_total")
        public int userTotal;

        @SerializedName("selectable")
        public int selectable;

        /**
         * Only 1 counts as selectable; a missing key gives 0 and therefore false.
         */
        public boolean isSelectable(){
            return selectable == 1;
        }

        @SerializedName("d")
        public String tariffDate;

        @SerializedName("default")
        public int defaultStep;

        /**
         * Same 1-only rule for the default step; more than one step could carry 1, and nothing in
         * this class chooses between them.
         */
        public boolean isDefault(){
            return defaultStep == 1;
        }

        @SerializedName("time_bal_used")
        public Integer timeBalanceUsed;

        @SerializedName("q_total_wallet")
        public Integer walletRecharge;

        @SerializedName("q_total_pm")
        public Integer paymentMethodRecharge;

        @SerializedName("qch_without_bon")
        public String quantityUserWithoutBonification;

        @SerializedName("q_shopkeeper")
        public int quantityShopKeeper;

        @SerializedName("q_shopkeeper_profit")
        public int quantityShopkeeperProfit;
        @SerializedName("qbonusam")
        public int bonus;

        public int getTime(){
            return time;
        }

        public int getQuantity(){
            return quantity;
        }

        public int getFee(){
            return fee;
        }

        public int getVat(){
            return vat;
        }

        public int getSubtotal(){
            return subtotal;
        }

        public int getTotal(){
            return total;
        }

        public int getQuantityUser(){
            return quantityUser;
        }

        public String getTariffDate(){
            return tariffDate;
        }
    }

    public static class ParkingData
    {
        @SerializedName("cur")
        public String currency;

        @SerializedName("ad")
        public int tariffType;

        @SerializedName("btn1step")
        public Integer firstStepAmount;

        @SerializedName("btn1steplit")
        public String firstStepAmountDescription;

        @SerializedName("btn2step")
        public Integer secondStepAmount;

        @SerializedName("btn2steplit")
        public String secondStepAmountDescription;

        @SerializedName("btn3step")
        public Integer thirdStepAmount;

        @SerializedName("btn3steplit")
        public String thirdStepAmountDescription;

        @SerializedName("notrefundwarning")
        public String notRefundWarning;

        @SerializedName("q1")
        public int minimumAmount;

        @SerializedName("q2")
        public int maximumAmount;

        @SerializedName("t1")
        public String minimumTime;

        @SerializedName("t2")
        public String maximumTime;

        @SerializedName("aq")
        public int amountQuantity;

        @SerializedName("at")
        public int amountTime;

        @SerializedName("postpay")
        public int postpay;

        @SerializedName("o")
        public String operationType;

        @SerializedName("steps")
        public Steps tariffSteps;

        @SerializedName("di")
        public String initialDate;

        @SerializedName("g")
        public String parkingSector;

        @SerializedName("r")
        public int result;

        /**
         * Copies the listed fields from a full response; parkingSector and result are not copied
         * and stay null and 0. tariffType takes response.tariffId, both read from the ad key.
         * tariffSteps becomes the same Steps object, so a change made through either reference
         * shows in both.
         */
        public ParkingData(QueryParkingOperationWithTimeStepsResponse response){
            this.tariffType = response.tariffId;
            this.amountQuantity = response.amountQuantity;
            this.amountTime = response.amountTime;
            this.firstStepAmount = response.firstStepAmount;
            this.firstStepAmountDescription = response.firstStepAmountDescription;
            this.secondStepAmount = response.secondStepAmount;
            this.secondStepAmountDescription = response.secondStepAmountDescription;
            this.thirdStepAmount = response.thirdStepAmount;
            this.thirdStepAmountDescription = response.thirdStepAmountDescription;
            this.currency = response.currency;
            this.initialDate = response.initialDate;
            this.notRefundWarning = response.notRefundWarning;
            this.operationType = response.operationType;
            this.postpay = response.postpay;
            this.minimumAmount = response.minimumAmount;
            this.maximumAmount = response.maximumAmount;
            this.minimumTime = response.minimumTime;
            this.maximumTime = response.maximumTime;
            this.tariffSteps = response.tariffSteps;
        }
    }

    /**
     * buttons_layout is boxed, so a missing key yields 0 here instead of a failed unboxing.
     */
    public int getButtonsLayout(){
        return buttonsLayout == null? 0 : buttonsLayout;
    }

    /**
     * Also used by QueryOperationListResponse.UserOperation for its own modifiers.
     */
    public static class Modifiers
    {
        @SerializedName("modifier")
        public List<QueryParkingOperationWithTimeStepsResponse.ModifierData> modifierList;
    }

    public static class ModifierData
    {
        @SerializedName("modifierId")
        public String modifierId;

        @SerializedName("description")
        public String description;

        @SerializedName("remark")
        public String remark;

        @SerializedName("value")
        public String value;
    }

    public static class ButtonData
    {
        @SerializedName("btntype")
        public int buttonType;

        @SerializedName("lit")
        public String literal;

        @SerializedName("min")
        public Integer min;
    }

    public static class Buttons
    {
        @SerializedName("button")
        public List<QueryParkingOperationWithTimeStepsResponse.ButtonData> buttonList;
    }

    public class Additionals
    {
        @SerializedName("parkingdata")
        public List<QueryParkingOperationWithTimeStepsResponse.ParkingData> parkingDataList;
    }

    @SerializedName("cur")
    public String currency;

    public String getCurrency(){
        return this.currency;
    }

    @SerializedName("buttons")
    public QueryParkingOperationWithTimeStepsResponse.Buttons buttons;

    @SerializedName("bonusamount")
    public int bonus;

    @SerializedName("modifiers")
    public QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers;

    @SerializedName("message")
    public String message;

    @SerializedName("messagedetail")
    public String messageDetail;

    @SerializedName("r")
    public int result;

    /**
     * rdetail is boxed and may be null, whereas r and rsub default to 0 when absent.
     */
    @SerializedName("rdetail")
    public Integer rdetail;

    @SerializedName("rsub")
    public int resultSub;

    @SerializedName("forcedisp")
    public int forcedisp;

    /**
     * True only when forcedisp equals 1.
     */
    public boolean isForcedisp(){
        return forcedisp == 1;
    }

    @SerializedName("rsubcesc")
    public String resultSubDescription;

    @SerializedName("buttons_layout")
    public Integer buttonsLayout;

    @SerializedName("additionals")
    public QueryParkingOperationWithTimeStepsResponse.Additionals additionals;

    @SerializedName("numadditionals")
    public int numAdditionals;

    @SerializedName("NoticeChargesNow")
    public int NoticeChargesNow;

    @SerializedName("NoticeChargesNowLiteral")
    public String NoticeChargesNowLiteral;

    @SerializedName("g")
    public String parkingSector;

    public QueryParkingOperationWithTimeStepsResponse.Steps getTariffSteps() {
        return this.tariffSteps;
    }

    @SerializedName("ad")
    public int tariffId;

    @SerializedName("coe")
    public String coefficient;

    @SerializedName("ocu_desc")
    public String occupation;

    @SerializedName("carcat_desc")
    public String carCategoryDescr;

    @SerializedName("cityShortDesc")
    public String cityDescription;

    /**
     * Parsed as a float from chng; nothing in this class applies it to the amounts.
     */
    @SerializedName("chng")
    public float exchangeRate;

    @SerializedName("qch1")
    public int minimumAmountUser;

    @SerializedName("qch2")
    public int maximumAmountUser;

    @SerializedName("aq")
    public int amountQuantity;

    @SerializedName("at")
    public int amountTime;

    @SerializedName("t1")
    public String minimumTime;

    @SerializedName("t2")
    public String maximumTime;

    @SerializedName("q1")
    public int minimumAmount;

    @SerializedName("q2")
    public int maximumAmount;

    @SerializedName("postpay")
    public int postpay;

    @SerializedName("o")
    public String operationType;

    /**
     * The three quick-pick step amounts are boxed, so any the reply omits stay null; each one
     * pairs with the steplit description that follows it.
     */
    @SerializedName("btn1step")
    public Integer firstStepAmount;

    @SerializedName("btn1steplit")
    public String firstStepAmountDescription;

    @SerializedName("btn2step")
    public Integer secondStepAmount;

    @SerializedName("btn2steplit")
    public String secondStepAmountDescription;

    @SerializedName("btn3step")
    public Integer thirdStepAmount;

    @SerializedName("btn3steplit")
    public String thirdStepAmountDescription;

    @SerializedName("notrefundwarning")
    public String notRefundWarning;

    /**
     * Compares against the literal string 1, so null, empty or any other text gives false without
     * a NullPointerException.
     */
    public boolean showRefundWarning(){
        return "1".equals(this.notRefundWarning);
    }

    @SerializedName("vehicletype")
    public String vehicleType;

    @SerializedName("idP")
    public String operationId;

    /**
     * Returned by getTariffSteps and copied into ParkingData; null when the steps key is absent.
     */
    @SerializedName("steps")
    public QueryParkingOperationWithTimeStepsResponse.Steps tariffSteps;

    @SerializedName("IsServiceCost")
    public Integer isServiceCost;

    @SerializedName("ServiceFeeLbl")
    public String serviceCostLbl;

    @SerializedName("ServiceFeeVATLbl")
    public String serviceFeeVATLbl;

    @SerializedName("ServiceParkingBaseLbl")
    public String serviceParkingBaseLbl;

    @SerializedName("ServiceParkingVariableLbl")
    public String serviceParkingVariableLbl;

    @SerializedName("ServiceVATLbl")
    public String serviceVATLbl;

    @SerializedName("q_subtotalLbl")
    public String subtotalLabel;

    @SerializedName("ServiceTotalLbl")
    public String totalAmountLabel;

    @SerializedName("time_bal")
    public int timeBalance;

    @SerializedName("min_amount")
    public int minRechargeAmount;

    @SerializedName("ServiceParkingLbl")
    public String serviceParkingLbl;

    @SerializedName("refund_balance_type")
    public int refundBalanceType;

    /**
     * bal and utc_offset are boxed and stay null when absent, so a balance or offset of zero can
     * be told apart from a missing one.
     */
    @SerializedName("bal")
    public Integer userBalance;

    @SerializedName("utc_offset")
    public Integer utcOffset;
}
