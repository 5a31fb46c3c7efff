/*
 * Gson fills these fields with the reply to a confirmed parking operation: the new balances, the
 * operation's dates and id, the 3DS URL, the card provider and user warnings.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmParkingOperationCommonResponse {

    @SerializedName("message")
    public String message;
    @SerializedName("newbal")
    public int newBalance;
    @SerializedName("new_time_bal")
    public int newTimeBalance;
    @SerializedName("ThreeDSURL")
    public String ThreeDSURL;
    @SerializedName("dexp")
    public String newEndDateTime;
    @SerializedName("d")
    public String operationDate;
    @SerializedName("di")
    public String operationStartDate;
    @SerializedName("operationid")
    public String operationId;
    @SerializedName("r")
    public int result;
    @SerializedName("NoticeChargesNow")
    public int NoticeChargesNow;
    @SerializedName("NoticeChargesNowLiteral")
    public String NoticeChargesNowLiteral;
    @SerializedName("cc_provider")
    public int ccProvider;
    @SerializedName("user_warnings")
    public QueryLoginCityResponse.UserWarnings userWarnings;

    /**
     * Boxed Integer, so a reply with no utc_offset leaves this null rather than 0, unlike the int
     * fields.
     */
    @SerializedName("utc_offset")
    public Integer utcOffset;

    @SerializedName("cityDatetime")
    public String cityDatetime;

    /**
     * The field name differs from its JSON key, showOutOfRateTimeMsg, so search by the key when
     * tracing server data.
     */
    @SerializedName("showOutOfRateTimeMsg")
    public int showStartDateMessage;
}
