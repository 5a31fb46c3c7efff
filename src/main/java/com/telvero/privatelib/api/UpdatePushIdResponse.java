/*
 * Gson target holding just the "r" result code of a push-id update.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class UpdatePushIdResponse {

    @SerializedName("r")
    public int result;
}
