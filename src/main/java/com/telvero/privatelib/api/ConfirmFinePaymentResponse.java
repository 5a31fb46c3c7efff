/*
 * Gson maps the server's reply to a fine-payment confirmation onto these public fields through the
 * serialized key names.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmFinePaymentResponse {

    /**
     * Result code from the server's "r" key; because it is a primitive int, a reply without that
     * key leaves it at 0.
     */
    @SerializedName("r")
    public int result;

    @SerializedName("message")
    public String message;

    @SerializedName("ThreeDSURL")
    public String ThreeDSURL;

    @SerializedName("newbal")
    public int newbal;

    @SerializedName("cc_provider")
    public int ccProvider;

    @SerializedName("user_warnings")
    public QueryLoginCityResponse.UserWarnings userWarnings;
}
