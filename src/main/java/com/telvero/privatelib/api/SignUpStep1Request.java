/*
 * Builds the first sign-up request from an email and a country code, also recording the device's
 * Android release string; the factory never sets gps.
 */
package com.telvero.privatelib.api;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class SignUpStep1Request extends BaseRequest {

    @SerializedName(value = "email")
    public String email;

    @SerializedName(value = "ccode")
    public Integer ccode;

    @SerializedName(value = "gps")
    public Location gps;

    @SerializedName(value = "cosvers")
    public String cosver;

    public static SignUpStep1Request getRequest(String email, Integer ccode) {
        SignUpStep1Request signUpStep1Request = new SignUpStep1Request();
        signUpStep1Request.email = email;
        signUpStep1Request.ccode = ccode;
        // Build.VERSION.RELEASE is the user-visible version string, not the numeric API level.
        signUpStep1Request.cosver = Build.VERSION.RELEASE;

        return signUpStep1Request;
    }

}
