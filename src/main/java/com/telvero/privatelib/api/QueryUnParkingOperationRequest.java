/*
 * Builds the request for an unparking operation. A private constructor forces use of the static
 * factory, which copies the plate, zone, tariff and street section ids. It also stamps the current
 * time with Joda-Time in the same twelve-digit pattern the tariffs request uses.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class QueryUnParkingOperationRequest extends BaseRequest {

    @SerializedName(value = "p")
    public String plate;

    @SerializedName(value = "ad")
    public String tariffId;

    @SerializedName(value = "g")
    public String zoneId;

    @SerializedName(value = "sts")
    public String streetSectionId;

    @SerializedName(value = "d")
    public String date; // [format pattern 'HHmmssddMMyy']

    /**
     * Private so every instance in code comes from getRequest and therefore carries a date.
     */
    private QueryUnParkingOperationRequest() {

    }

    public static QueryUnParkingOperationRequest getRequest(final String plate,
                                                            final String zoneId,
                                                            final String tariffId,
                                                            final String streetSectionId) {

        QueryUnParkingOperationRequest queryUnParkingOperationRequest = new QueryUnParkingOperationRequest();
        queryUnParkingOperationRequest.plate = plate;
        queryUnParkingOperationRequest.zoneId = zoneId;
        queryUnParkingOperationRequest.tariffId = tariffId;
        queryUnParkingOperationRequest.streetSectionId = streetSectionId;

        //[Formatted date -> format pattern 'HHmmssddMMyy']
        final String date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        queryUnParkingOperationRequest.date = date;

        return queryUnParkingOperationRequest;
    }
}
