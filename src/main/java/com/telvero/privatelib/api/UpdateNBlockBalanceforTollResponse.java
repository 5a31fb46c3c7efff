/*
 * Gson target for the toll reply: result, new balance and currency, a block id with its UTC date,
 * and the toll amount, VAT and total. These are plain ints, so absent keys read as 0.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class UpdateNBlockBalanceforTollResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("newbal")
    public int userBalance;

    @SerializedName("balcur")
    public int userCurrency;

    @SerializedName("block_id")
    public int blockId;

    @SerializedName("blockutcdate")
    public String blockUTCDate;

    @SerializedName("tollq")
    public int tollQuantity;

    @SerializedName("tollqvat")
    public int tollVat;

    @SerializedName("tollqtotal")
    public int tollTotal;


}
