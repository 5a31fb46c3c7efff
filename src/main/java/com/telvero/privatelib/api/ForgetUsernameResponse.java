/*
 * Gson target holding only the result code.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ForgetUsernameResponse {

    @SerializedName("r")
    public int result;

}
