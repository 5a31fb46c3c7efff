/*
 * Requests country catalogue changes after a given version, with a date from
 * DateTimeUtils.getPlainDateTime.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

public class GetCountrySyncRegistriesRequest extends BaseRequest {

    @SerializedName("version")
    public long version;

    @SerializedName("date")
    public String date;

    /**
     * Copies the version and stamps the date when the request is created.
     */
    public static GetCountrySyncRegistriesRequest getRequest(long version) {
        GetCountrySyncRegistriesRequest request = new GetCountrySyncRegistriesRequest();
        request.version = version;
        request.date = DateTimeUtils.getPlainDateTime();
        return request;
    }
}
