/*
 * Request body carrying the client's legal terms version, a city id, and city and tariff version
 * numbers.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryCityRequest extends BaseRequest {
    @SerializedName("legaltermsver")
    public String legaltermsver;

    @SerializedName("cityID")
    public int cityId;

    @SerializedName("cityVERSION")
    public int cityVersion;

    @SerializedName("tarVERSION")
    public int tarVersion;
}
