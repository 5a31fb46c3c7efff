/*
 * Adds the user's current parking operations, read from "userparks", to the common
 * parking-confirmation reply.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmParkingOperationResponse extends ConfirmParkingOperationCommonResponse {
    @SerializedName("userparks")
    public QueryCurrentParkingOperationsResponse.UserParks userParks;
}
