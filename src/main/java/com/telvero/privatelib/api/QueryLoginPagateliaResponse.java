/*
 * Login reply carrying a result code, an int balance, a session id, the city currency and recharge
 * values; Value declares no fields, so none of the recharge data is read into it.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryLoginPagateliaResponse {


    @SerializedName("r")
    public int result;

    @SerializedName("pagatelia_balance")
    public int pagateliaBalance;

    @SerializedName("PagateliaSessionID")
    public String pagateliaSessionID;

    @SerializedName("rechpagvalues")
    public Value rechargeValues;

    @SerializedName("cur")
    public String cityCurrency;

    public class Value{

    }

}
