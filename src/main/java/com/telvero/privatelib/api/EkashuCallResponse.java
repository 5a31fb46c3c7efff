/*
 * Card-call result whose fields have no annotations, so Gson matches JSON keys to the exact field
 * names.
 */
package com.telvero.privatelib.api;

public class EkashuCallResponse extends BaseCardResponse{

    public String ekashu_card_reference;
    public String ekashu_card_scheme;
    public String ekashu_card_hash;
    public String ekashu_masked_card_number;
    public String ekashu_expires_end_month;
    public String ekashu_expires_end_year;
    public String ekashu_auth_result;
    public String ekashu_auth_code;
    public String ekashu_reference;
    public String ekashu_transaction_id;
    public String ekashu_date_time_local_fmt;
}
