/*
 * Builds the unparking-confirmation body through getRequest. That factory copies the plate, zone,
 * tariff, street section and amounts, stamps the device time and reads the city id from the
 * UserModel singleton. The gps field is left unset by it.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmUnParkingOperationRequest extends BaseRequest {

    @SerializedName("p")
    public String plate;
    @SerializedName("g")
    public String zoneId;
    @SerializedName("ad")
    public String tariffId;

    @SerializedName("sts")
    public String streetSectionId;

    @SerializedName("d")
    public String date;
    @SerializedName("q")
    public int amount;

    @SerializedName("q_fee")
    public int fee;

    @SerializedName("q_vat")
    public int vat;

    @SerializedName("q_total")
    public int total;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("cityID")
    public int cityId;

    /**
     * Private, so getRequest is the only way to build an instance.
     */
    private ConfirmUnParkingOperationRequest() {

    }

    /**
     * The eight arguments map one to one onto fields. The JSON keys q_fee, q_vat and q_total sit
     * beside q for the base amount.
     */
    public static ConfirmUnParkingOperationRequest getRequest(String plate, String zoneId, String tariffId, String streetSectionId, int amount, int fee, int vat, int total) {
        ConfirmUnParkingOperationRequest request = new ConfirmUnParkingOperationRequest();
        request.plate = plate;
        request.zoneId = zoneId;
        request.tariffId = tariffId;
        request.streetSectionId = streetSectionId;
        // Same twelve-digit pattern as the parking confirmation: hour, minute, second, then day,
        // month and two-digit year.
        request.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        request.amount = amount;
        request.fee = fee;
        request.vat = vat;
        request.total = total;
        // Dereferences getUserInfo() directly, so user info must be loaded before this is called
        // or the call throws.
        request.cityId = UserModel.single().getUserInfo().getIntCityId();
        return request;
    }
}
