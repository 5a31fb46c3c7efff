/*
 * Gson-mapped request for a plate's last parking operation in a city, carrying its own "1.0"
 * version field.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryPlateLastParkingOperationRequest {

    @SerializedName(value = "p")
    public String plate;

    @SerializedName(value = "city_id")
    public Integer cityId;

    @SerializedName(value = "vers")
    public String vers = "1.0";

}
