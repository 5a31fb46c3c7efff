/*
 * Request body with a date, a GPS location, and a separate user and password pair under the
 * upagatelia keys; the private constructor stops outside code from creating it with new.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryLoginPagateliaRequest extends BaseRequest {


    @SerializedName("d")
    public String date;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("upagatelia")
    public String upagatelia;

    @SerializedName("paswpagatelia")
    public String paswpagatelia;

    private QueryLoginPagateliaRequest() {
    }

}
