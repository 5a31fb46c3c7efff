/*
 * Request for the user's amount and currency options. It is built only through its constructor
 * from a subscription type, a country and an Android location.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * Params:
 * peticion<br/>
 * <subscription_type>subscriptionId</subscription_type> <br/>
 * <gps lat="48.7693" long="10.401" /> <br/>
 * <ccode>Identificador del país</ccode> <br/>
 * /peticion><br/>
 */
public class GetUserAmountCurrencyRequest extends BaseRequest {

    @SerializedName("subscription_type")
    private Integer subscriptionType;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("ccode")
    private Integer country;

    public GetUserAmountCurrencyRequest(Integer subscriptionType, Integer country, android.location.Location location) {
        this.subscriptionType = subscriptionType;
        this.country = country;
        // A Location is created even when the Android location is null, in which case both
        // coordinates are null. Otherwise each coordinate is sent as its decimal text, so a
        // latitude of 48.7693 becomes the string "48.7693". This Location is the api package type,
        // not android.location.Location.
        this.gps = new Location(
                location != null ? String.valueOf(location.getLatitude()) : null,
                location != null ? String.valueOf(location.getLongitude()) : null);
    }
}
