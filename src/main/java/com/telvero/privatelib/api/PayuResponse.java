/*
 * Holds the payu card values on top of BaseCardResponse. Note that ModifyCCDataNewUserRequest
 * fills its payu_cvc from a Bundle key named payu_cvd.
 */
package com.telvero.privatelib.api;

public class PayuResponse extends BaseCardResponse{
    public String  payu_reference;
    public String  payu_auth_code;
    public String  payu_card_hash;
    public String  payu_card_reference;
    public String  payu_card_scheme;
    public String  payu_date_time_local_fmt;
    public String  payu_masked_card_number;
    public String  payu_transaction_id;
    public String  payu_document_id;
    public String  payu_name;
    public String  payu_cvc;
}
