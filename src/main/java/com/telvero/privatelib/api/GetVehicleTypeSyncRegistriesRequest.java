/*
 * Request for vehicle type registry changes, sending the version the caller already holds together
 * with a timestamp.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

public class GetVehicleTypeSyncRegistriesRequest extends BaseRequest {

    @SerializedName("version")
    public long version;
    @SerializedName("date")
    public String date;

    /**
     * The date is taken once when the request is built, from DateTimeUtils.getPlainDateTime, so a
     * reused request sends its old time.
     */
    public static GetVehicleTypeSyncRegistriesRequest getRequest(long version){
        GetVehicleTypeSyncRegistriesRequest request = new GetVehicleTypeSyncRegistriesRequest();
        request.version = version;
        request.date = DateTimeUtils.getPlainDateTime();
        return request;
    }
}
