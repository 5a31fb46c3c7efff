/*
 * Request body for changing the account email, sending the current address and its replacement.
 * There is no factory method, so callers must set both fields directly.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyEmailRequest extends BaseRequest
{
    /**
     * Old email
     */
    @SerializedName("email")
    public String email;

    /**
     * New email
     */
    @SerializedName("newemail")
    public String newEmail;

}
