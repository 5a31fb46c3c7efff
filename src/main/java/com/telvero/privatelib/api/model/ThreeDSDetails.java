package com.telvero.privatelib.api.model;

/**
 * Groups 3-D Secure result values from several payment gateways as plain public string fields,
 * with no methods. Each gateway has its own set of fields under the section comments. Nothing in
 * the class links or checks these fields, so every one stays null until a caller assigns it.
 */
public class ThreeDSDetails {


    // ------------------------------- BS Redsys ----------------------------------

    public String  bsredsysCres;

    public String  bsredsysMethodData;

    public String bsredsysPares;

    public String bsredsysTransId;

    // ------------------------------- Windcave ----------------------------------

    public String  windcaveCres;

    public String  windcaveMethodData;

    public String windcavePares;

    public String windcaveTransId;

    // -------------------------- MercadoPago 3DS  -------------------------------

    public String mercadopago_transaction_id;

    public String mercadopago_reference;

    public String mercadopago_card_reference;

    public String mercadopago_date_time_local_fmt;

    public  String mercadopago_card_hash;

    public String mercadopago_document_type;

    public String mercadopago_document_id;

    public String mercadopago_card_type;

    /**
     * Every value here is a String, even numeric ones such as the expiry month and year, the
     * installments and the CVV length. Callers therefore parse these values themselves.
     */
    public String mercadopago_expires_end_month;

    public String mercadopago_expires_end_year;

    public String mercadopago_card_scheme;

    public String mercadopago_installaments;

    public String mercadopago_cardid;

    public String mercadopago_token;

    public String mercadopago_masked_card_number;

    public String mercadopago_cvv_length;

    // -------------------------- Allsecure -------------------------------

    public  String allsecure_auth_code;

    /**
     * The Allsecure fields are separate from the other gateways' fields, so filling them changes
     * nothing in the MercadoPago or Stripe groups.
     */
    public String allsecure_reference;

    public String allsecure_transaction_id;

    public String allsecure_date_time_local_fmt;

    public String allsecure_eci;

    // --------------------- Stripe ----------------------------

    public String stripe_date_time_utc;

    public String stripe_transaction_id;

    // ------------------------------- Moneris ----------------------------------

    public String  monerisCavv;

    public String  monerisMd;

    public String monerisEci;

}
