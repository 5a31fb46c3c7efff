/*
 * Edits an existing licence plate by reusing every field of AddLicensePlateRequest. It adds only
 * the id of the plate to change, and getRequest maps its arguments onto the inherited fields.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyLicensePlateRequest extends AddLicensePlateRequest
{
    /**
     * ID of the license plate
     */
    @SerializedName("lpid")
    public String licensePlateId;


    /**
     * Several parameter names differ from the fields they fill: persplate goes to licensePlate,
     * desc to nickname, makeid to brandId, coutrstateid to stateId and principal to isFavourite.
     */
    public static ModifyLicensePlateRequest getRequest(String licensePlateId, String persplate, Boolean vanity, String type, String desc, String makeid, String modelid, String colorid, String coutrstateid, Boolean autopay, Boolean principal, String picturedata, String cityID)
    {
        ModifyLicensePlateRequest request = new ModifyLicensePlateRequest();

        request.licensePlateId = licensePlateId;
        request.licensePlate = persplate;
        // Each Boolean becomes 1, 0 or null. For example, vanity true gives 1, false gives 0, and
        // null stays null, so an unset flag is never forced to 0.
        request.vanityPlate = vanity != null ? (vanity ? 1 : 0) : null;
        request.vehicleType = type;
        request.nickname = desc;
        request.brandId = makeid;
        request.modelId = modelid;
        request.colorId = colorid;
        request.stateId = coutrstateid;
        request.autopay = autopay != null ? (autopay ? 1 : 0) : null;
        request.isFavourite = principal != null ? (principal ? 1 : 0) : null;
        request.pictureData = picturedata;
        request.cityID = cityID;

        return request;
    }


}
