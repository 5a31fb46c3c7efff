/*
 * Builds the request for parking configurations near a position, copying an Android Location's
 * latitude and longitude as strings into this package's own Location type.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryParkingNearConfigurationsRequest extends BaseRequest {
    @SerializedName("gps")
    public Location gps;

    public static QueryParkingNearConfigurationsRequest getRequest(android.location.Location location){

        QueryParkingNearConfigurationsRequest request = new QueryParkingNearConfigurationsRequest();

        // A null location leaves gps null, so the request carries no position.
        if(location != null) {
            request.gps = new Location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }

        return request;
    }
}
