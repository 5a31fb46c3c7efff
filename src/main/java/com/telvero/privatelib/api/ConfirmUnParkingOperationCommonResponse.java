/*
 * Reply to an unparking confirmation as Gson reads it: result code, new money and time balances,
 * user warnings and city time information.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUnParkingOperationCommonResponse {

    @SerializedName("r")
    public int result;
    @SerializedName("newbal")
    public int newBalance;
    @SerializedName("new_time_bal")
    public int newTimeBalance;
    @SerializedName("user_warnings")
    public QueryLoginCityResponse.UserWarnings userWarnings;

    /**
     * Integer, so a reply without utc_offset leaves null.
     */
    @SerializedName("utc_offset")
    public Integer utcOffset;

    @SerializedName("cityDatetime")
    public String cityDatetime;
}
