/*
 * Gson target for the user info reply: result code "r", company name and address parts, and the
 * user's name and phone. The country code arrives as an int under "ccode", while the phone's
 * country prefix comes separately as the string "ccodephone".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetUserInfoResponse {

    @SerializedName("r")
    public int result;
    @SerializedName("coname")
    public String companyName;
    @SerializedName("coaddr")
    public String companyAddress;
    @SerializedName("coaddrno")
    public String companyAddressNumber;
    @SerializedName("coaddrvat")
    public String companyAddressVat;
    @SerializedName("coaddrcity")
    public String companyAddressCity;
    @SerializedName("coaddrpcode")
    public String companyAddressPostalCode;
    @SerializedName("firstname")
    public String firstname;
    @SerializedName("surname")
    public String surname;
    @SerializedName("phone")
    public String userPhone;
    @SerializedName("ccode")
    public int userCountryCode;
    @SerializedName("ccodephone")
    public String userPhoneCountryCode;
}
