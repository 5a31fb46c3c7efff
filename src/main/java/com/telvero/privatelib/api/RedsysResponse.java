/*
 * Plain holder for card-payment result fields, extending BaseCardResponse. With no
 * @SerializedName, a name-based mapper such as Gson's default matches these exact Java names, so
 * renaming a field changes the key it reads.
 */
package com.telvero.privatelib.api;

public class RedsysResponse extends BaseCardResponse {

    public String bsredsys_masked_card_number;
    public String bsredsys_card_hash;
    public String bsredsys_card_reference;
    public String bsredsys_auth_result;
    public String bsredsys_auth_code;
    public String bsredsys_transaction_id;
    public String bsredsys_reference;
    public String bsredsys_expires_end_month;
    public String bsredsys_expires_end_year;
    public String bsredsys_card_scheme;

    /**
     * 3-D Secure related values, kept as raw strings like the rest.
     */
    public String bsredsys_3ds_methoddata;
    public String bsredsys_3ds_trans_id;
    public String bsredsys_3ds_pares;
    public String bsredsys_3ds_cres;
    public String bsredsys_date_time_local_fmt;

}
