/*
 * Builds the card-registration request for a user who is still signing up, reusing the card fields
 * inherited from ChangeCardRequest. getRequest takes a Bundle produced by whichever payment flow
 * ran and copies every known provider key out of it. It combines those values with the account's
 * settings, a build-time timestamp and the signup_guid. Only keys present in the Bundle yield
 * values and the rest stay null, so this one class serves all providers.
 */
package com.telvero.privatelib.api;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

public class ModifyCCDataNewUserRequest extends ChangeCardRequest
{
    /**
     * Sign-up identifier. It is the only field this subclass adds to ChangeCardRequest.
     */
    @SerializedName("signup_guid")
    public String signup_guid;

    /**
     * cardData, creditCardProvider and account are dereferenced without checks, so a null for any
     * of them throws NullPointerException. ccchargedquantity is an Integer and a null is stored as
     * null.
     */
    public static ModifyCCDataNewUserRequest getRequest(Bundle cardData, Integer ccchargedquantity, Enums.CreditCardProvider creditCardProvider,UserAccount account, String signup_guid, int type)
    {
        ModifyCCDataNewUserRequest request = new ModifyCCDataNewUserRequest();

        // Only the enum's getValue() result is sent, not the enum itself.
        request.ccprovider = creditCardProvider.getValue();
        request.ccchargedquantity = ccchargedquantity;
        // These three values are read from account when the request is built, so later changes to
        // the account are not reflected in this request.
        request.autamo = account._autamo;
        request.autbelow = account._autbelow;
        request.autrech = account._autrecharge;
        // The timestamp records when the request object is built, not when it is sent.
        request.date = DateTimeUtils.getPlainDateTime();
        request.signup_guid = signup_guid;
        // sessionId is cleared explicitly and the account email goes in user. The call therefore
        // identifies the user by account and signup_guid instead of a session.
        request.sessionId = null;
        request.user= account.email;

        //For each one of the payment methods
        request.ekashu_auto_confirm = cardData.getString("ekashu_auto_confirm");
        // Bundle.getString returns null for an absent key, so a Bundle from one provider fills
        // only that provider's group and leaves every other group null. Lookups are
        // case-sensitive, so each key must match exactly the spelling written here.
        request.ekashu_duplicate_check = cardData.getString("ekashu_duplicate_check");
        request.ekashu_reference = cardData.getString("ekashu_reference");
        request.ekashu_auth_code = cardData.getString("ekashu_auth_code");
        request.ekashu_auth_result = cardData.getString("ekashu_auth_result");
        request.ekashu_card_hash = cardData.getString("ekashu_card_hash");
        request.ekashu_card_reference = cardData.getString("ekashu_card_reference");
        request.ekashu_card_scheme = cardData.getString("ekashu_card_scheme");
        request.ekashu_date_time_local_fmt = cardData.getString("ekashu_date_time_local_fmt");
        request.ekashu_masked_card_number = cardData.getString("ekashu_masked_card_number");
        request.ekashu_transaction_id = cardData.getString("ekashu_transaction_id");
        request.ekashu_expires_end_month = cardData.getString("ekashu_expires_end_month");
        request.ekashu_expires_end_year = cardData.getString("ekashu_expires_end_year");

        // In the stripe group, each Bundle key is identical to the field name it fills.
        request.stripe_customer_id = cardData.getString("stripe_customer_id");
        request.stripe_card_reference = cardData.getString("stripe_card_reference");
        request.stripe_card_scheme = cardData.getString("stripe_card_scheme");
        request.stripe_masked_card_number = cardData.getString("stripe_masked_card_number");
        request.stripe_expires_end_month = cardData.getString("stripe_expires_end_month");
        request.stripe_expires_end_year = cardData.getString("stripe_expires_end_year");
        request.stripe_transaction_id = cardData.getString("stripe_transaction_id");
        request.stripe_date_time_utc = cardData.getString("stripe_date_time_utc");

        // The iecisa fields have mixed-case names, but most of their Bundle keys are lower case;
        // for example, iecisa_CF_TicketNumber is read from iecisa_cf_ticket_number.
        request.iecisa_CF_TicketNumber = cardData.getString("iecisa_cf_ticket_number");
        request.iecisa_CF_AuthCode = cardData.getString("iecisa_cf_auth_code");
        request.iecisa_CF_Result = cardData.getString("iecisa_cf_result");
        request.iecisa_CF_TransactionID = cardData.getString("iecisa_cf_transaction_id");
        request.iecisa_TransactionID = cardData.getString("iecisa_transaction_id");
        // The token is read from the key iecisa_cf_tokent, spelled exactly this way. A Bundle that
        // holds the token under any other key leaves iecisa_CF_Token null.
        request.iecisa_CF_Token = cardData.getString("iecisa_cf_tokent");
        request.iecisa_CF_PAN = cardData.getString("iecisa_cf_pan");
        request.iecisa_GatewayDate = cardData.getString("iecisa_gateway_date");
        request.iecisa_CF_ExpirationDate = cardData.getString("iecisa_cf_expiration_date");
        // Unlike the other iecisa keys, this key keeps the mixed-case spelling iecisa_CF_CardHash.
        request.iecisa_CF_CardHash = cardData.getString("iecisa_CF_CardHash");

        // The moneris group adds the cardholder name. It does not copy the moneris_md,
        // moneris_cavv or moneris_eci values that MonerisResponse carries.
        request.moneris_reference = cardData.getString("moneris_reference");
        request.moneris_auth_code = cardData.getString("moneris_auth_code");
        request.moneris_auth_result = cardData.getString("moneris_auth_result");
        request.moneris_card_hash = cardData.getString("moneris_card_hash");
        request.moneris_card_reference = cardData.getString("moneris_card_reference");
        request.moneris_card_scheme = cardData.getString("moneris_card_scheme");
        request.moneris_date_time_local_fmt = cardData.getString("moneris_date_time_local_fmt");
        request.moneris_masked_card_number = cardData.getString("moneris_masked_card_number");
        request.moneris_transaction_id = cardData.getString("moneris_transaction_id");
        request.moneris_expires_end_month = cardData.getString("moneris_expires_end_month");
        request.moneris_expires_end_year = cardData.getString("moneris_expires_end_year");
        request.moneris_cardholder_name = cardData.getString("moneris_cardholder_name");

        // Neither the transbank group nor the payu group reads an auth_result or any expiry month
        // or year.
        request.transbank_reference = cardData.getString("transbank_reference");
        request.transbank_auth_code = cardData.getString("transbank_auth_code");
        request.transbank_card_hash = cardData.getString("transbank_card_hash");
        request.transbank_card_reference = cardData.getString("transbank_card_reference");
        request.transbank_card_scheme = cardData.getString("transbank_card_scheme");
        request.transbank_date_time_local_fmt = cardData.getString("transbank_date_time_local_fmt");
        request.transbank_masked_card_number = cardData.getString("transbank_masked_card_number");
        request.transbank_transaction_id = cardData.getString("transbank_transaction_id");

        request.payu_reference = cardData.getString("payu_reference");
        request.payu_auth_code = cardData.getString("payu_auth_code");
        request.payu_card_hash = cardData.getString("payu_card_hash");
        request.payu_card_reference = cardData.getString("payu_card_reference");
        request.payu_card_scheme = cardData.getString("payu_card_scheme");
        request.payu_date_time_local_fmt = cardData.getString("payu_date_time_local_fmt");
        request.payu_masked_card_number = cardData.getString("payu_masked_card_number");
        request.payu_transaction_id = cardData.getString("payu_transaction_id");
        request.payu_name = cardData.getString("payu_name");
        request.payu_document_id = cardData.getString("payu_document_id");
        // payu_cvc is filled from the key payu_cvd, not from a key named payu_cvc.
        request.payu_cvc = cardData.getString("payu_cvd");

        request.bsredsys_reference = cardData.getString("bsredsys_reference");
        request.bsredsys_auth_code = cardData.getString("bsredsys_auth_code");
        request.bsredsys_auth_result = cardData.getString("bsredsys_auth_result");
        request.bsredsys_card_hash = cardData.getString("bsredsys_card_hash");
        request.bsredsys_card_reference = cardData.getString("bsredsys_card_reference");
        request.bsredsys_card_scheme = cardData.getString("bsredsys_card_scheme");
        request.bsredsys_date_time_local_fmt = cardData.getString("bsredsys_date_time_local_fmt");
        request.bsredsys_masked_card_number = cardData.getString("bsredsys_masked_card_number");
        request.bsredsys_transaction_id = cardData.getString("bsredsys_transaction_id");
        request.bsredsys_expires_end_month = cardData.getString("bsredsys_expires_end_month");
        request.bsredsys_expires_end_year = cardData.getString("bsredsys_expires_end_year");

        // paysafe_zip is the only postal-code value this method reads from the Bundle.
        request.paysafe_reference = cardData.getString("paysafe_reference");
        request.paysafe_auth_code = cardData.getString("paysafe_auth_code");
        request.paysafe_auth_result = cardData.getString("paysafe_auth_result");
        request.paysafe_card_hash = cardData.getString("paysafe_card_hash");
        request.paysafe_card_reference = cardData.getString("paysafe_card_reference");
        request.paysafe_card_scheme = cardData.getString("paysafe_card_scheme");
        request.paysafe_date_time_local_fmt = cardData.getString("paysafe_date_time_local_fmt");
        request.paysafe_masked_card_number = cardData.getString("paysafe_masked_card_number");
        request.paysafe_transaction_id = cardData.getString("paysafe_transaction_id");
        request.paysafe_expires_end_month = cardData.getString("paysafe_expires_end_month");
        request.paysafe_expires_end_year = cardData.getString("paysafe_expires_end_year");
        request.paysafe_zip = cardData.getString("paysafe_zip");

        // With fourteen keys, the mercadopago group is the largest, adding card type, document id
        // and type, installments and CVV length. mercadopago_installaments is both the field and
        // the key spelling.
        request.mercadopago_card_reference = cardData.getString("mercadopago_card_reference");
        request.mercadopago_card_hash = cardData.getString("mercadopago_card_hash");
        request.mercadopago_card_scheme = cardData.getString("mercadopago_card_scheme");
        request.mercadopago_card_type = cardData.getString("mercadopago_card_type");
        request.mercadopago_masked_card_number = cardData.getString("mercadopago_masked_card_number");
        request.mercadopago_expires_end_month = cardData.getString("mercadopago_expires_end_month");
        request.mercadopago_expires_end_year = cardData.getString("mercadopago_expires_end_year");
        request.mercadopago_date_time_local_fmt = cardData.getString("mercadopago_date_time_local_fmt");
        request.mercadopago_reference = cardData.getString("mercadopago_reference");
        request.mercadopago_document_id = cardData.getString("mercadopago_document_id");
        request.mercadopago_document_type = cardData.getString("mercadopago_document_type");
        request.mercadopago_installaments = cardData.getString("mercadopago_installaments");
        request.mercadopago_transaction_id = cardData.getString("mercadopago_transaction_id");
        request.mercadopago_cvv_length = cardData.getString("mercadopago_cvv_length");

        request.paymaya_card_hash = cardData.getString("paymaya_card_hash");
        request.paymaya_card_reference = cardData.getString("paymaya_card_reference");
        request.paymaya_card_scheme = cardData.getString("paymaya_card_scheme");
        request.paymaya_masked_card_number = cardData.getString("paymaya_masked_card_number");
        request.paymaya_expires_end_month = cardData.getString("paymaya_expires_end_month");
        request.paymaya_expires_end_year = cardData.getString("paymaya_expires_end_year");
        request.paymaya_transaction_id = cardData.getString("paymaya_transaction_id");
        request.paymaya_date_time_local_fmt = cardData.getString("paymaya_date_time_local_fmt");
        request.paymaya_reference = cardData.getString("paymaya_reference");
        request.paymaya_auth_code = cardData.getString("paymaya_auth_code");

        request.windcave_reference = cardData.getString("windcave_reference");
        request.windcave_auth_code = cardData.getString("windcave_auth_code");
        request.windcave_auth_result = cardData.getString("windcave_auth_result");
        request.windcave_card_hash = cardData.getString("windcave_card_hash");
        request.windcave_card_reference = cardData.getString("windcave_card_reference");
        request.windcave_card_scheme = cardData.getString("windcave_card_scheme");
        request.windcave_date_time_local_fmt = cardData.getString("windcave_date_time_local_fmt");
        request.windcave_masked_card_number = cardData.getString("windcave_masked_card_number");
        request.windcave_transaction_id = cardData.getString("windcave_transaction_id");
        request.windcave_expires_end_month = cardData.getString("windcave_expires_end_month");
        request.windcave_expires_end_year = cardData.getString("windcave_expires_end_year");

        // type is sent as subscription_type with no range check.
        request.subscription_type = type;

        return request;
    }
}
