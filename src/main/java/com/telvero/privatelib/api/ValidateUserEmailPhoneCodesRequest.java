/*
 * Request body for checking the email and phone verification codes. The private fields are filled
 * through the setters before serialization, and Gson reads private fields directly.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ValidateUserEmailPhoneCodesRequest extends BaseRequest {

    @SerializedName("emailcode")
    private String emailCode;

    @SerializedName("phonecode")
    private String phoneCode;

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

}
