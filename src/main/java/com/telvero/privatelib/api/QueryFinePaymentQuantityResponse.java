/*
 * Reply to the fine amount query: the ticket fields come from TicketDetails, this class adds a
 * result code and a city description, and it is marked Serializable.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.TicketDetails;

import java.io.Serializable;

public class QueryFinePaymentQuantityResponse extends TicketDetails implements Serializable {

    @SerializedName("r")
    public int result;

    @SerializedName("cityShortDesc")
    public String cityDescription;

}
