/*
 * Holds card data returned from the IECISA gateway on top of BaseCardResponse: hash, token,
 * transaction ids, ticket number, auth code, charge time, expiry and PAN.
 */
package com.telvero.privatelib.api;

public class IecisaResponse extends BaseCardResponse {

    public String cardHash;
    public String cardToken;
    public String cardTransactionID;
    public String cardCFTransactionID;
    public String cardCFTicketNumber;
    public String cardCFAuthCode;
    public String chargeDateTime;
    public String cardExpirationDate;
    public String cardPAN;
}
