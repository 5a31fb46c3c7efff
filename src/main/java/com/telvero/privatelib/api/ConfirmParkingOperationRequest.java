/*
 * Builds the parking-confirmation body that Gson serializes under short JSON keys. The static
 * getRequest is the only way to get an instance. It takes the user and session id from
 * BaseSessionManager and the device identifiers from IntegraApp. It stamps the current device time
 * and copies the caller's amounts and dates. It then hands the 3DS and P2C details to helpers
 * inherited from BaseParkeaP2CRequest.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.IntegraApp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmParkingOperationRequest extends BaseParkeaP2CRequest {

    @SerializedName("p")
    public String plate;
    @SerializedName("g")
    public String parkingSector;
    @SerializedName("ad")
    public String tariffType;
    @SerializedName("sp")
    public String space;
    @SerializedName("parking_space")
    public String parkingSpace;

    @SerializedName("sts")
    public String streetSection;

    /**
     * Always set by getRequest from the device clock, never by the caller.
     */
    @SerializedName("d")
    public String date;
    @SerializedName("q")
    public int amount;
    @SerializedName("t")
    public int time;
    @SerializedName("postpay")
    public int postpay;
    @SerializedName("time_bal_used")
    public int timeBalanceUsed;
    /**
     * getRequest does not set gps, gpssel, actualgps or isGpsSelected, so they keep their Java
     * defaults unless assigned on the returned object.
     */
    @SerializedName("gps")
    public Location gps;
    @SerializedName("gpssel")
    public Location gpssel;
    @SerializedName("q_fee")
    public int serviceAmount;
    @SerializedName("q_vat")
    public int vatAmount;
    @SerializedName("q_total")
    public int totalAmount;

    @SerializedName("real_q")
    public int realQ;

    @SerializedName("actualgps")
    public Location actualgps;

    @SerializedName("isgpsselected")
    public boolean isGpsSelected;

    /**
     * The initializer gives 0, but getRequest always overwrites it with the caller's
     * showTariffInfo.
     */
    @SerializedName("madtarinfo")
    public int showTariffInfo = 0;

    @SerializedName("bd")
    public String initialDate;

    @SerializedName("ed")
    public String endDate;

    @SerializedName("isshopkeeperoperation")
    public int isShopKeeperOperation;

    @SerializedName("q_without_bon")
    public String quantityWithoutBonification;

    @SerializedName("Deeplinkurl")
    public String deepLinkURL;

    /**
     * Private so that instances come only from getRequest, which fills the session and device
     * fields.
     */
    private ConfirmParkingOperationRequest() {

    }

    /**
     * Fills every field from the arguments except the GPS ones. tariffId goes into tariffType and
     * isShopKeeperOperation is turned into 1 or 0. BaseSessionManager.session() must return a
     * session, because its userName and sessionId are read directly.
     */
    public static ConfirmParkingOperationRequest getRequest(String plate, String parkingSector, String tariffId,
                                                            String space, String parkingSpace, String streetSection, int amount, int serviceAmount, int vatAmount, int totalAmount,
                                                            int time, int postpay, int timeBalanceUsed, int realQ, String initialDate, String endDate, int showTariffInfo, boolean isShopKeeperOperation,
                                                            String quantityWithoutBonification, ThreeDSDetails threeDSDetails, ParkeaP2CDetails parkeaP2CDetails,
                                                            String deepLinkURL) {

        ConfirmParkingOperationRequest request = new ConfirmParkingOperationRequest();
        request.user = BaseSessionManager.session().userName;
        request.imei = IntegraApp.getImei();
        request.wifimac = IntegraApp.getWifiMac();
        request.sessionId = BaseSessionManager.session().sessionId;
        request.plate = plate;
        request.parkingSpace = parkingSpace;
        request.parkingSector = parkingSector;
        request.streetSection = streetSection;
        request.tariffType = tariffId;
        // Twelve digits with no separators: hour, minute and second, then day, month and two-digit
        // year, all in the device's default time zone.
        request.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        request.amount = amount;
        request.serviceAmount = serviceAmount;
        request.vatAmount = vatAmount;
        request.totalAmount = totalAmount;
        request.time = time;
        request.postpay = postpay;
        request.timeBalanceUsed = timeBalanceUsed;
        request.realQ = realQ;
        request.initialDate = initialDate;
        request.endDate = endDate;
        request.showTariffInfo = showTariffInfo;
        // The server key isshopkeeperoperation takes a number, so true becomes 1 and false becomes
        // 0.
        request.isShopKeeperOperation = isShopKeeperOperation ? 1 : 0;
        request.quantityWithoutBonification = quantityWithoutBonification;

        // A null or empty space leaves the field null rather than sending an empty string;
        // parkingSpace is copied as given.
        if(space != null && !space.isEmpty()){
            request.space = space;
        }

        request.deepLinkURL = deepLinkURL;

        // Runs after all plain fields are set; the two inherited helpers receive the 3DS and P2C
        // detail objects as passed in.
        request.fill3DSData(threeDSDetails);
        request.fillParkeaP2CData(parkeaP2CDetails);
        return request;
    }
}
