/*
 * Email and phone body whose private fields are written only through the two setters.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserEmailPhoneRequest extends BaseRequest {

    /**
     * Private, but Gson still serializes it under "email" through reflection.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String cellNumber;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCellNumber(String cellNumber) {
        this.cellNumber = cellNumber;
    }
}
