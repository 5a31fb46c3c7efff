/*
 * Request body for changing the user's name and phone number. getRequest fills all four fields,
 * and each field is written under the short key given in its @SerializedName, alongside whatever
 * BaseRequest adds.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyAccountDataRequest extends BaseRequest
{
    /**
     * Surname
     */
    @SerializedName("surname")
    public String surname;

    /**
     * Name
     */
    @SerializedName("firstname")
    public String firstname;

    /**
     * Country code/prefix
     */
    @SerializedName("ccode")
    public int countryCode;

    /**
     * Phone without country prefix
     */
    @SerializedName("phone")
    public String phone;


    /**
     * The arguments run firstname then surname, the reverse of the field order. countryCode is the
     * numeric prefix and is kept separate from phone, and nothing is checked before storing.
     */
    public static ModifyAccountDataRequest getRequest(String firstname, String surname, int countryCode, String phone)
    {
        ModifyAccountDataRequest request = new ModifyAccountDataRequest();

        request.countryCode = countryCode;
        request.phone = phone;
        request.firstname = firstname;
        request.surname = surname;

        return request;
    }
}
