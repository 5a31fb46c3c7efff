/*
 * Body that identifies one licence plate by id, together with a city id, for deletion.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class DeleteLicensePlateRequest extends BaseRequest {

    @SerializedName("lpid")
    public String licenseId;

    @SerializedName("cityID")
    public int cityID;


    /**
     * Copies both arguments; a null licenseId is kept as null.
     */
    public static DeleteLicensePlateRequest getRequest(String licenseId, int cityID) {
        DeleteLicensePlateRequest request = new DeleteLicensePlateRequest();
        request.licenseId = licenseId;
        request.cityID = cityID;
        return request;
    }
}
