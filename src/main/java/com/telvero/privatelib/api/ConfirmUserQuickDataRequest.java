/*
 * Quick sign-up body with country code, contact data, password, licence plate, payment method,
 * subscription type and auto-recharge settings.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserQuickDataRequest extends BaseRequest {

    @SerializedName("ccode")
    private Integer country;

    @SerializedName("phone")
    private String cellNumber;

    @SerializedName("email")
    private String email;

    @SerializedName("pass")
    private String password;

    @SerializedName("license")
    private String licensePlate;

    @SerializedName("paymeth")
    private Integer payMethod;

    @SerializedName("legaltermsver")
    public String legaltermsver;

    @SerializedName("subscription_type")
    private Integer subscriptionType;

    public Integer autrech = 0;
    public Integer autbelow = 0;
    public Integer autamo = 0;

    /**
     * Primitive int, so it is sent as 0 unless assigned.
     */
    @SerializedName("utc_offset")
    public int utcoffset;
}
