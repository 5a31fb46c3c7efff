/*
 * Builds a request carrying a company's name, address parts and VAT value. The static factory
 * copies its six String arguments positionally, so a swapped pair compiles silently and sends
 * wrong data.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ShopKeeperRequestRequest extends BaseRequest {

    @SerializedName(value = "coname")
    public String companyName;

    @SerializedName(value = "coaddr")
    public String companyAddress;

    @SerializedName(value = "coaddrno")
    public String companyAddressNumber;

    @SerializedName(value = "coaddrpcode")
    public String companyAddressPostalCode;

    @SerializedName(value = "coaddrcity")
    public String companyAddressCity;

    @SerializedName(value = "coaddrvat")
    public String companyAddressVat;

    /**
     * No value is checked or trimmed; null arguments leave their fields null, and Gson omits null
     * fields by default.
     */
    public static ShopKeeperRequestRequest getRequest(String companyName, String companyAddress, String companyAddressNumber, String companyAddressPostalCode, String companyAddressCity, String companyAddressVat) {
        ShopKeeperRequestRequest signUpStep1Request = new ShopKeeperRequestRequest();
        signUpStep1Request.companyName = companyName;
        signUpStep1Request.companyAddress = companyAddress;
        signUpStep1Request.companyAddressNumber = companyAddressNumber;
        signUpStep1Request.companyAddressPostalCode = companyAddressPostalCode;
        signUpStep1Request.companyAddressCity = companyAddressCity;
        signUpStep1Request.companyAddressVat = companyAddressVat;

        return signUpStep1Request;
    }
}
