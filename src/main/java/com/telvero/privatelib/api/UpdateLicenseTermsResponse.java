/*
 * Gson target holding only the result code from the "r" key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class UpdateLicenseTermsResponse {

    @SerializedName(value = "r")
    public int result;

}
