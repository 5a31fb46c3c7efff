/*
 * Builds the request for literal-language sync registries newer than the given version. It stamps
 * the request with the date-time string from DateTimeUtils at the moment getRequest runs.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

public class GetLiteralLanguagesSyncRegistriesRequest extends BaseRequest {

    @SerializedName("version")
    public long version;

    @SerializedName("date")
    public String date;

    public static GetLiteralLanguagesSyncRegistriesRequest getRequest(long version) {
        GetLiteralLanguagesSyncRegistriesRequest request = new GetLiteralLanguagesSyncRegistriesRequest();
        request.version = version;
        request.date = DateTimeUtils.getPlainDateTime();
        return request;
    }
}
