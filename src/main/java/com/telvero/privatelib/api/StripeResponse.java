/*
 * Card-payment result holding Stripe card and charge fields as plain strings. With no
 * SerializedName, Gson matches these field names exactly.
 */
package com.telvero.privatelib.api;

public class StripeResponse extends BaseCardResponse {

    public String cardPAN;
    public String cardToken;
    public String cardExpYear;
    public String cardExpMonth;
    public String cardScheme;
    public String chargeID;
    public String chargeDateTime;
    public String customerID;
}
