/*
 * Builds the tariff query for a parking zone. The factory fills the zone id, the parking space, a
 * shop-keeper flag of 1 or 0, the current time as a twelve-digit string and, when known, the GPS
 * position.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QueryAvailableTariffsRequest extends BaseRequest {

    @SerializedName("g")
    public long parkingZone;
    @SerializedName("isshopkeeperoperation")
    public int isShopKeeperOperation;
    @SerializedName("parking_space")
    public String parkingSpace;

    @SerializedName("d")
    public String date;

    /**
     * This Location is the package's own type, not android.location.Location, which is why the
     * factory's parameter type is written out in full.
     */
    @SerializedName("gps")
    public Location gps;

    public static QueryAvailableTariffsRequest getQueryAvailableTariffsRequest(long zoneId, String parkingSpace, boolean isShopKeeperOperation, android.location.Location location) {
        QueryAvailableTariffsRequest request = new QueryAvailableTariffsRequest();
        request.parkingZone = zoneId;
        request.parkingSpace = parkingSpace;
        request.isShopKeeperOperation = isShopKeeperOperation ? 1 : 0;
        // The timestamp records when the request is built, using the device clock and default time
        // zone.
        request.date = buildStringDate(new Date());

        // Without a location, gps stays null. Otherwise latitude and longitude are converted to
        // strings for the package's Location wrapper.
        if (location != null)
            request.gps = new Location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        return request;
    }

    /**
     * Formats the date as hours, minutes and seconds, then day, month and two-digit year, with no
     * separators. A new SimpleDateFormat is created on each call because that class is not
     * thread-safe, and Locale.US keeps the digits ASCII.
     */
    public static String buildStringDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy", Locale.US);
        return sdf.format(date);
    }
}
