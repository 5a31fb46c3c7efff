/*
 * Gson maps r to the result code and InfoTAR to tariff details, using the type from
 * QueryParkingTariffsResponse.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class AddLicensePlateServiceResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("InfoTAR")
    public QueryParkingTariffsResponse.Tariffs infoTar;
}
