/*
 * Gson target holding only the "r" result of a code validation.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ValidateUserEmailPhoneCodesResponse {

    @SerializedName("r")
    public int result;
}
