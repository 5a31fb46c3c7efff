/*
 * Builds the request for model sync registries newer than the given version, dated with the
 * current date-time string from DateTimeUtils.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

public class GetModelSyncRegistriesRequest extends BaseRequest {
    @SerializedName("version")
    public long version;

    @SerializedName("date")
    public String date;

    public static GetModelSyncRegistriesRequest getRequest(long version) {
        GetModelSyncRegistriesRequest request = new GetModelSyncRegistriesRequest();
        request.version = version;
        request.date = DateTimeUtils.getPlainDateTime();
        return request;
    }
}
