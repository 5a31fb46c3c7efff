/*
 * Holds the Gson-decoded reply to the exit payment query: a result code, the operation, tariff and
 * plate, its start, end and latest-exit dates, and the amount owed with its subtotal, VAT, fee and
 * total, plus the same amount in the user's currency.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryCarExitforPaymentResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("g")
    public String offStreetZoneId;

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

    @SerializedName("q_subtotal")
    public int subtotal;

    @SerializedName("q_vat")
    public int vat;

    @SerializedName("q_fee")
    public int fee;

    @SerializedName("maxminexit")
    public int maxMinExit;

    @SerializedName("q_total")
    public int total;

    @SerializedName("op")
    public int operation;

    /**
     * "q" is the base amount, and the q_-prefixed keys above carry its breakdown; "qch" with the
     * float "chng" give the user-currency view.
     */
    @SerializedName("q")
    public int amount;

    @SerializedName("qch")
    public int amountUserCurrency;

    @SerializedName("chng")
    public float userCurrencyChangeRatioCurrency;

    @SerializedName("cur")
    public String currency;

    @SerializedName("layout")
    public int layout;
}
