/*
 * Holds the three PayPal return values on top of BaseCardResponse.
 */
package com.telvero.privatelib.api;

public class PaypalResponse extends BaseCardResponse{
public String  paypal_paymentId;
public String  paypal_token;
public String  paypal_PayerID;
}
