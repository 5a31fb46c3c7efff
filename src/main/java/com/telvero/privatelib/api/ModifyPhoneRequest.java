package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * No factory; countryCode is a primitive, so an unset prefix is sent as 0.
 */
public class ModifyPhoneRequest extends BaseRequest
{
    /**
     * Email associated to your account
     */
    @SerializedName("email")
    public String email;

    /**
     * Country prefix
     */
    @SerializedName("ccode")
    public int countryCode;

    /**
     * Phone without prefix
     */
    @SerializedName("phone")
    public String phone;
}
