/*
 * Builds the payload that cancels a parking operation identified by plate, zone, tariff, street
 * section and operation id, stamped with the device's local time.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CancelParkingRequest extends BaseRequest  {

    @SerializedName("g")
    public String zoneId;
    @SerializedName("ad")
    public String tariffId;
    @SerializedName("p")
    public String plate;
    @SerializedName("sts")
    public String streetSectionId;
    @SerializedName("opeId")
    public String operationId;
    @SerializedName("d")
    public String date;


    public static CancelParkingRequest getRequest(String plate, String zoneId, String tariffId, String streetSectionId, String operationId) {
        CancelParkingRequest request = new CancelParkingRequest();
        request.plate = plate;
        request.zoneId = zoneId;
        request.tariffId = tariffId;
        request.streetSectionId = streetSectionId;
        request.operationId = operationId;
        // The time comes before the date and the year has two digits, so these strings do not sort
        // chronologically. The value is taken when getRequest runs, in the default time zone.
        request.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        return request;
    }
}
