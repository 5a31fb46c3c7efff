/*
 * Gson-mapped reply holding only the result code of saving preferred plates.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class SetPreferredPlatesResponse {

    @SerializedName(value = "r")
    public int result;

}
