/*
 * Holds the moneris card values on top of BaseCardResponse. None of these fields has a
 * @SerializedName, so any name-based mapping of them depends on these exact field names.
 */
package com.telvero.privatelib.api;

public class MonerisResponse extends BaseCardResponse{
    public String  moneris_reference;
    public String  moneris_auth_code;
    public String  moneris_auth_result;
    public String  moneris_card_hash;
    public String  moneris_card_reference;
    public String  moneris_card_scheme;
    public String  moneris_date_time_local_fmt;
    public String  moneris_masked_card_number;
    public String  moneris_transaction_id;
    public String  moneris_expires_end_month;
    public String  moneris_expires_end_year;
    public String  moneris_cardholder_name;
    /**
     * These three values are not among the keys that ModifyCCDataNewUserRequest reads from its
     * Bundle.
     */
    public String moneris_md;
    public String moneris_cavv;
    public String moneris_eci;
}
