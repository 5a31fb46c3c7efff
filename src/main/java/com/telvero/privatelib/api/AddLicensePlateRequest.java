/*
 * Builds the payload for registering a vehicle plate, which Gson serializes under short wire keys.
 * getRequest copies the caller's values and turns the three Boolean flags into 1 or 0 integers,
 * leaving null as null. Because the class extends BaseRequest, each instance also carries the
 * session and device fields that BaseRequest's initializers set when the object is built.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class AddLicensePlateRequest extends BaseRequest {
    @SerializedName("license")
    public String licensePlate;
    @SerializedName("vanity")
    public Integer vanityPlate;
    @SerializedName("veh_type")
    public String vehicleType;
    @SerializedName("nick")
    public String nickname;
    @SerializedName("make")
    public String brandId;
    @SerializedName("model")
    public String modelId;
    @SerializedName("colour")
    public String colorId;
    @SerializedName("state")
    public String stateId;
    @SerializedName("autopay")
    public Integer autopay;
    @SerializedName("isfav")
    public Integer isFavourite;
    @SerializedName("pict")
    public String pictureData;
    @SerializedName("cityID")
    public String cityID;


    public static AddLicensePlateRequest getRequest(String licensePlate, Boolean vanityPlate, String vehicleType, String nickname, String brandId, String modelId, String colorId, String stateId, Boolean autopay, Boolean isFavourite, String pictureData, String cityID){
        AddLicensePlateRequest request = new AddLicensePlateRequest();
        request.licensePlate = licensePlate;
        // True gives 1, false gives 0 and null stays null, so Gson by default leaves the vanity
        // key out instead of sending 0.
        request.vanityPlate = vanityPlate!=null?(vanityPlate?1:0):null;
        request.vehicleType = vehicleType;
        request.nickname = nickname;
        request.brandId = brandId;
        request.modelId = modelId;
        request.colorId = colorId;
        request.stateId = stateId;
        // Autopay and favourite use the same three-way mapping as the vanity flag above.
        request.autopay = autopay!=null?(autopay?1:0):null;
        request.isFavourite = isFavourite!=null?(isFavourite?1:0):null;
        request.pictureData = pictureData;
        request.cityID = cityID;
        return request;
    }

}
