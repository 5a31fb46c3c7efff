/*
 * Holds the login query fields that Gson writes under the JSON keys named in each @SerializedName,
 * so Java names may differ from wire names; for example, password is sent as "pasw".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryLoginRequest extends BaseRequest {
    @SerializedName("date")
    public String date;

    @SerializedName("utc_offset")
    public int utcoffset;

    @SerializedName("utc_date")
    public String utc_date;

    @SerializedName("pasw")
    public String password;

    @SerializedName("cmodel")
    public String cmodel;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("cserialnumber")
    public String cserialnumber;

    @SerializedName("cityID")
    public Integer cityId;

    @SerializedName("keepsessionalive")
    public Integer keepSessionAlive;

    @SerializedName("gps")
    public Location gps;

    /**
     * Private, so other classes cannot create it with new.
     */
    private QueryLoginRequest() {
    }
}
