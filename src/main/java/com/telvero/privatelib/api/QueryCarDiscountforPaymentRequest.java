/*
 * Builds the JSON body for querying a discount against an off-street car operation; getRequest
 * fills every field, and Gson writes each one under its short @SerializedName key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

public class QueryCarDiscountforPaymentRequest extends BaseRequest{

    @SerializedName("g")
    public String offStreetZoneId;

    @SerializedName("ope_id")
    public String operationId;

    @SerializedName("ope_id_type")
    public int operationIdType;

    @SerializedName("dc_id")
    public String discountId;

    @SerializedName("d")
    public String date;


    /**
     * operationIdType is stored as its getValue() int, so a null enum throws NullPointerException
     * here; date comes from DateTimeUtils.getPlainDateTime() when the request is built, so build
     * it just before sending.
     */
    public static QueryCarDiscountforPaymentRequest getRequest(String offStreetId, String operationId, Enums.OffstreetCarOperationType operationIdType, String discountId) {
        QueryCarDiscountforPaymentRequest qcdfpRequest = new QueryCarDiscountforPaymentRequest();
        qcdfpRequest.offStreetZoneId = offStreetId;
        qcdfpRequest.operationId = operationId;
        qcdfpRequest.operationIdType = operationIdType.getValue();
        qcdfpRequest.discountId = discountId;
        qcdfpRequest.date = DateTimeUtils.getPlainDateTime();
        return qcdfpRequest;
    }
}
