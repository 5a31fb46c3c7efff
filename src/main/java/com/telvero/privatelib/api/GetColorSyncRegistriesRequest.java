/*
 * Requests colour catalogue changes after a given version, stamped with the current time from
 * DateTimeUtils.getPlainDateTime.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

public class GetColorSyncRegistriesRequest extends BaseRequest {

    @SerializedName("version")
    public long version;

    @SerializedName("date")
    public String date;

    /**
     * Copies the version, then sets date at the moment of the call.
     */
    public static GetColorSyncRegistriesRequest getRequest(long version) {
        GetColorSyncRegistriesRequest request = new GetColorSyncRegistriesRequest();
        request.version = version;
        request.date = DateTimeUtils.getPlainDateTime();
        return request;
    }
}
