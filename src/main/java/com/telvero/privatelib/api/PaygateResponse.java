/*
 * Holds the Paygate card values, including the card name, on top of BaseCardResponse. The fields
 * have capitalised names and no @SerializedName.
 */
package com.telvero.privatelib.api;

public class PaygateResponse extends BaseCardResponse{
public String  Paygate_reference;
public String  Paygate_auth_code;
public String  Paygate_card_hash;
public String  Paygate_card_reference;
public String  Paygate_card_scheme;
public String  Paygate_date_time_local_fmt;
public String  Paygate_masked_card_number;
public String  Paygate_transaction_id;
public String  Paygate_expires_end_month;
public String  Paygate_expires_end_year;
public String  Paygate_card_name;
}
