/*
 * Adds the user's current parking list to the common stop-parking reply, reusing
 * QueryCurrentParkingOperationsResponse.UserParks.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class StopParkingResponse extends StopParkingCommonResponse {

    @SerializedName("userparks")
    public QueryCurrentParkingOperationsResponse.UserParks userParks;
}
