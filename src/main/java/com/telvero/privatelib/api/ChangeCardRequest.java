/*
 * Holds the JSON body for changing a user's payment card, mapped by Gson: a provider code, a
 * charged quantity, the account values autamo, autbelow and autrech, a build timestamp and the
 * subscription type, then one block of card and transaction fields per gateway prefix. The static
 * getRequest factory fills the common part from its arguments and the UserAccount, then copies
 * every gateway block from an Android Bundle by string key. The provider does not choose a block,
 * so the Bundle's contents alone decide which gateway fields carry values, and the rest stay null.
 * JSON names come from the SerializedName annotations, or from the field name itself where none is
 * given.
 */
package com.telvero.privatelib.api;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

/**
 * Gson also serializes fields inherited from BaseRequest, so this body carries whatever the parent
 * declares along with these.
 */
public class ChangeCardRequest extends BaseRequest {

	/**
	 * Carries the numeric code from Enums.CreditCardProvider.getValue(). It has no SerializedName,
	 * so Gson uses the field name as the key unless a field naming policy is set. As a primitive
	 * int it is always written, as 0 if never set.
	 */
	public int ccprovider;

	/**
	 * The three account values default to 0, so an instance made with the plain constructor still
	 * sends numbers. getRequest overwrites all three from UserAccount, so the defaults matter only
	 * outside the factory.
	 */
	@SerializedName("autrech")
	public Integer autrech = 0;

	@SerializedName("autbelow")
	public Integer autbelow = 0;

	@SerializedName("autamo")
	public Integer autamo = 0;

	/**
	 * Set from DateTimeUtils.getPlainDateTime() inside getRequest, so it records when the object
	 * was built, not when it is sent; a request that is kept and sent again later keeps the first
	 * time.
	 */
	@SerializedName("date")
	public String date;
	
	/**
	 * Boxed Integer, so it can be null, and Gson then leaves it out unless null serialization is
	 * enabled; requests from getRequest always have it set.
	 */
	@SerializedName("subscription_type")
	public Integer subscription_type;

	// Charge quantity
	public Integer ccchargedquantity;

	// Ekashu
	@SerializedName("ekashu_auto_confirm")
	public String ekashu_auto_confirm;

	/**
	 * Every gateway field from here down is a String copied as is from the Bundle. getRequest
	 * neither parses nor checks them, so formats such as expiry month and year are whatever the
	 * producer stored.
	 */
	@SerializedName("ekashu_duplicate_check")
	public String ekashu_duplicate_check;

	/**
	 * Protected while its siblings are public. Gson reads fields by reflection whatever their
	 * access, so it is still sent, but outside this package only a subclass or getRequest can set
	 * it.
	 */
	@SerializedName("ekashu_reference")
	protected String ekashu_reference;

	@SerializedName("ekashu_auth_code")
	public String ekashu_auth_code;

	@SerializedName("ekashu_auth_result")
	public String ekashu_auth_result;

	@SerializedName("ekashu_card_hash")
	public String ekashu_card_hash;

	@SerializedName("ekashu_card_reference")
	public String ekashu_card_reference;

	@SerializedName("ekashu_card_scheme")
	public String ekashu_card_scheme;

	@SerializedName("ekashu_date_time_local_fmt")
	public String ekashu_date_time_local_fmt;

	@SerializedName("ekashu_masked_card_number")
	public String ekashu_masked_card_number;

	@SerializedName("ekashu_transaction_id")
	public String ekashu_transaction_id;

	/**
	 * Expiry travels as separate month and year strings here and in most groups; the iecisa_ group
	 * sends a single iecisa_CF_ExpirationDate instead.
	 */
	@SerializedName("ekashu_expires_end_month")
	public String ekashu_expires_end_month;

	@SerializedName("ekashu_expires_end_year")
	public String ekashu_expires_end_year;

	// Stripe
	@SerializedName("stripe_customer_id")
	public String stripe_customer_id;

	/**
	 * The stripe_ group has no auth code, auth result or card hash. It is the only group with a
	 * customer id, and its timestamp field is named for UTC rather than the _date_time_local_fmt
	 * used elsewhere.
	 */
	@SerializedName("stripe_card_reference")
	public String stripe_card_reference;

	@SerializedName("stripe_card_scheme")
	public String stripe_card_scheme;

	@SerializedName("stripe_masked_card_number")
	public String stripe_masked_card_number;

	@SerializedName("stripe_expires_end_month")
	public String stripe_expires_end_month;

	@SerializedName("stripe_expires_end_year")
	public String stripe_expires_end_year;

	@SerializedName("stripe_transaction_id")
	public String stripe_transaction_id;

	@SerializedName("stripe_date_time_utc")
	public String stripe_date_time_utc;

	// iECISA
	@SerializedName("iecisa_CF_TicketNumber")
	public String iecisa_CF_TicketNumber;

	/**
	 * The iecisa_ fields use mixed-case JSON names, but getRequest reads them from separate
	 * lowercase Bundle keys. For example, iecisa_CF_TicketNumber comes from
	 * iecisa_cf_ticket_number and iecisa_TransactionID from iecisa_transaction_id, so a Bundle
	 * written with the JSON names leaves them null.
	 */
	@SerializedName("iecisa_CF_AuthCode")
	public String iecisa_CF_AuthCode;

	@SerializedName("iecisa_CF_Result")
	public String iecisa_CF_Result;

	@SerializedName("iecisa_CF_TransactionID")
	public String iecisa_CF_TransactionID;

	@SerializedName("iecisa_TransactionID")
	public String iecisa_TransactionID;

	/**
	 * Filled from the Bundle key iecisa_cf_tokent, which whatever writes the Bundle must match
	 * exactly.
	 */
	@SerializedName("iecisa_CF_Token")
	public String iecisa_CF_Token;

	@SerializedName("iecisa_CF_PAN")
	public String iecisa_CF_PAN;

	/**
	 * iecisa_GatewayDate takes the place of the _date_time_local_fmt field that other groups
	 * carry.
	 */
	@SerializedName("iecisa_GatewayDate")
	public String iecisa_GatewayDate;

	@SerializedName("iecisa_CF_ExpirationDate")
	public String iecisa_CF_ExpirationDate;

	@SerializedName("iecisa_CF_CardHash")
	public String iecisa_CF_CardHash;

	// Moneris
	@SerializedName("moneris_reference")
	public String moneris_reference;

	/**
	 * The moneris_ fields repeat ekashu's names, except ekashu_auto_confirm and
	 * ekashu_duplicate_check, and add moneris_cardholder_name. These eleven shared names recur in
	 * later groups: reference, auth code and result, card hash, card reference and scheme, local
	 * time, masked number, transaction id, and expiry month and year.
	 */
	@SerializedName("moneris_auth_code")
	public String moneris_auth_code;

	@SerializedName("moneris_auth_result")
	public String moneris_auth_result;

	@SerializedName("moneris_card_hash")
	public String moneris_card_hash;

	@SerializedName("moneris_card_reference")
	public String moneris_card_reference;

	@SerializedName("moneris_card_scheme")
	public String moneris_card_scheme;

	@SerializedName("moneris_date_time_local_fmt")
	public String moneris_date_time_local_fmt;

	@SerializedName("moneris_masked_card_number")
	public String moneris_masked_card_number;

	@SerializedName("moneris_transaction_id")
	public String moneris_transaction_id;

	@SerializedName("moneris_expires_end_month")
	public String moneris_expires_end_month;

	@SerializedName("moneris_expires_end_year")
	public String moneris_expires_end_year;

	@SerializedName("moneris_cardholder_name")
	public String moneris_cardholder_name;

	// Transbank
	@SerializedName("transbank_reference")
	public String transbank_reference;

	/**
	 * transbank_ keeps only eight of those shared names, with no auth result and no expiry fields,
	 * so no expiry can be sent for this group.
	 */
	@SerializedName("transbank_auth_code")
	public String transbank_auth_code;

	@SerializedName("transbank_card_hash")
	public String transbank_card_hash;

	@SerializedName("transbank_card_reference")
	public String transbank_card_reference;

	@SerializedName("transbank_card_scheme")
	public String transbank_card_scheme;

	@SerializedName("transbank_date_time_local_fmt")
	public String transbank_date_time_local_fmt;

	@SerializedName("transbank_masked_card_number")
	public String transbank_masked_card_number;

	@SerializedName("transbank_transaction_id")
	public String transbank_transaction_id;

	// PayU
	@SerializedName("payu_reference")
	public String payu_reference;

	/**
	 * payu_ has the same eight names as transbank_, plus a name, a document id and payu_cvc.
	 */
	@SerializedName("payu_auth_code")
	public String payu_auth_code;

	@SerializedName("payu_card_hash")
	public String payu_card_hash;

	@SerializedName("payu_card_reference")
	public String payu_card_reference;

	@SerializedName("payu_card_scheme")
	public String payu_card_scheme;

	@SerializedName("payu_date_time_local_fmt")
	public String payu_date_time_local_fmt;

	@SerializedName("payu_masked_card_number")
	public String payu_masked_card_number;

	@SerializedName("payu_transaction_id")
	public String payu_transaction_id;

	@SerializedName("payu_name")
	public String payu_name;

	@SerializedName("payu_document_id")
	public String payu_document_id;

	/**
	 * Read from the Bundle key payu_cvd, not payu_cvc, so the producer must use that key while the
	 * JSON still goes out as payu_cvc.
	 */
	@SerializedName("payu_cvc")
	public String payu_cvc;

	/**
	 * bsredsys_ follows the full eleven-name layout described at the moneris_ fields, under its
	 * own prefix.
	 */
	@SerializedName("bsredsys_reference")
	public String bsredsys_reference;

	@SerializedName("bsredsys_auth_code")
	public String bsredsys_auth_code;

	@SerializedName("bsredsys_auth_result")
	public String bsredsys_auth_result;

	@SerializedName("bsredsys_card_hash")
	public String bsredsys_card_hash;

	@SerializedName("bsredsys_card_reference")
	public String bsredsys_card_reference;

	@SerializedName("bsredsys_card_scheme")
	public String bsredsys_card_scheme;

	@SerializedName("bsredsys_date_time_local_fmt")
	public String bsredsys_date_time_local_fmt;

	@SerializedName("bsredsys_masked_card_number")
	public String bsredsys_masked_card_number;

	@SerializedName("bsredsys_transaction_id")
	public String bsredsys_transaction_id;

	@SerializedName("bsredsys_expires_end_month")
	public String bsredsys_expires_end_month;

	@SerializedName("bsredsys_expires_end_year")
	public String bsredsys_expires_end_year;

	// Paysafe
	@SerializedName("paysafe_reference")
	public String paysafe_reference;

	/**
	 * paysafe_ repeats that eleven-name layout and adds paysafe_zip.
	 */
	@SerializedName("paysafe_auth_code")
	public String paysafe_auth_code;

	@SerializedName("paysafe_auth_result")
	public String paysafe_auth_result;

	@SerializedName("paysafe_card_hash")
	public String paysafe_card_hash;

	@SerializedName("paysafe_card_reference")
	public String paysafe_card_reference;

	@SerializedName("paysafe_card_scheme")
	public String paysafe_card_scheme;

	@SerializedName("paysafe_date_time_local_fmt")
	public String paysafe_date_time_local_fmt;

	@SerializedName("paysafe_masked_card_number")
	public String paysafe_masked_card_number;

	@SerializedName("paysafe_transaction_id")
	public String paysafe_transaction_id;

	@SerializedName("paysafe_expires_end_month")
	public String paysafe_expires_end_month;

	@SerializedName("paysafe_expires_end_year")
	public String paysafe_expires_end_year;

	@SerializedName("paysafe_zip")
	public String paysafe_zip;

	/**
	 * mercadopago_ has nine of the shared names, lacking auth code and auth result. It adds card
	 * type, document id and type, mercadopago_installaments and mercadopago_cvv_length. Every
	 * field is a String, so Gson writes even the length as a JSON string.
	 */
	@SerializedName("mercadopago_card_reference")
	public String mercadopago_card_reference;

	@SerializedName("mercadopago_card_hash")
	public String mercadopago_card_hash;

	@SerializedName("mercadopago_card_scheme")
	public String mercadopago_card_scheme;

	@SerializedName("mercadopago_card_type")
	public String mercadopago_card_type;

	@SerializedName("mercadopago_masked_card_number")
	public String mercadopago_masked_card_number;

	@SerializedName("mercadopago_expires_end_month")
	public String mercadopago_expires_end_month;

	@SerializedName("mercadopago_expires_end_year")
	public String mercadopago_expires_end_year;

	@SerializedName("mercadopago_date_time_local_fmt")
	public String mercadopago_date_time_local_fmt;

	@SerializedName("mercadopago_reference")
	public String mercadopago_reference;

	@SerializedName("mercadopago_document_id")
	public String mercadopago_document_id;

	@SerializedName("mercadopago_document_type")
	public String mercadopago_document_type;

	@SerializedName("mercadopago_installaments")
	public String mercadopago_installaments;

	@SerializedName("mercadopago_transaction_id")
	public String mercadopago_transaction_id;

	@SerializedName("mercadopago_cvv_length")
	public String mercadopago_cvv_length;

	/**
	 * paymaya_ has ten of the eleven shared names and lacks auth result.
	 */
	@SerializedName("paymaya_card_hash")
	public String paymaya_card_hash;

	@SerializedName("paymaya_card_reference")
	public String paymaya_card_reference;

	@SerializedName("paymaya_card_scheme")
	public String paymaya_card_scheme;

	@SerializedName("paymaya_masked_card_number")
	public String paymaya_masked_card_number;

	@SerializedName("paymaya_expires_end_month")
	public String paymaya_expires_end_month;

	@SerializedName("paymaya_expires_end_year")
	public String paymaya_expires_end_year;

	@SerializedName("paymaya_transaction_id")
	public String paymaya_transaction_id;

	@SerializedName("paymaya_date_time_local_fmt")
	public String paymaya_date_time_local_fmt;

	@SerializedName("paymaya_reference")
	public String paymaya_reference;

	@SerializedName("paymaya_auth_code")
	public String paymaya_auth_code;

	/**
	 * windcave_ repeats the full eleven-name layout, with windcave_auth_result declared last.
	 */
	@SerializedName("windcave_reference")
	public String windcave_reference;

	@SerializedName("windcave_auth_code")
	public String windcave_auth_code;

	@SerializedName("windcave_card_hash")
	public String windcave_card_hash;

	@SerializedName("windcave_card_reference")
	public String windcave_card_reference;

	@SerializedName("windcave_card_scheme")
	public String windcave_card_scheme;

	@SerializedName("windcave_date_time_local_fmt")
	public String windcave_date_time_local_fmt;

	@SerializedName("windcave_masked_card_number")
	public String windcave_masked_card_number;

	@SerializedName("windcave_transaction_id")
	public String windcave_transaction_id;

	@SerializedName("windcave_expires_end_month")
	public String windcave_expires_end_month;

	@SerializedName("windcave_expires_end_year")
	public String windcave_expires_end_year;

	@SerializedName("windcave_auth_result")
	public String windcave_auth_result;

	/**
	 * Parkea_ names begin with a capital P in the field, the JSON name and the Bundle key alike.
	 * JSON keys and Bundle keys are case-sensitive, so every side must keep that capital. The
	 * group has ten shared names, lacking auth result, and adds Parkea_card_name and
	 * Parkea_document_id.
	 */
	@SerializedName("Parkea_card_hash")
	public String Parkea_card_hash;

	@SerializedName("Parkea_card_reference")
	public String Parkea_card_reference;

	@SerializedName("Parkea_card_scheme")
	public String Parkea_card_scheme;

	@SerializedName("Parkea_masked_card_number")
	public String Parkea_masked_card_number;

	@SerializedName("Parkea_expires_end_month")
	public String Parkea_expires_end_month;

	@SerializedName("Parkea_expires_end_year")
	public String Parkea_expires_end_year;

	@SerializedName("Parkea_card_name")
	public String Parkea_card_name;

	@SerializedName("Parkea_document_id")
	public String Parkea_document_id;

	@SerializedName("Parkea_transaction_id")
	public String Parkea_transaction_id;

	@SerializedName("Parkea_date_time_local_fmt")
	public String Parkea_date_time_local_fmt;

	@SerializedName("Parkea_reference")
	public String Parkea_reference;

	@SerializedName("Parkea_auth_code")
	public String Parkea_auth_code;

	/**
	 * The Parkea_p2c_ fields share the Parkea prefix but hold no card data: bank code, document id
	 * and its type, name, address and telephone. Here they come from the Bundle, whereas
	 * ConfirmFinePaymentRequest fills such data through fillParkeaP2CData from a ParkeaP2CDetails
	 * object.
	 */
	@SerializedName("Parkea_p2c_bank_code")
	public String Parkea_p2c_bank_code;

	@SerializedName("Parkea_p2c_document_id_type")
	public String Parkea_p2c_document_id_type;

	@SerializedName("Parkea_p2c_document_id")
	public String Parkea_p2c_document_id;

	@SerializedName("Parkea_p2c_name")
	public String Parkea_p2c_name;

	@SerializedName("Parkea_p2c_address")
	public String Parkea_p2c_address;

	@SerializedName("Parkea_p2c_telephone")
	public String Parkea_p2c_telephone;

	/**
	 * allsecure_ has ten shared names, lacking auth result, plus allsecure_eci.
	 */
	@SerializedName("allsecure_reference")
	public String allsecure_reference;

	@SerializedName("allsecure_auth_code")
	public String allsecure_auth_code;

	@SerializedName("allsecure_card_hash")
	public String allsecure_card_hash;

	@SerializedName("allsecure_card_reference")
	public String allsecure_card_reference;

	@SerializedName("allsecure_card_scheme")
	public String allsecure_card_scheme;

	@SerializedName("allsecure_date_time_local_fmt")
	public String allsecure_date_time_local_fmt;

	@SerializedName("allsecure_masked_card_number")
	public String allsecure_masked_card_number;

	@SerializedName("allsecure_transaction_id")
	public String allsecure_transaction_id;

	@SerializedName("allsecure_expires_end_month")
	public String allsecure_expires_end_month;

	@SerializedName("allsecure_expires_end_year")
	public String allsecure_expires_end_year;

	@SerializedName("allsecure_eci")
	public String allsecure_eci;

	/**
	 * Paygate_ also keeps a capital P on every side. It has ten shared names, lacking auth result,
	 * plus Paygate_card_name.
	 */
	@SerializedName("Paygate_card_hash")
	public String Paygate_card_hash;

	@SerializedName("Paygate_masked_card_number")
	public String Paygate_masked_card_number;

	@SerializedName("Paygate_auth_code")
	public String Paygate_auth_code;

	@SerializedName("Paygate_card_name")
	public String Paygate_card_name;

	@SerializedName("Paygate_card_reference")
	public String Paygate_card_reference;

	@SerializedName("Paygate_card_scheme")
	public String Paygate_card_scheme;

	@SerializedName("Paygate_date_time_local_fmt")
	public String Paygate_date_time_local_fmt;

	@SerializedName("Paygate_expires_end_month")
	public String Paygate_expires_end_month;

	@SerializedName("Paygate_expires_end_year")
	public String Paygate_expires_end_year;

	@SerializedName("Paygate_reference")
	public String Paygate_reference;

	@SerializedName("Paygate_transaction_id")
	public String Paygate_transaction_id;

	/**
	 * Needs a non-null ccprovider and userAccount, since both are dereferenced with no check,
	 * while d and chargedquantity may be null. Example: with d == null, only ccprovider,
	 * ccchargedquantity, autamo, autbelow, autrech, date and subscription_type get values and
	 * every gateway field stays null; with a Bundle holding only stripe_ keys, just the stripe_
	 * fields are filled.
	 */
	public static ChangeCardRequest getRequest(Bundle d, Integer chargedquantity, Enums.CreditCardProvider ccprovider, UserAccount userAccount, int subscriptionType) {
		ChangeCardRequest out = new ChangeCardRequest();
		// Stores the enum's numeric value, because the field and the JSON carry an int rather than
		// the enum name.
		out.ccprovider = ccprovider.getValue();
		// Stored as given; a null quantity leaves the boxed field null, which Gson omits by
		// default.
		out.ccchargedquantity = chargedquantity;

		// Overwrites the 0 defaults without checks, so the values sent are the account's at build
		// time; a later change to the account does not reach a request that is already built.
		out.autamo = userAccount._autamo;
		out.autbelow = userAccount._autbelow;
		out.autrech = userAccount._autrecharge;
		out.date = DateTimeUtils.getPlainDateTime();
		out.subscription_type = subscriptionType;
		// Ekashu
		if (d != null) {
			// Bundle.getString returns null for a missing key and also for a key holding a
			// non-String value, so each field stays null unless the Bundle has a String under
			// exactly the key used here.
			out.ekashu_auto_confirm = d.getString("ekashu_auto_confirm");
			out.ekashu_duplicate_check = d.getString("ekashu_duplicate_check");
			out.ekashu_reference = d.getString("ekashu_reference");
			out.ekashu_auth_code = d.getString("ekashu_auth_code");
			out.ekashu_auth_result = d.getString("ekashu_auth_result");
			out.ekashu_card_hash = d.getString("ekashu_card_hash");
			out.ekashu_card_reference = d.getString("ekashu_card_reference");
			out.ekashu_card_scheme = d.getString("ekashu_card_scheme");
			out.ekashu_date_time_local_fmt = d.getString("ekashu_date_time_local_fmt");
			out.ekashu_masked_card_number = d.getString("ekashu_masked_card_number");
			out.ekashu_transaction_id = d.getString("ekashu_transaction_id");
			out.ekashu_expires_end_month = d.getString("ekashu_expires_end_month");
			out.ekashu_expires_end_year = d.getString("ekashu_expires_end_year");
			// Stripe
			out.stripe_customer_id = d.getString("stripe_customer_id");
			// Nothing in this method looks at ccprovider. Every block is read whichever provider
			// was passed, so if the Bundle also holds values another gateway stored, those are
			// sent as well.
			out.stripe_card_reference = d.getString("stripe_card_reference");
			out.stripe_card_scheme = d.getString("stripe_card_scheme");
			out.stripe_masked_card_number = d.getString("stripe_masked_card_number");
			out.stripe_expires_end_month = d.getString("stripe_expires_end_month");
			out.stripe_expires_end_year = d.getString("stripe_expires_end_year");
			out.stripe_transaction_id = d.getString("stripe_transaction_id");
			out.stripe_date_time_utc = d.getString("stripe_date_time_utc");
			// iECISA
			out.iecisa_CF_TicketNumber = d.getString("iecisa_cf_ticket_number");
			// The Bundle key and the JSON name are separate literals, so renaming a value end to
			// end means editing both the SerializedName above and the key string here.
			out.iecisa_CF_AuthCode = d.getString("iecisa_cf_auth_code");
			out.iecisa_CF_Result = d.getString("iecisa_cf_result");
			out.iecisa_CF_TransactionID = d.getString("iecisa_cf_transaction_id");
			out.iecisa_TransactionID = d.getString("iecisa_transaction_id");
			out.iecisa_CF_Token = d.getString("iecisa_cf_tokent");
			out.iecisa_CF_PAN = d.getString("iecisa_cf_pan");
			out.iecisa_GatewayDate = d.getString("iecisa_gateway_date");
			out.iecisa_CF_ExpirationDate = d.getString("iecisa_cf_expiration_date");
			// This one key keeps the same mixed case as its field and JSON name, unlike the rest
			// of the block.
			out.iecisa_CF_CardHash = d.getString("iecisa_CF_CardHash");
			// Moneris
			out.moneris_reference = d.getString("moneris_reference");
			out.moneris_auth_code = d.getString("moneris_auth_code");
			out.moneris_auth_result = d.getString("moneris_auth_result");
			out.moneris_card_hash = d.getString("moneris_card_hash");
			out.moneris_card_reference = d.getString("moneris_card_reference");
			out.moneris_card_scheme = d.getString("moneris_card_scheme");
			out.moneris_date_time_local_fmt = d.getString("moneris_date_time_local_fmt");
			out.moneris_masked_card_number = d.getString("moneris_masked_card_number");
			out.moneris_transaction_id = d.getString("moneris_transaction_id");
			out.moneris_expires_end_month = d.getString("moneris_expires_end_month");
			out.moneris_expires_end_year = d.getString("moneris_expires_end_year");
			out.moneris_cardholder_name = d.getString("moneris_cardholder_name");
			// Transbank
			out.transbank_reference = d.getString("transbank_reference");
			out.transbank_auth_code = d.getString("transbank_auth_code");
			out.transbank_card_hash = d.getString("transbank_card_hash");
			out.transbank_card_reference = d.getString("transbank_card_reference");
			out.transbank_card_scheme = d.getString("transbank_card_scheme");
			out.transbank_date_time_local_fmt = d.getString("transbank_date_time_local_fmt");
			out.transbank_masked_card_number = d.getString("transbank_masked_card_number");
			out.transbank_transaction_id = d.getString("transbank_transaction_id");
			//PAYU
			out.payu_reference = d.getString("payu_reference");
			out.payu_auth_code = d.getString("payu_auth_code");
			out.payu_card_hash = d.getString("payu_card_hash");
			out.payu_card_reference = d.getString("payu_card_reference");
			out.payu_card_scheme = d.getString("payu_card_scheme");
			out.payu_date_time_local_fmt = d.getString("payu_date_time_local_fmt");
			out.payu_masked_card_number = d.getString("payu_masked_card_number");
			out.payu_transaction_id = d.getString("payu_transaction_id");
			out.payu_name = d.getString("payu_name");
			out.payu_document_id = d.getString("payu_document_id");
			out.payu_cvc = d.getString("payu_cvd");
			//BSREDSYS
			out.bsredsys_reference = d.getString("bsredsys_reference");
			out.bsredsys_auth_code = d.getString("bsredsys_auth_code");
			out.bsredsys_auth_result = d.getString("bsredsys_auth_result");
			out.bsredsys_card_hash = d.getString("bsredsys_card_hash");
			out.bsredsys_card_reference = d.getString("bsredsys_card_reference");
			out.bsredsys_card_scheme = d.getString("bsredsys_card_scheme");
			out.bsredsys_date_time_local_fmt = d.getString("bsredsys_date_time_local_fmt");
			out.bsredsys_masked_card_number = d.getString("bsredsys_masked_card_number");
			out.bsredsys_transaction_id = d.getString("bsredsys_transaction_id");
			out.bsredsys_expires_end_month = d.getString("bsredsys_expires_end_month");
			out.bsredsys_expires_end_year = d.getString("bsredsys_expires_end_year");
			//Paysafe
			out.paysafe_reference = d.getString("paysafe_reference");
			out.paysafe_auth_code = d.getString("paysafe_auth_code");
			out.paysafe_auth_result = d.getString("paysafe_auth_result");
			out.paysafe_card_hash = d.getString("paysafe_card_hash");
			out.paysafe_card_reference = d.getString("paysafe_card_reference");
			out.paysafe_card_scheme = d.getString("paysafe_card_scheme");
			out.paysafe_date_time_local_fmt = d.getString("paysafe_date_time_local_fmt");
			out.paysafe_masked_card_number = d.getString("paysafe_masked_card_number");
			out.paysafe_transaction_id = d.getString("paysafe_transaction_id");
			out.paysafe_expires_end_month = d.getString("paysafe_expires_end_month");
			out.paysafe_expires_end_year = d.getString("paysafe_expires_end_year");
			out.paysafe_zip = d.getString("paysafe_zip");

			//Mercadopago
			out.mercadopago_card_reference = d.getString("mercadopago_card_reference");
			// Adding a value to any gateway needs both a field with its SerializedName above and a
			// getString line in this method. A field without the line is always sent as null, and
			// a Bundle entry without a field is dropped.
			out.mercadopago_card_hash = d.getString("mercadopago_card_hash");
			out.mercadopago_card_scheme = d.getString("mercadopago_card_scheme");
			out.mercadopago_card_type = d.getString("mercadopago_card_type");
			out.mercadopago_masked_card_number = d.getString("mercadopago_masked_card_number");
			out.mercadopago_expires_end_month = d.getString("mercadopago_expires_end_month");
			out.mercadopago_expires_end_year = d.getString("mercadopago_expires_end_year");
			out.mercadopago_date_time_local_fmt = d.getString("mercadopago_date_time_local_fmt");
			out.mercadopago_reference = d.getString("mercadopago_reference");
			out.mercadopago_document_id = d.getString("mercadopago_document_id");
			out.mercadopago_document_type = d.getString("mercadopago_document_type");
			out.mercadopago_installaments = d.getString("mercadopago_installaments");
			out.mercadopago_transaction_id = d.getString("mercadopago_transaction_id");
			out.mercadopago_cvv_length = d.getString("mercadopago_cvv_length");

			//Paymaya
			out.paymaya_card_hash = d.getString("paymaya_card_hash");
			out.paymaya_card_reference = d.getString("paymaya_card_reference");
			out.paymaya_card_scheme = d.getString("paymaya_card_scheme");
			out.paymaya_masked_card_number = d.getString("paymaya_masked_card_number");
			out.paymaya_expires_end_month = d.getString("paymaya_expires_end_month");
			out.paymaya_expires_end_year = d.getString("paymaya_expires_end_year");
			out.paymaya_transaction_id = d.getString("paymaya_transaction_id");
			out.paymaya_date_time_local_fmt = d.getString("paymaya_date_time_local_fmt");
			out.paymaya_reference = d.getString("paymaya_reference");
			out.paymaya_auth_code = d.getString("paymaya_auth_code");

			//Windcave
			out.windcave_reference = d.getString("windcave_reference");
			out.windcave_auth_code = d.getString("windcave_auth_code");
			out.windcave_card_hash = d.getString("windcave_card_hash");
			out.windcave_card_reference = d.getString("windcave_card_reference");
			out.windcave_card_scheme = d.getString("windcave_card_scheme");
			out.windcave_date_time_local_fmt = d.getString("windcave_date_time_local_fmt");
			out.windcave_masked_card_number = d.getString("windcave_masked_card_number");
			out.windcave_transaction_id = d.getString("windcave_transaction_id");
			out.windcave_expires_end_month = d.getString("windcave_expires_end_month");
			out.windcave_expires_end_year = d.getString("windcave_expires_end_year");
			out.windcave_auth_result = d.getString("windcave_auth_result");

			//Parkea
			out.Parkea_card_hash = d.getString("Parkea_card_hash");
			out.Parkea_card_reference = d.getString("Parkea_card_reference");
			out.Parkea_card_scheme = d.getString("Parkea_card_scheme");
			out.Parkea_masked_card_number = d.getString("Parkea_masked_card_number");
			out.Parkea_expires_end_month = d.getString("Parkea_expires_end_month");
			out.Parkea_expires_end_year = d.getString("Parkea_expires_end_year");
			out.Parkea_card_name = d.getString("Parkea_card_name");
			out.Parkea_document_id = d.getString("Parkea_document_id");
			out.Parkea_transaction_id = d.getString("Parkea_transaction_id");
			out.Parkea_date_time_local_fmt = d.getString("Parkea_date_time_local_fmt");
			out.Parkea_reference = d.getString("Parkea_reference");
			out.Parkea_auth_code = d.getString("Parkea_auth_code");

			//Parkea P2C
			out.Parkea_p2c_bank_code = d.getString("Parkea_p2c_bank_code");
			out.Parkea_p2c_document_id_type = d.getString("Parkea_p2c_document_id_type");
			out.Parkea_p2c_document_id = d.getString("Parkea_p2c_document_id");
			out.Parkea_p2c_name = d.getString("Parkea_p2c_name");
			out.Parkea_p2c_address = d.getString("Parkea_p2c_address");
			out.Parkea_p2c_telephone = d.getString("Parkea_p2c_telephone");

			//All Secure Card
			out.allsecure_reference = d.getString("allsecure_reference");
			out.allsecure_auth_code = d.getString("allsecure_auth_code");
			out.allsecure_card_hash = d.getString("allsecure_card_hash");
			out.allsecure_card_reference = d.getString("allsecure_card_reference");
			out.allsecure_card_scheme = d.getString("allsecure_card_scheme");
			out.allsecure_date_time_local_fmt = d.getString("allsecure_date_time_local_fmt");
			out.allsecure_masked_card_number = d.getString("allsecure_masked_card_number");
			out.allsecure_transaction_id = d.getString("allsecure_transaction_id");
			out.allsecure_expires_end_month = d.getString("allsecure_expires_end_month");
			out.allsecure_expires_end_year = d.getString("allsecure_expires_end_year");
			out.allsecure_eci = d.getString("allsecure_eci");

			//PayGate Card
			out.Paygate_card_hash = d.getString("Paygate_card_hash");
			// The read order differs from the field order above; that is harmless because each
			// value is matched by key, not by position.
			out.Paygate_masked_card_number = d.getString("Paygate_masked_card_number");
			out.Paygate_auth_code = d.getString("Paygate_auth_code");
			out.Paygate_card_name = d.getString("Paygate_card_name");
			out.Paygate_card_reference = d.getString("Paygate_card_reference");
			out.Paygate_card_scheme = d.getString("Paygate_card_scheme");
			out.Paygate_date_time_local_fmt = d.getString("Paygate_date_time_local_fmt");
			out.Paygate_expires_end_month = d.getString("Paygate_expires_end_month");
			out.Paygate_expires_end_year = d.getString("Paygate_expires_end_year");
			out.Paygate_reference = d.getString("Paygate_reference");
			out.Paygate_transaction_id = d.getString("Paygate_transaction_id");
		}

		// A new object on every call, so no state is shared between requests, and the Bundle is
		// only read, never changed.
		return out;
	}

}
