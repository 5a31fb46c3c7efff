/*
 * Builds the request for a parking tariffs query. The static factory copies plate, zone and space,
 * turns the shopkeeper flag into 1 or 0, and stamps the current time as a compact string. It adds
 * GPS only when a location is given.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QueryParkingTariffsRequest extends BaseRequest {

    @SerializedName(value = "p")
    public String plateNum;

    @SerializedName(value = "g")
    public long parkingZone;

    @SerializedName(value = "parking_space")
    public String parkingSpace;

    @SerializedName(value = "isshopkeeperoperation")
    public int isShopKeeperOperation = 0;

    @SerializedName(value = "d")
    public String date;

    @SerializedName(value = "gps")
    public Location gps;

    public static QueryParkingTariffsRequest getQueryParkingTariffsRequest(String plateNum,
                                                                           long parkingZone,
                                                                           String parkingSpace,
                                                                           boolean isShopKeeperOperation,
                                                                           android.location.Location currentUserLocation) {
        QueryParkingTariffsRequest request = new QueryParkingTariffsRequest();
        request.plateNum = plateNum;
        request.parkingZone = parkingZone;
        request.parkingSpace = parkingSpace;
        // The server field is an int, so true maps to 1 and false to 0; the field default of 0
        // already matches the false case.
        request.isShopKeeperOperation = isShopKeeperOperation ? 1 : 0;
        // Uses the device clock and default time zone; the pattern always yields 12 zero-padded
        // digits, e.g. hour 9 becomes "09".
        request.date = buildStringDate(new Date());
        // Without a location gps stays null, and Gson by default leaves null fields out of the
        // JSON.
        if(currentUserLocation != null) {
            // Coordinates are sent as the Java string form of each double, not as numbers.
            request.gps = new Location(String.valueOf(currentUserLocation.getLatitude()), String.valueOf(currentUserLocation.getLongitude()));

        }
        return request;
    }

    // [useful to get a formatted date]
    private static String buildStringDate(final Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale; a new formatter per call
        // avoids sharing a SimpleDateFormat across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy", Locale.US);
        return sdf.format(date);
    }
}
