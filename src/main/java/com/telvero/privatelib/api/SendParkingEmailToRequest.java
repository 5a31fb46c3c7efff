/*
 * Builds a request to email a parking operation to a recipient. The factory takes the recipient
 * first and the operation id second, the reverse of the field order.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class SendParkingEmailToRequest extends BaseRequest {

    @SerializedName(value = "operationid")
    public String operationid;

    @SerializedName(value = "emailrecipient")
    public String emailrecipient;

    public static SendParkingEmailToRequest getRequest(final String emailrecipient, String operationid) {
        SendParkingEmailToRequest request = new SendParkingEmailToRequest();
        request.emailrecipient = emailrecipient;
        request.operationid = operationid;

        return request;
    }

}
