/*
 * Gson target for the second sign-up reply, adding email, username and sign-up GUID to the fields
 * it inherits from GetSubPayOptionsResponse.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class SignUpStep2Response extends GetSubPayOptionsResponse {

    @SerializedName("email")
    public String email;

    @SerializedName("username")
    public String username;

    @SerializedName("signup_guid")
    public String signup_guid;
}
