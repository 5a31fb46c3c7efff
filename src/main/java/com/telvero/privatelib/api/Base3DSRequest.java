/*
 * Extends the common request with 3-D Secure and card-payment values for several gateways:
 * Moneris, Redsys, Mercado Pago, Stripe and Allsecure, each under its own snake_case wire key. A
 * caller builds a subclass request and then calls fill3DSData with the ThreeDSDetails from
 * authentication, which copies every value across in one pass. Any value left null in the details
 * stays null here, and Gson omits it from the JSON by default.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ThreeDSDetails;

public class Base3DSRequest extends BaseRequest {

    /**
     * Moneris values, copied from ThreeDSDetails.monerisMd, monerisCavv and monerisEci.
     */
    @SerializedName("moneris_md")
    public String monerisMD;
    @SerializedName("moneris_cavv")
    public String monerisCavv;
    @SerializedName("moneris_eci")
    public String monerisEci;

    /**
     * The Redsys wire keys carry a 3ds segment (bsredsys_3ds_...) that the Java names drop, so
     * match these fields by their SerializedName, not by the field name.
     */
    @SerializedName("bsredsys_3ds_trans_id")
    public String bsredsysTransId;
    @SerializedName("bsredsys_3ds_pares")
    public String bsredsysPares;
    @SerializedName("bsredsys_3ds_cres")
    public String bsredsysCres;
    @SerializedName("bsredsys_3ds_methoddata")
    public String bsredsysMethodData;

    /**
     * Every Mercado Pago value is a String, including expiry month, year, installments and CVV
     * length, so values pass through without any numeric parsing.
     */
    @SerializedName("mercadopago_cardid")
    public String mercadoPagoCardId;
    @SerializedName("mercadopago_token")
    public String mercadoPagoToken;
    @SerializedName("mercadopago_card_reference")
    public String mercadoPagoCardReference;
    @SerializedName("mercadopago_card_hash")
    public String mercadoPagoCardHash;
    @SerializedName("mercadopago_card_scheme")
    public String mercadoPagoCardScheme;
    @SerializedName("mercadopago_card_type")
    public String mercadoPagoCardType;
    @SerializedName("mercadopago_masked_card_number")
    public String mercadoPagoMaskedCardNumber;
    @SerializedName("mercadopago_expires_end_month")
    public String mercadoPagoExpiresEndMonth;
    @SerializedName("mercadopago_expires_end_year")
    public String mercadoPagoExpiresEndYear;
    @SerializedName("mercadopago_date_time_local_fmt")
    public String mercadoPagoDateTimeLocalFmt;
    @SerializedName("mercadopago_reference")
    public String mercadoPagoReference;
    @SerializedName("mercadopago_document_id")
    public String mercadoPagoDocumentId;
    @SerializedName("mercadopago_document_type")
    public String mercadoPagoDocumentType;
    @SerializedName("mercadopago_installaments")
    public String mercadoPagoInstallaments;
    @SerializedName("mercadopago_transaction_id")
    public String mercadoPagoTransactionId;
    @SerializedName("mercadopago_cvv_length")
    public String mercadoPagoCVVLength;



    @SerializedName("stripe_transaction_id")
    public String stripeTransactionId;
    @SerializedName("stripe_date_time_utc")
    public String stripeDateTimeUTC;

    /**
     * The Allsecure fields keep snake_case Java names that match both their wire keys and the
     * ThreeDSDetails fields they are copied from.
     */
    @SerializedName("allsecure_date_time_local_fmt")
    public String allsecure_date_time_local_fmt;
    @SerializedName("allsecure_reference")
    public String allsecure_reference;
    @SerializedName("allsecure_transaction_id")
    public String allsecure_transaction_id;
    @SerializedName("allsecure_auth_code")
    public String allsecure_auth_code;
    @SerializedName("allsecure_eci")
    public String allsecure_eci;

    /**
     * Overwrites every gateway field with the value from the details, including null, so values
     * set earlier are lost. A null argument leaves the request unchanged.
     */
    public void fill3DSData(ThreeDSDetails threeDsDetails) {
        if (threeDsDetails==null) {
            return;
        }
        monerisMD = threeDsDetails.monerisMd;
        monerisCavv = threeDsDetails.monerisCavv;
        monerisEci = threeDsDetails.monerisEci;
        bsredsysTransId = threeDsDetails.bsredsysTransId;
        bsredsysPares = threeDsDetails.bsredsysPares;
        bsredsysCres = threeDsDetails.bsredsysCres;
        bsredsysMethodData = threeDsDetails.bsredsysMethodData;
        mercadoPagoCardId = threeDsDetails.mercadopago_cardid;
        mercadoPagoToken = threeDsDetails.mercadopago_token;
        mercadoPagoCardReference = threeDsDetails.mercadopago_card_reference;
        mercadoPagoCardHash = threeDsDetails.mercadopago_card_hash;
        mercadoPagoCardScheme = threeDsDetails.mercadopago_card_scheme;
        mercadoPagoCardType = threeDsDetails.mercadopago_card_type;
        mercadoPagoMaskedCardNumber = threeDsDetails.mercadopago_masked_card_number;
        mercadoPagoExpiresEndMonth = threeDsDetails.mercadopago_expires_end_month;
        mercadoPagoExpiresEndYear = threeDsDetails.mercadopago_expires_end_year;
        mercadoPagoDateTimeLocalFmt = threeDsDetails.mercadopago_date_time_local_fmt;
        mercadoPagoReference = threeDsDetails.mercadopago_reference;
        mercadoPagoDocumentId = threeDsDetails.mercadopago_document_id;
        mercadoPagoDocumentType = threeDsDetails.mercadopago_document_type;
        mercadoPagoInstallaments = threeDsDetails.mercadopago_installaments;
        mercadoPagoTransactionId = threeDsDetails.mercadopago_transaction_id;
        mercadoPagoCVVLength = threeDsDetails.mercadopago_cvv_length;

        // No field is assigned twice in this method, so reordering the gateway blocks does not
        // change the result.
        stripeTransactionId = threeDsDetails.stripe_transaction_id;
        stripeDateTimeUTC = threeDsDetails.stripe_date_time_utc;

        allsecure_date_time_local_fmt = threeDsDetails.allsecure_date_time_local_fmt;
        allsecure_reference = threeDsDetails.allsecure_reference;
        allsecure_transaction_id = threeDsDetails.allsecure_transaction_id;
        allsecure_auth_code = threeDsDetails.allsecure_auth_code;
        allsecure_eci = threeDsDetails.allsecure_eci;
    }
}
