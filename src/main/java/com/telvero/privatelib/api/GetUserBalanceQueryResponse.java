/*
 * Gson target for the balance query reply, with balance, time balance, currency and session
 * timeout, plus "r", the result code that IntegraBaseApiClient sends to RemoteLog whenever it is
 * not 1.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetUserBalanceQueryResponse {

    @SerializedName("bal")
    public int balance;

    @SerializedName("time_bal")
    public int timeBalance;

    @SerializedName("curid")
    public int currencyId;

    @SerializedName("cur")
    public String currency;

    @SerializedName("r")
    public int result;

    @SerializedName("sessiontimeout")
    public int sessiontimeout;
}
