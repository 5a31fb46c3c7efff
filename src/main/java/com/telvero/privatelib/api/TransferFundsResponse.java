/*
 * Gson target for the transfer reply. updatedBalance is an Integer, so it stays null when "newbal"
 * is absent.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class TransferFundsResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("newbal")
    public Integer updatedBalance;


}
