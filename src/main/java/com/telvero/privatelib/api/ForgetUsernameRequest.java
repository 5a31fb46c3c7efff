/*
 * Username-reminder body carrying an email, with a private constructor.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ForgetUsernameRequest extends BaseRequest {

    @SerializedName("email")
    public String email;

    private ForgetUsernameRequest() {
    }
}
