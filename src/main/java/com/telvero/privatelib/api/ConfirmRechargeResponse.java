/*
 * Gson target for the reply to a recharge confirmation: result code, auto-recharge settings, new
 * balances, 3DS URL and payment reference details.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmRechargeResponse {
    @SerializedName("r")
    public int result;

    /**
     * Boxed types here and below, so a reply that omits these keys leaves null instead of false or
     * 0.
     */
    @SerializedName("autorech")
    public Boolean autoRecharge;

    @SerializedName("autamo")
    public Integer autoRechargeAmount;

    @SerializedName("autbelow")
    public Integer autoRechargeBelow;

    @SerializedName("ThreeDSURL")
    public String ThreeDSURL;

    @SerializedName("new_pagatelia_balance")
    public int newPagateliaBalance;

    @SerializedName("newbal")
    public int newBal;

    @SerializedName("cc_provider")
    public int ccProvider;

    @SerializedName("Reference")
    public String reference;

    @SerializedName("ExpDate")
    public String expDate;

    @SerializedName("URL")
    public String URL;

    @SerializedName("Barcode")
    public String barcode;
}
