/*
 * Recharge-confirmation body serialized by Gson. The four getRequest overloads fill different
 * subsets: three set the recharge id, quantity and 3DS data, and the PayPal one sets only the
 * PayPal tokens, the quantity and a fixed PayPal type. None of them sets the auto-recharge, gps or
 * other Paypal_ fields.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.Enums;

public class ConfirmRechargeRequest extends Base3DSRequest {

    /**
     * Boxed Integer, so it stays null when built through new without a factory; every factory here
     * sets it.
     */
    @SerializedName("q")
    public Integer quantity;

    @SerializedName("rechargeid")
    public String recharegeId;

    @SerializedName("t")
    public int rechargeType;

    @SerializedName("PagateliaSessionID")
    public String pagateliaSessionID;

    @SerializedName("autrech")
    public int autoRecharge;

    @SerializedName("autamo")
    public Integer autoRechargeAmount;

    @SerializedName("autbelow")
    public Integer autoRechargeBelow;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("Paypal_id")
    public String PaypalId;

    @SerializedName("Paypal_state")
    public String PaypalState;

    @SerializedName("Paypal_intent")
    public String PaypalIntent;

    @SerializedName("Paypal_create_time")
    public String PaypalCreateTime;

    @SerializedName("Paypal_authorization_id")
    public String PaypalAuthorizationId;

    @SerializedName("paypal_token")
    public String paypalToken;

    @SerializedName("paypal_paymentId")
    public String paypalPaymentId;

    @SerializedName("paypal_PayerID")
    public String paypalPayerId;

    /**
     * Full card form: fills id, quantity, type and the session ID, then passes threeDSDetails to
     * the inherited fill3DSData.
     */
    public static ConfirmRechargeRequest getRequest(String recharegeId, int quantity, int rechargeType, String pagateliaSessionID, ThreeDSDetails threeDSDetails) {
        ConfirmRechargeRequest request = new ConfirmRechargeRequest();
        request.recharegeId = recharegeId;
        request.quantity = quantity;
        request.rechargeType = rechargeType;
        request.pagateliaSessionID = pagateliaSessionID;
        request.fill3DSData(threeDSDetails);
        return request;
    }

    /**
     * Leaves rechargeType at 0 and pagateliaSessionID null, so the body carries only id, quantity
     * and 3DS data.
     */
    public static ConfirmRechargeRequest getRequest(String recharegeId, int quantity, ThreeDSDetails threeDSDetails) {
        ConfirmRechargeRequest request = new ConfirmRechargeRequest();
        request.recharegeId = recharegeId;
        request.quantity = quantity;
        request.fill3DSData(threeDSDetails);
        return request;
    }

    /**
     * Delegates to the five-argument form with empty strings for the recharge id and session ID,
     * so both go out as "" instead of null.
     */
    public static ConfirmRechargeRequest getRequest(int quantity, int rechargeType, ThreeDSDetails threeDSDetails) {
        ConfirmRechargeRequest request = getRequest("", quantity, rechargeType, "", threeDSDetails);
        return request;
    }

    /**
     * Skips fill3DSData and forces rechargeType to the PAYPAL enum's numeric value, whatever the
     * caller intends.
     */
    public static ConfirmRechargeRequest getRequest(String paypalToken, String paypalPaymentId, String paypalPayerId, Integer quantity) {
        ConfirmRechargeRequest request = new ConfirmRechargeRequest();
        request.paypalToken = paypalToken;
        request.paypalPaymentId = paypalPaymentId;
        request.paypalPayerId = paypalPayerId;
        request.quantity = quantity;
        request.rechargeType = Enums.eRechargeType.PAYPAL.getValue();
        return request;
    }
}
