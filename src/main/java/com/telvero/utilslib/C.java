/*
 * Holds process-wide configuration in public static fields: server URLs and credentials,
 * third-party service keys, deeplink URLs and per-gateway payment settings. Values arrive through
 * setApplicationConstants and setPaymentGateway; any code can then read the fields directly or
 * through the helpers here. Until those setters run, the string fields are null, so
 * getCleanApiServer returns an empty string and paypalIsProperlyConfigured returns false. Nothing
 * is synchronized, and setters such as setApiUrl overwrite values in place for every reader.
 */
package com.telvero.utilslib;

import java.net.URL;
import java.util.List;

public class C {
    /**
     * getAllServerUrls hands back this same list object, so a change made by any caller is seen by
     * all.
     */
    public static List<String> API_ALL_SERVER_URL_LIST;
    /**
     * Replaced whole by setApplicationConstants or setApiUrl, and parsed by getCleanApiServer.
     */
    public static String API_URL;
    public static String API_USER;
    public static String API_PASSWORD;
    public static String API_HASH_KEY;
    /**
     * Null means no special timeout has been set. setApiCallSpecialTimeout changes it, and
     * setApplicationConstants leaves it alone.
     */
    public static Integer API_CALL_SPECIAL_TIMEOUT = null;
    public static String QR_HASH_KEY;
    public static String ZENDESK_URL;
    public static String ZENDESK_KEY;
    public static String ZENDESK_APP_ID;
    public static String GOOGLE_MAP_KEY;
    public static String MERCADOPAGO_DEEPLINK_URL;
    public static String WINDCAVE_DEEPLINK_URL;

//    Payment Gateways
    public static String PAYMENT_GATEWAY_CCPROVIDER;
    /**
     * Each gateway has three fields, a GUID, a hash seed key and a token URL. setPaymentGateway
     * assigns them all together, and they stay null until it runs.
     */
    public static String PAYMENT_GATEWAY_CREDITCALL_GUID;
    public static String PAYMENT_GATEWAY_CREDITCALL_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_CREDITCALL_TOKEN_URL;
    public static String PAYMENT_GATEWAY_STRIPE_GUID;
    public static String PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_STRIPE_TOKEN_URL;
    public static String PAYMENT_GATEWAY_IECISA_GUID;
    public static String PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_IECISA_TOKEN_URL;
    public static String PAYMENT_GATEWAY_MONERIS_GUID;
    public static String PAYMENT_GATEWAY_MONERIS_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_MONERIS_TOKEN_URL;
    public static String PAYMENT_GATEWAY_TRANSBANK_GUID;
    public static String PAYMENT_GATEWAY_TRANSBANK_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_TRANSBANK_TOKEN_URL;
    public static String PAYMENT_GATEWAY_PAYU_GUID;
    public static String PAYMENT_GATEWAY_PAYU_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_PAYU_TOKEN_URL;
    public static String PAYMENT_GATEWAY_REDSYS_GUID;
    public static String PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_REDSYS_TOKEN_URL;
    public static String PAYMENT_GATEWAY_PAYSAFE_GUID;
    public static String PAYMENT_GATEWAY_PAYSAFE_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_PAYSAFE_TOKEN_URL;
    public static String PAYMENT_GATEWAY_PAYPAL_GUID;
    public static String PAYMENT_GATEWAY_PAYPAL_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_PAYPAL_TOKEN_URL;
    public static String PAYMENT_GATEWAY_MERCADOPAGO_GUID;
    public static String PAYMENT_GATEWAY_MERCADOPAGO_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_MERCADOPAGO_TOKEN_URL;
    public static String PAYMENT_GATEWAY_ALLSECURE_GUID;
    public static String PAYMENT_GATEWAY_ALLSECURE_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_ALLSECURE_TOKEN_URL;

    /**
     * Stores every general setting in one step, exactly as passed and without checks, so null or
     * empty arguments are kept as is. The special timeout and payment gateway fields are not
     * touched.
     */
    public static void setApplicationConstants(List<String> all_api_urls, String in_api_url, String in_api_user,
                                               String in_api_password, String in_api_hash_key, String in_qr_hash_key,
                                               String in_zendesk_url, String in_zendesk_key, String in_zendesk_app_id,
                                               String in_google_map_key, String in_mercadopago_deeplink, String in_windcave_deeplink) {
        C.API_ALL_SERVER_URL_LIST = all_api_urls;
        C.API_URL = in_api_url;
        C.API_USER = in_api_user;
        C.API_PASSWORD = in_api_password;
        C.API_HASH_KEY = in_api_hash_key;
        C.QR_HASH_KEY = in_qr_hash_key;
        C.ZENDESK_URL = in_zendesk_url;
        C.ZENDESK_KEY = in_zendesk_key;
        C.ZENDESK_APP_ID = in_zendesk_app_id;
        C.GOOGLE_MAP_KEY = in_google_map_key;
        C.MERCADOPAGO_DEEPLINK_URL = in_mercadopago_deeplink;
        C.WINDCAVE_DEEPLINK_URL = in_windcave_deeplink;
    }

    public static List<String> getAllServerUrls() {
        return C.API_ALL_SERVER_URL_LIST;
    }

    public static void setApiUrl(String in_api_url) {
        C.API_URL = in_api_url;
    }

    public static void setApiCallSpecialTimeout(Integer in_api_call_special_timeout) {
        C.API_CALL_SPECIAL_TIMEOUT = in_api_call_special_timeout;
    }

    /**
     * Returns only the host part of API_URL, without scheme, port or path. If API_URL is null or
     * not a valid URL, the exception is logged and an empty string is returned, so callers never
     * get null.
     */
    public static String getCleanApiServer() {
        String result = "";
        try {
            URL url = new URL(C.API_URL);
            result = url.getHost();
        }catch (Exception e) {
            Log.e("C", "Invalid API URL");
        }

        return result;
    }

    public static boolean paypalIsProperlyConfigured() {
        // True only when the PayPal GUID, hash seed key and token URL are all non-null and
        // non-empty; a single missing value makes it false.
        if (C.PAYMENT_GATEWAY_PAYPAL_GUID != null && !C.PAYMENT_GATEWAY_PAYPAL_GUID.isEmpty() &&
                C.PAYMENT_GATEWAY_PAYPAL_HASH_SEED_KEY != null && !C.PAYMENT_GATEWAY_PAYPAL_HASH_SEED_KEY.isEmpty() &&
                C.PAYMENT_GATEWAY_PAYPAL_TOKEN_URL != null && !C.PAYMENT_GATEWAY_PAYPAL_TOKEN_URL.isEmpty()) {

            return true;
        }
        return false;
    }

    /**
     * For each gateway the parameters come as GUID, token URL, hash seed key, which differs from
     * the field order GUID, hash seed key, token URL. The body assigns by name, so swapped
     * arguments at a call site would store a URL as a key. Every gateway field is overwritten, so
     * a gateway that is not used must be passed as null.
     */
    public static void setPaymentGateway(String in_ccprovider, String in_creditcall_guid,
                                         String in_creditcall_token_url, String in_creditcall_hash_seed_key,
                                         String in_stripe_guid, String in_stripe_token_url,
                                         String in_stripe_hash_seed_key, String in_iecisa_guid,
                                         String in_iecisa_token_url, String in_iecisa_hash_seed_key,
                                         String in_moneris_guid, String in_moneris_token_url,
                                         String in_moneris_hash_seed_key, String in_transbank_guid,
                                         String in_transbank_token_url, String in_transbank_hash_seed_key,
                                         String in_payu_guid, String in_payu_token_url,
                                         String in_payu_hash_seed_key, String in_redsys_guid,
                                         String in_redsys_token_url, String in_redsys_hash_seed_key,
                                         String in_paysafe_guid, String in_paysafe_token_url,
                                         String in_paysafe_hash_seed_key, String in_paypal_guid,
                                         String in_paypal_token_url, String in_paypal_hash_seed_key,
                                         String in_mercadopago_guid, String in_mercadopago_token_url,
                                         String in_mercadopago_hash_seed_key, String in_allsecure_guid,
                                         String in_allsecure_token_url, String in_allsecure_hash_seed_key) {
        C.PAYMENT_GATEWAY_CCPROVIDER = in_ccprovider;

        C.PAYMENT_GATEWAY_CREDITCALL_GUID = in_creditcall_guid;
        C.PAYMENT_GATEWAY_CREDITCALL_HASH_SEED_KEY = in_creditcall_hash_seed_key;
        C.PAYMENT_GATEWAY_CREDITCALL_TOKEN_URL = in_creditcall_token_url;

        C.PAYMENT_GATEWAY_STRIPE_GUID = in_stripe_guid;
        C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY = in_stripe_hash_seed_key;
        C.PAYMENT_GATEWAY_STRIPE_TOKEN_URL = in_stripe_token_url;

        C.PAYMENT_GATEWAY_IECISA_GUID = in_iecisa_guid;
        C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY = in_iecisa_hash_seed_key;
        C.PAYMENT_GATEWAY_IECISA_TOKEN_URL = in_iecisa_token_url;

        C.PAYMENT_GATEWAY_MONERIS_GUID = in_moneris_guid;
        C.PAYMENT_GATEWAY_MONERIS_HASH_SEED_KEY = in_moneris_hash_seed_key;
        C.PAYMENT_GATEWAY_MONERIS_TOKEN_URL = in_moneris_token_url;

        C.PAYMENT_GATEWAY_TRANSBANK_GUID = in_transbank_guid;
        C.PAYMENT_GATEWAY_TRANSBANK_HASH_SEED_KEY = in_transbank_hash_seed_key;
        C.PAYMENT_GATEWAY_TRANSBANK_TOKEN_URL = in_transbank_token_url;

        C.PAYMENT_GATEWAY_PAYU_GUID = in_payu_guid;
        C.PAYMENT_GATEWAY_PAYU_HASH_SEED_KEY = in_payu_hash_seed_key;
        C.PAYMENT_GATEWAY_PAYU_TOKEN_URL = in_payu_token_url;

        C.PAYMENT_GATEWAY_REDSYS_GUID = in_redsys_guid;
        C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY = in_redsys_hash_seed_key;
        C.PAYMENT_GATEWAY_REDSYS_TOKEN_URL = in_redsys_token_url;

        C.PAYMENT_GATEWAY_PAYSAFE_GUID = in_paysafe_guid;
        C.PAYMENT_GATEWAY_PAYSAFE_HASH_SEED_KEY = in_paysafe_hash_seed_key;
        C.PAYMENT_GATEWAY_PAYSAFE_TOKEN_URL = in_paysafe_token_url;

        C.PAYMENT_GATEWAY_PAYPAL_GUID = in_paypal_guid;
        C.PAYMENT_GATEWAY_PAYPAL_HASH_SEED_KEY = in_paypal_hash_seed_key;
        C.PAYMENT_GATEWAY_PAYPAL_TOKEN_URL = in_paypal_token_url;

        C.PAYMENT_GATEWAY_MERCADOPAGO_GUID = in_mercadopago_guid;
        C.PAYMENT_GATEWAY_MERCADOPAGO_HASH_SEED_KEY = in_mercadopago_hash_seed_key;
        C.PAYMENT_GATEWAY_MERCADOPAGO_TOKEN_URL = in_mercadopago_token_url;

        C.PAYMENT_GATEWAY_ALLSECURE_GUID = in_allsecure_guid;
        C.PAYMENT_GATEWAY_ALLSECURE_HASH_SEED_KEY = in_allsecure_hash_seed_key;
        C.PAYMENT_GATEWAY_ALLSECURE_TOKEN_URL = in_allsecure_token_url;
    }

    /**
     * Changes only the provider choice and leaves each gateway's GUID, key and URL as they were.
     */
    public static void setPaymentGatewayCcprovider(String in_ccprovider){
        C.PAYMENT_GATEWAY_CCPROVIDER = in_ccprovider;
    }
}
