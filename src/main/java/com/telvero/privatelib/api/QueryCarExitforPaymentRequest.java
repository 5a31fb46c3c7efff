/*
 * Builds the JSON body that asks what a car owes to leave an off-street zone; the zone, an
 * operation identifier with its type, and the plate identify it, and getRequest fills all fields
 * and timestamps the request.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

public class QueryCarExitforPaymentRequest extends BaseRequest{

    @SerializedName("g")
    public String offStreetZoneId;

    @SerializedName("ope_id")
    public String operationId;

    @SerializedName("ope_id_type")
    public int operationIdType;

    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;

    /**
     * The noSpSQRCode argument is stored as operationId under "ope_id"; a null operationIdType
     * throws NullPointerException at getValue(), and date is captured at build time.
     */
    public static QueryCarExitforPaymentRequest getRequest(String offStreetId, String noSpSQRCode, Enums.OffstreetCarOperationType operationIdType, String plate) {
        QueryCarExitforPaymentRequest qcefpRequest = new QueryCarExitforPaymentRequest();
        qcefpRequest.offStreetZoneId = offStreetId;
        qcefpRequest.operationId = noSpSQRCode;
        qcefpRequest.operationIdType = operationIdType.getValue();
        qcefpRequest.plate = plate;
        qcefpRequest.date = DateTimeUtils.getPlainDateTime();
        return qcefpRequest;
    }
}
