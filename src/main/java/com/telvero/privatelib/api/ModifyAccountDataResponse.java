/*
 * Gson target for the reply, holding only the numeric result code.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyAccountDataResponse
{
    /**
     * Response code
     */
    @SerializedName("r")
    public int result;
}
