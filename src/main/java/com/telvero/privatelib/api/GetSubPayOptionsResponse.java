/*
 * Gson target for the subscription and payment options reply, plus static helpers that read it.
 * Subscription types arrive as a list of st entries, each with an id and an enabled text. Payment
 * methods arrive grouped by st id, and each group holds a list of pm items with their own id and
 * enabled text. The helpers answer two kinds of question. The first is whether more than one
 * option is enabled, meaning the user has a real choice. The second is which id to take when one
 * is picked automatically. Both kinds scan the lists in the order received.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Results:
 *  <peticion>
 *  <ns1:r>numero inválido</ns1:r> <br/>
 *  <subscription_type><br/>
 *  <st Id="idSubscription">boolean</st<br/>
 *  </subscription_type><br/>
 *  <payment_method>
 *  <st id="idPayment">paymentStatus
 *  <pm id="idmethod" />enabled/disabled</pm>
 *  </st>
 *  </payment_method>
 *  <per_transaction_minimum_charge_amount>number</per_transaction_minimum_charge_amount>
 *  <per_transaction_minimum_charge_currency>euro</per_transaction_minimum_charge_currency>
 *  <url1>t.co/url1</url1> <br/>
 *  <url2>t.co/url2</url2> <br/>
 *  <legaltermsver>url_version</legaltermsver>
 *  <legalterms>legaltermsValue</legalterms>
 *  /respuesta><br/>
 */
public class GetSubPayOptionsResponse {

    /**
     * A primitive int, so a reply without r reads as 0.
     */
    @SerializedName("r")
    public int result;

    @SerializedName("subscription_type")
    public SubscriptionType subscriptionType;

    /**
     * An Integer, so it stays null when the key is missing, unlike the int fields, which default
     * to 0.
     */
    @SerializedName("legalterms")
    public Integer legalterms;

    @SerializedName("payment_method")
    public PaymentMethod paymentMethod;

    /**
     * An int, so a missing amount reads as 0.
     */
    @SerializedName("per_transaction_minimum_charge_amount")
    public int perTransactionMinimumChargeAmount;

    @SerializedName("per_transaction_minimum_charge_currency")
    public String perTransactionMinimumChargeCurrency;

    @SerializedName("url1")
    public String legalTermsUrl;

    @SerializedName("url2")
    public String conditionsOfUseUrl;

    /**
     * Holds the legaltermsver value from the reply.
     */
    @SerializedName("legaltermsver")
    public String legalTermsServer;

    /**
     * This field and the ones after it are per-gateway strings, grouped by provider prefix into
     * guid, hash seed key and token URL entries. Nothing in this class reads them.
     */
    @SerializedName("ccprovider")
    public String payment_gateway_ccprovider;

    @SerializedName("Paypal_guid")
    public String paypal_guid;

    @SerializedName("Paypal_Client_id")
    public String paypal_id;

    @SerializedName("Paypal_url")
    public String paypal_token_url;

    @SerializedName("Paypal_Environment")
    public String paypal_environment;

    @SerializedName("Paypal_hash_seed_key")
    public String paypal_hash_seed_key;

    @SerializedName("bsredsys_guid")
    public String bsredsys_guid;

    @SerializedName("bsredsys_hash_seed_key")
    public String bsredsys_hash_seed_key;

    @SerializedName("bsredsys_token_url")
    public String bsredsys_token_url;

    @SerializedName("paysafe_guid")
    public String paysafe_guid;

    @SerializedName("paysafe_hash_seed_key")
    public String paysafe_hash_seed_key;

    @SerializedName("paysafe_token_url")
    public String paysafe_token_url;

    @SerializedName("mercadopago_guid")
    public String mercadopago_guid;

    @SerializedName("mercadopago_hash_seed_key")
    public String mercadopago_hash_seed_key;

    @SerializedName("mercadopago_token_url")
    public String mercadopago_token_url;

    @SerializedName("payu_guid")
    public String payu_guid;

    @SerializedName("payu_hash_seed_key")
    public String payu_hash_seed_key;

    @SerializedName("payu_token_url")
    public String payu_token_url;

    @SerializedName("creditcall_guid")
    public String creditcall_guid;
    @SerializedName("stripe_guid")
    public String stripe_guid;
    @SerializedName("allsecure_guid")
    public String allsecure_guid;
    @SerializedName("moneris_guid")
    public String moneris_guid;
    @SerializedName("transbank_guid")
    public String transbank_guid;

    @SerializedName("iecisa_hash_seed_key")
    public String iecisa_hash_seed_key;

    @SerializedName("iecisa_guid")
    public String iecisa_guid;

    @SerializedName("iecisa_token_url")
    public String iecisa_token_url;

    @SerializedName("creditcall_hash_seed_key")
    public String creditcall_hash_seed_key;
    @SerializedName("stripe_hash_seed_key")
    public String stripe_hash_seed_key;
    @SerializedName("allsecure_hash_seed_key")
    public String allsecure_hash_seed_key;
    @SerializedName("moneris_hash_seed_key")
    public String moneris_hash_seed_key;
    @SerializedName("transbank_hash_seed_key")
    public String transbank_hash_seed_key;

    @SerializedName("creditcall_token_url")
    public String creditcall_token_url;
    @SerializedName("stripe_token_url")
    public String stripe_token_url;
    @SerializedName("allsecure_token_url")
    public String allsecure_token_url;
    @SerializedName("moneris_token_url")
    public String moneris_token_url;
    @SerializedName("transbank_token_url")
    public String transbank_token_url;


    /**
     * Returns true only when at least two subscription types are enabled, and stops counting at
     * two. For example, enabled flags 1, 0, 1 give true, while 1, 0, 0 give false. A null argument
     * or a null list also gives false.
     */
    public static boolean isSubscriptionTypeEnabled(SubscriptionType subscriptionType) {
        int enabledCount = 0;
        if (subscriptionType != null && subscriptionType.subscriptionTypeStList != null) {
            for (SubscriptionTypeSt item : subscriptionType.subscriptionTypeStList) {
                if (item.isEnabled()) {
                    enabledCount++;
                    if (enabledCount > 1) {
                        break;
                    }
                }
            }
        }
        return (enabledCount > 1);
    }

    /**
     * Returns the id of the first enabled subscription type in list order. It returns 0 when there
     * is none or the input is null, so callers cannot tell that case apart from a type whose id is
     * 0.
     */
    public static int getSelectedSubscriptionType(SubscriptionType subscriptionType) {
        int id = 0;
        if (subscriptionType != null && subscriptionType.subscriptionTypeStList != null) {
            for (SubscriptionTypeSt item : subscriptionType.subscriptionTypeStList) {
                if (item.isEnabled()) {
                    id = item.id;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * An stId of -1 makes the overload below check every subscription-type group.
     */
    public static boolean isPaymentMethodEnabled(PaymentMethod paymentMethod) {
        return isPaymentMethodEnabled(paymentMethod, -1);
    }

    /**
     * Returns true when some examined group has at least two enabled payment methods. The count
     * restarts for each group and the outer loop stops at the first group that reaches two, so the
     * final count belongs to that group or to the last group examined. For example, with groups of
     * 1 and 2 enabled methods and stId -1, the count goes 1 and then 2, and the result is true.
     * With stId set to the first group alone, the count stays at 1 and the result is false.
     */
    public static boolean isPaymentMethodEnabled(PaymentMethod paymentMethod, int stId) {
        int enabledCount = 0;
        if (paymentMethod != null && paymentMethod.paymentMethodStList != null) {
            for (PaymentMethodSt item1 : paymentMethod.paymentMethodStList) {
                if (stId == -1 || (stId != -1 && item1.id == stId)) {
                    // enabled methods are counted per subscription type
                    enabledCount = 0;
                    if (item1.paymentMethodList != null) {
                        for (PaymentMethodItem item : item1.paymentMethodList) {
                            if (item.isEnabled()) {
                                enabledCount++;
                                if (enabledCount > 1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (enabledCount > 1) {
                        break;
                    }
                }
            }
        }
        return (enabledCount > 1);
    }

    /**
     * Returns the id of the first enabled method in the first group whose id equals stId and that
     * has one. It returns -1 when none is found. Groups sharing an id are tried in order until one
     * yields a method.
     */
    public static int getPaymentMethodEnabledId(PaymentMethod paymentMethod, int stId) {
        int id = -1;
        if (paymentMethod != null && paymentMethod.paymentMethodStList != null) {
            for (PaymentMethodSt item1 : paymentMethod.paymentMethodStList) {
                if (item1.id == stId) {
                    if (item1.paymentMethodList != null) {
                        for (PaymentMethodItem item : item1.paymentMethodList) {
                            if (item.isEnabled()) {
                                id = item.id;
                                break;
                            }
                        }
                    }
                    if (id != -1) {
                        break;
                    }
                }
            }
        }
        return id;
    }

    public static class SubscriptionType {
        @SerializedName("st")
        public List<SubscriptionTypeSt> subscriptionTypeStList;
    }

    public static class SubscriptionTypeSt {
        @SerializedName("@id")
        public int id;

        @SerializedName("#text")
        public String enabled;

        /**
         * Only the exact text "1" counts as enabled, and enabled must be non-null because equals
         * is called on it.
         */
        public boolean isEnabled() {
            return enabled.equals("1");
        }
    }

    public static class PaymentMethod {
        @SerializedName("st")
        public List<PaymentMethodSt> paymentMethodStList;
    }

    public static class PaymentMethodSt {
        @SerializedName("@id")
        public int id;

        @SerializedName("pm")
        public List<PaymentMethodItem> paymentMethodList;
    }

    public static class PaymentMethodItem {
        @SerializedName("@id")
        public int id;

        @SerializedName("#text")
        public String enabled;

        /**
         * Unlike subscription types, any text other than "0" counts as enabled here, so both "1"
         * and "2" are enabled. enabled must be non-null.
         */
        public boolean isEnabled() {
            return !enabled.equals("0");
        }
    }
}
