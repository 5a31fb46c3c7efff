/*
 * Gson body carrying the user's personal details, contact data, legal terms version and UTC
 * offset.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserDataRequest extends BaseRequest {

    @SerializedName("fname")
    public String firstName;

    @SerializedName("lname")
    public String lastName;

    @SerializedName("email")
    public String userEmail;

    @SerializedName("dlicense")
    public String driverLicense;

    @SerializedName("ccode")
    public int countryCode;

    @SerializedName("phone")
    public String userCellNumber;

    @SerializedName("date")
    public String date;

    @SerializedName("legaltermsver")
    public String legaltermsver;

    @SerializedName("utcoffset")
    public int utcoffset;

    /**
     * Private and with no factory here, so instances can only be made inside this class or by
     * reflection.
     */
    private ConfirmUserDataRequest() {}
}
