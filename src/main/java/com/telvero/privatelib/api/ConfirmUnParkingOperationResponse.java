/*
 * Extends the common unparking reply with the user's current parking operations from "userparks".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUnParkingOperationResponse extends ConfirmUnParkingOperationCommonResponse {
    @SerializedName("userparks")
    public QueryCurrentParkingOperationsResponse.UserParks userParks;
}
