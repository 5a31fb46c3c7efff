/*
 * Gson maps the reply to a plate registration from short keys: r holds the result code and lpwarn
 * a plate warning.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class AddLicensePlateResponse {

    @SerializedName("r")
    public int result;
    @SerializedName("id")
    public String licenseId;
    @SerializedName("imagehash")
    public String imageHash;
    @SerializedName("lpwarn")
    public int plateWarning;
}
