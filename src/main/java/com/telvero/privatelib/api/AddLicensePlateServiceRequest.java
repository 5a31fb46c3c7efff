/*
 * Builds the payload that attaches a service to a plate in a city, with holder name, company, four
 * address lines and photos, serialized by Gson under the capitalized keys shown. getRequest only
 * copies its arguments. The session and device fields come from BaseRequest's initializers.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AddLicensePlateServiceRequest extends BaseRequest {
    @SerializedName("license")
    public String licensePlate;
    @SerializedName("cityID")
    public int cityID;
    @SerializedName("IdServiceType")
    public String idServiceType;
    @SerializedName("TypeOfServiceType")
    public String typeOfServiceType;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("CardReducedMovility")
    public String cardReducedMovility;
    @SerializedName("CompanyName")
    public String companyName;
    @SerializedName("CifNifCompany")
    public String cifNifCompany;
    @SerializedName("Address1")
    public String address1;
    @SerializedName("Address2")
    public String address2;
    @SerializedName("Address3")
    public String address3;
    @SerializedName("Address4")
    public String address4;
    @SerializedName("PhotoList")
    public PhotoList photoList;


    public static AddLicensePlateServiceRequest getRequest(String licensePlate, int cityID, String idServiceType, String typeOfServiceType, String firstName, String lastName, String cardReducedMovility, String companyName, String cifNifCompany, String address1, String address2, String address3, String address4, PhotoList photoList){
        AddLicensePlateServiceRequest request = new AddLicensePlateServiceRequest();
        request.licensePlate = licensePlate;
        request.cityID = cityID;
        request.idServiceType = idServiceType;
        request.typeOfServiceType = typeOfServiceType;
        request.firstName = firstName;
        request.lastName = lastName;
        request.cardReducedMovility = cardReducedMovility;
        request.companyName = companyName;
        request.cifNifCompany = cifNifCompany;
        request.address1 = address1;
        request.address2 = address2;
        request.address3 = address3;
        request.address4 = address4;
        // The PhotoList is stored by reference, so photos added to it after this call still appear
        // in the request.
        request.photoList = photoList;
        return request;
    }

    public static class Photo{
        @SerializedName("Number")
        public String number;
        @SerializedName("Image")
        public String image;
    }

    /**
     * Wraps the photos in an object under a Photo key, so the JSON nests as PhotoList then a Photo
     * array. The list starts empty rather than null, so callers can add Photo entries straight
     * away.
     */
    public static class PhotoList{
        @SerializedName("Photo")
        public List<Photo>photo = new ArrayList<>();
    }

}
