/*
 * Card-payment result with Transbank transaction, authorisation and card fields. With no
 * SerializedName, Gson expects JSON keys identical to these snake_case field names.
 */
package com.telvero.privatelib.api;

public class TransbankResponse extends BaseCardResponse {

    public String transbank_transaction_id;
    public String transbank_date_time_local_fmt;

    public String transbank_auth_code;
    public String transbank_reference;

    public String transbank_card_reference;
    public String transbank_card_hash;
    public String transbank_card_scheme;
    public String transbank_masked_card_number;
}
