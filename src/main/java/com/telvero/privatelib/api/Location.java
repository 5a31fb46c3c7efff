/*
 * Coordinates sent as strings under "lat" and "long", built from strings, doubles or an Android
 * Location.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class Location {

    public Location(String lat, String lng) {
        this.latitude = lat;
        this.longtitude = lng;
    }

    /**
     * Doubles are turned into text with String.valueOf, e.g. 41.5 becomes "41.5".
     */
    public Location(double lat, double lng) {
        this(String.valueOf(lat), String.valueOf(lng));
    }

    /**
     * A null Android location leaves both fields null, so Gson drops them from the JSON.
     */
    public Location(android.location.Location location) {
        if (location != null) {
            this.latitude = String.valueOf(location.getLatitude());
            this.longtitude = String.valueOf(location.getLongitude());
        } else {
            this.latitude = null;
            this.longtitude = null;
        }
    }

    @SerializedName("lat")
    public String latitude;

    @SerializedName("long")

    public String longtitude;
}
