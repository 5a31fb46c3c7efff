/*
 * Reply to the tariff query, holding the result code and an optional custom message. It implements
 * Serializable, so it can be stored whole in a Bundle or Intent.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryAvailableTariffsResponse implements Serializable {

    @SerializedName("custom_message")
    public String customMessage;

    /**
     * Response code
     */
    @SerializedName("r")
    public int resultCode;


}
