/*
 * Adds Allsecure card and transaction fields to the common card result. These fields have no
 * SerializedName, so Gson matches each JSON key to the exact field name, and renaming a field
 * breaks the mapping.
 */
package com.telvero.privatelib.api;

public class AllsecureResponse extends BaseCardResponse {

    public String allsecure_card_scheme;
    public String allsecure_card_reference;
    public String allsecure_card_hash;
    public String allsecure_masked_card_number;
    public String allsecure_expires_end_month;
    public String allsecure_expires_end_year;
    public String allsecure_transaction_id;
    public String allsecure_date_time_local_fmt;
    public String allsecure_reference;
    public String allsecure_auth_code;
    public String allsecure_eci;

}
