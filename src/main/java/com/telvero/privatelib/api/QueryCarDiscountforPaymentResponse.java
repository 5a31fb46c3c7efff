/*
 * Holds the Gson-decoded reply to the discount query: a result code, the operation, tariff and
 * plate it refers to, its dates, and amounts split into initial and final parts, some also given
 * in the user's currency.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryCarDiscountforPaymentResponse{

    @SerializedName("r")
    public int result;

    @SerializedName("g")
    public String offStreetZoneId;

    /**
     * Read from the same "ope_id" key that the request sends as operationId, so it echoes the
     * operation being queried.
     */
    @SerializedName("ope_id")
    public String ticketId;

    @SerializedName("ope_id_type")
    public int operationTypeId;

    @SerializedName("tar_id")
    public String tariffId;

    @SerializedName("p")
    public String plate;

    @SerializedName("bd")
    public String initialDate;

    @SerializedName("ed")
    public String endDate;

    @SerializedName("med")
    public String maximumDateForLeavingParking;

    @SerializedName("t")
    public int time;

    /**
     * Amounts are plain ints; the "qi" keys carry the initial amount, and the "qf" keys carry the
     * final amount with its subtotal, VAT, fee and total parts.
     */
    @SerializedName("qi")
    public int initialAmount;

    @SerializedName("qf_subtotal")
    public int subtotal;

    @SerializedName("qf_vat")
    public int vat;

    @SerializedName("qf_fee")
    public int fee;

    @SerializedName("qf_total")
    public int total;

    @SerializedName("qf")
    public int finalAmount;

    @SerializedName("op")
    public int operation;

    @SerializedName("qich")
    public int initialAmountUserCurrency;

    @SerializedName("qfch")
    public int baseAmountUserCurrency;

    @SerializedName("qfch_total")
    public int finalAmountUserCurrency;

    /**
     * Held as a float, unlike every amount field around it, which are ints.
     */
    @SerializedName("chng")
    public float userCurrencyChangeRatioCurrency;

}
