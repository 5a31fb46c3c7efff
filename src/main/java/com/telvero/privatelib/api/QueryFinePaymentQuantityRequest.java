/*
 * Builds the request for the amount due on a fine, identified by fine number, plate and city, with
 * a local timestamp; the private constructor leaves getRequest as the only way for outside code to
 * create one.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class QueryFinePaymentQuantityRequest extends BaseRequest {

    private QueryFinePaymentQuantityRequest() {
    }

    @SerializedName("f")
    public String fineNumber;

    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;

    @SerializedName("cityID")
    public Integer cityId;

    public static QueryFinePaymentQuantityRequest getRequest(String fineNumber, String plate, int cityId) {

        QueryFinePaymentQuantityRequest queryRequest = new QueryFinePaymentQuantityRequest();
        queryRequest.fineNumber = fineNumber;
        queryRequest.plate = plate;
        queryRequest.cityId = cityId;

        // The timestamp is written time first: a two-digit 24-hour hour, minutes and seconds, then
        // day, month and two-digit year, 12 digits in all, in the default time zone used by new
        // DateTime().
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("HHmmssddMMyy");
        DateTime dt = new DateTime();

        queryRequest.date = dtfOut.print(dt);

        return queryRequest;
    }
}
