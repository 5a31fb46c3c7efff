/*
 * Card-payment result with Windcave card details, transaction and authorisation data, and 3-D
 * Secure values, all stored as strings.
 */
package com.telvero.privatelib.api;

public class WindcaveResponse extends BaseCardResponse {

    public String windcave_masked_card_number;
    public String windcave_card_reference;
    public String windcave_card_hash;
    public String windcave_card_scheme;
    public String windcave_expires_end_month;
    public String windcave_expires_end_year;

    public String windcave_transaction_id;
    public String windcave_date_time_local_fmt;
    public String windcave_auth_code;
    public String windcave_reference;
    public String windcave_auth_result;

    /**
     * These four 3-D Secure fields have no SerializedName, so they are keyed by their exact field
     * names.
     */
    public String windcave_3ds_pares;
    public String windcave_3ds_trans_id;
    public String windcave_3ds_methoddata;
    public String windcave_3ds_cres;
}
