/*
 * Reply to the quick sign-up: result code and the signup_guid string.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserQuickDataResponse {
    @SerializedName("r")
    public int result;

    @SerializedName("signup_guid")
    public String signup_guid;
}
