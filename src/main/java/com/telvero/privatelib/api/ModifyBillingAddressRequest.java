/*
 * Request body for updating the company billing address. getRequest copies its six arguments one
 * to one into the fields, and each field is sent under its co-prefixed key next to the BaseRequest
 * fields.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyBillingAddressRequest extends BaseRequest
{
    /**
     * Company name
     */
    @SerializedName("coname")
    public String companyName;

    /**
     * Street
     */
    @SerializedName("coaddr")
    public String companyStreet;

    /**
     * St. number
     */
    @SerializedName("coaddrno")
    public String companyStreetNumber;

    /**
     * Post code
     */
    @SerializedName("coaddrpcode")
    public String companyPostalCode;

    /**
     * City
     */
    @SerializedName("coaddrcity")
    public String companyCity;

    /**
     * CIF/VAT or NIF
     */
    @SerializedName("coaddrvat")
    public String companyVAT;


    /**
     * The arguments follow the same order as the field declarations. Every value, including null
     * or empty strings, is stored as given without any validation.
     */
    public static ModifyBillingAddressRequest getRequest(String companyName, String companyStreet, String companyStreetNumber, String companyPostalCode, String companyCity, String companyVAT)
    {
        ModifyBillingAddressRequest request = new ModifyBillingAddressRequest();

        request.companyName = companyName;
        request.companyStreet = companyStreet;
        request.companyStreetNumber = companyStreetNumber;
        request.companyPostalCode = companyPostalCode;
        request.companyCity = companyCity;
        request.companyVAT = companyVAT;

        return request;
    }
}
