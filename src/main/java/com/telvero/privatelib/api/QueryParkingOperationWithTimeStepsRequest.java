/*
 * Builds the request for the tariff time steps of a parking operation through a single factory. It
 * copies plate, date, sector, tariff, street section and space, formats the start and end DateTime
 * values with DateTimeUtils.toString, and encodes the merchant flag as 1 or 0. The prebooking
 * periods and BSM ids pass through unchanged, and Gson writes every field under its short key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;

import org.joda.time.DateTime;

public class QueryParkingOperationWithTimeStepsRequest extends BaseRequest {
    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;

    @SerializedName("g")
    public String parkingSector;

    @SerializedName("ad")
    public String tariffType;

    @SerializedName("sts")
    public String streetSection;

    @SerializedName("parking_space")
    public String parkingSpace;

    @SerializedName("di")
    public String initialDate;

    @SerializedName("de")
    public String endDate;

    @SerializedName("isshopkeeperoperation")
    public int isShopKeeperOperation;

    /**
     * Both period objects are stored by reference, not copied, so any change the caller makes to
     * them later also shows in this request.
     */
    @SerializedName("periods")
    public QueryParkingPrebookingAvailabilityResponse.Periods periods;

    @SerializedName("periods_sel")
    public QueryParkingPrebookingAvailabilityResponse.Periods selectedPeriods;

    @SerializedName("BSMcityId")
    public String BSMcityId;

    @SerializedName("BSMconfigurationId")
    public String BSMconfigurationId;

    @SerializedName("BSMzoneTypeId")
    public String BSMzoneTypeId;

    @SerializedName("BSMsegmentId")
    public String BSMsegmentId;

    /**
     * Private, so every instance comes from getRequest.
     */
    private QueryParkingOperationWithTimeStepsRequest(){}

    /**
     * The parameter named date goes to d, while di and de go to initialDate and endDate; cityId,
     * configurationId, zoneTypeId and segmentId land in the BSM-prefixed fields.
     */
    public static QueryParkingOperationWithTimeStepsRequest getRequest(String plate, String date, String parkingSector,
                                                                       String tariffType, String streetSection, String parkingSpace,
                                                                       DateTime di, DateTime de, QueryParkingPrebookingAvailabilityResponse.Periods periods,
                                                                       QueryParkingPrebookingAvailabilityResponse.Periods selectedPeriods, boolean isShopKeeperOperation,
                                                                       String cityId, String configurationId, String zoneTypeId, String segmentId){

        QueryParkingOperationWithTimeStepsRequest request = new QueryParkingOperationWithTimeStepsRequest();
        request.plate = plate;
        request.date = date;
        request.parkingSector = parkingSector;
        request.tariffType = tariffType;
        request.streetSection = streetSection;
        request.parkingSpace = parkingSpace;
        request.initialDate = DateTimeUtils.toString(di);
        request.endDate = DateTimeUtils.toString(de);
        // true becomes 1 and false becomes 0 under the isshopkeeperoperation key.
        request.isShopKeeperOperation = isShopKeeperOperation? 1:0;
        request.periods = periods;
        request.selectedPeriods = selectedPeriods;
        request.BSMcityId = cityId;
        request.BSMconfigurationId = configurationId;
        request.BSMzoneTypeId = zoneTypeId;
        request.BSMsegmentId = segmentId;
        return request;
    }
}
