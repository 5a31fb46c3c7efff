/*
 * Builds the Gson body for ending a parking session. getRequest stores the plate, zone, tariff and
 * street-section ids, then stamps the current time.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class StopParkingRequest extends BaseRequest {

    @SerializedName("p")
    public String plate;

    @SerializedName("ad")
    public String tariffId;

    @SerializedName("sts")
    public String streetSectionId;

    @SerializedName("d")
    public String date;

    @SerializedName("g")
    public String zoneId;

    public static StopParkingRequest getRequest(String plate, String zoneId, String tariffId, String streetSectionId)
    {
        StopParkingRequest stopParkingRequest = new StopParkingRequest();
        stopParkingRequest.plate = plate;
        stopParkingRequest.zoneId = zoneId;
        stopParkingRequest.tariffId = tariffId;
        stopParkingRequest.streetSectionId = streetSectionId;

        // Joda's no-argument DateTime uses the device's default time zone.
        DateTime nowDate = new DateTime();
        // The pattern writes hour, minute and second first, then day, month and two-digit year, as
        // twelve digits with no separators.
        String dateString = DateTimeFormat.forPattern("HHmmssddMMyy").print(nowDate);
        stopParkingRequest.date = dateString;

        return stopParkingRequest;
    }
}
