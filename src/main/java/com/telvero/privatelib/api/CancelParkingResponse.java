/*
 * Adds the user's parkings under userparks, using the type from the current-operations query
 * response.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class CancelParkingResponse extends StopParkingCommonResponse {

    @SerializedName("userparks")
    public QueryCurrentParkingOperationsResponse.UserParks userParks;

}
