/*
 * Builds the body for a toll operation from scanned QR text and an optional Android location,
 * converted into this package's string-based Location.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class UpdateNBlockBalanceforTollRequest extends BaseRequest {

    @SerializedName("gps")
    public Location gps;

    @SerializedName("qr")
    public String qrData;

    public static UpdateNBlockBalanceforTollRequest getUpdateNBlockBalanceforTollRequest(android.location.Location location, String qrData)
    {
        UpdateNBlockBalanceforTollRequest mUpdateNBlockBalanceforTollRequest = new UpdateNBlockBalanceforTollRequest();
        String latitude = null;
        String longitude = null;

        // With a null location, gps is still created, holding null latitude and longitude, rather
        // than being left null.
        if(location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        mUpdateNBlockBalanceforTollRequest.gps = new Location(latitude, longitude);
        mUpdateNBlockBalanceforTollRequest.qrData = qrData;

        return mUpdateNBlockBalanceforTollRequest;
    }
}
