/*
 * Body that names a licence plate and a service type id, with a city id, so that service can be
 * removed from that plate.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class DeleteLicensePlateServiceRequest  extends BaseRequest{
    @SerializedName("license")
    public String  licensePlate;

    @SerializedName("IdServiceType")
    public String idServiceType;

    @SerializedName("cityID")
    public int cityID;


    /**
     * Copies the plate text, the service type id and the city id; unlike DeleteLicensePlateRequest
     * it sends the plate itself, not a plate id.
     */
    public static DeleteLicensePlateServiceRequest getRequest(String licensePlate, String idServiceType, int cityID) {
        DeleteLicensePlateServiceRequest request = new DeleteLicensePlateServiceRequest();
        request.licensePlate = licensePlate;
        request.idServiceType = idServiceType;
        request.cityID = cityID;
        return request;
    }
}
