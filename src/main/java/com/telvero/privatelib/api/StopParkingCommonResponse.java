/*
 * Gson target for the reply to ending a parking session, shared with StopParkingResponse through
 * inheritance. It carries a result code, start and end dates, amounts, new balances and receipt
 * label strings. Most amounts come in pairs: a "q" key, and a "qch" key that the field names mark
 * as the user-side figure. The "chng" key holds a conversion value between the two.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class StopParkingCommonResponse {

    /**
     * Because the result is a primitive int, a reply without "r" leaves it at 0.
     */
    @SerializedName("r")
    public int result;

    @SerializedName("cur")
    public String currency;

    @SerializedName("chng")
    public int cityCurrencyToUserCurrencyChange;

    @SerializedName("d1")
    public String initialDate;

    @SerializedName("d2")
    public String endDate;

    @SerializedName("d_prev_end")
    public String previousEndDate;

    /**
     * Unlike most numeric fields here, utcOffset is an Integer, so a missing "utc_offset" key
     * leaves null rather than 0, and callers must check it before unboxing.
     */
    @SerializedName("utc_offset")
    public Integer utcOffset;

    @SerializedName("qch_fee")
    public int fee_user;

    @SerializedName("q_fee")
    public int fee;

    @SerializedName("qch")
    public int quantity_user;

    @SerializedName("q")
    public int quantity;

    @SerializedName("qch_subtotal")
    public int subtotal_user;

    @SerializedName("q_subtotal")
    public int subtotal;

    @SerializedName("qch_vat")
    public int vat_user;

    @SerializedName("q_vat")
    public int vat;

    @SerializedName("qch_total")
    public int total_user;

    @SerializedName("q_total")
    public int total;

    /**
     * Both balances are plain ints, so an absent key reads as 0, the same as a real zero balance.
     */
    @SerializedName("newbal")
    public int newBalance;


    @SerializedName("new_time_bal")
    public int newTimeBalance;

    @SerializedName("p")
    public String plate;

    @SerializedName("operationid")
    public String operationid;

    @SerializedName("ExternalID")
    public String externalID;

    @SerializedName("cityDatetime")
    public String cityDatetime;

    @SerializedName("vehicletype")
    public String vehicletype;

    /**
     * parkingexpired maps the short "exp" key and is an int, not a boolean.
     */
    @SerializedName("exp")
    public int parkingexpired;

    @SerializedName("layout")
    public int layout;

    @SerializedName("refund_balance_type")
    public int refund_balance_type;

    @SerializedName("q_plus_vat")
    public int q_plus_vat;
    @SerializedName("qch_plus_vat")
    public int qc_plus_vat_user;

    @SerializedName("q_fee_vat_lbl")
    public String q_fee_vat_lbl;
    @SerializedName("q_subtotalLbl")
    public String q_subtotal_lbl;

    @SerializedName("q_fee_plus_vat")
    public int q_fee_plus_vat;
    @SerializedName("qch_fee_plus_vat")
    public int q_fee_plus_vat_user;


    /**
     * These receipt labels use capitalised keys, and Gson matches key names exactly, so the casing
     * must follow the server.
     */
    @SerializedName("ServiceFeeLbl")
    public String serviceFeeLbl;
    @SerializedName("ServiceFeeVATLbl")
    public String serviceFeeVATLbl;

    @SerializedName("ServiceParkingBaseLbl")
    public String serviceParkingBaseLbl;
    @SerializedName("ServiceParkingBaseQuantityLbl")
    public String serviceParkingBaseQuantityLbl;
    @SerializedName("ServiceParkingVariableLbl")
    public String serviceParkingVariableLbl;
    @SerializedName("ServiceParkingVariableQuantityLbl")
    public String serviceParkingVariableQuantityLbl;

    @SerializedName("ServiceParkingLbl")
    public String serviceParkingLbl;
    @SerializedName("ServiceVATLbl")
    public String serviceVATLbl;
    @SerializedName("ServiceTotalLbl")
    public String serviceTotalLbl;

    @SerializedName("ReceiptHeaderLbl")
    public String receiptHeaderLbl;

    @SerializedName("time_bal")
    public int time_bal;

    @SerializedName("q_without_bon")
    public int q_without_bon;

    @SerializedName("t")
    public int tariffTime;

    @SerializedName("per_bon")
    public String per_bon;
}
