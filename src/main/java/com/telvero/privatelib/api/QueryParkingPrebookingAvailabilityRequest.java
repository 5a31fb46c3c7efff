/*
 * Builds the prebooking availability request from plate, sector, tariff id and date, each copied
 * unchanged under its short key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryParkingPrebookingAvailabilityRequest extends BaseRequest {

    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;

    @SerializedName("g")
    public String parkingSector;

    @SerializedName("ad")
    public String tariffId;

    /**
     * The argument order is plate, sector, tariff id, date, which differs from the field order;
     * since all four are Strings, swapped arguments still compile.
     */
    public static QueryParkingPrebookingAvailabilityRequest getRequest(String plate, String parkingSector, String tariffId, String date){

        QueryParkingPrebookingAvailabilityRequest request = new QueryParkingPrebookingAvailabilityRequest();
        request.plate = plate;
        request.date = date;
        request.parkingSector = parkingSector;
        request.tariffId = tariffId;
        return request;
    }
}
