/*
 * Gson target for the invite reply, holding only the result code under "r".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class InviteFriendResponse {

    @SerializedName("r")
    public int result;
}
