/*
 * Gson-mapped, Serializable reply to a recharge, extending LayoutTypeResponse. Each charge
 * component comes as an integer amount paired with a ready-made label string, and three flags say
 * whether the service, card and tax fees are added. Nothing is computed here; values are read
 * exactly as the server sends them.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryRechargeResponse extends LayoutTypeResponse implements Serializable {

    @SerializedName(value = "r")
    public int result;

    @SerializedName(value = "BaseAmount")
    public int baseAmount;

    @SerializedName(value = "BaseAmountLBL")
    public String baseAmountLabel;

    @SerializedName(value = "BonificationAmount")
    public int  bonificationAmount;

    @SerializedName(value = "BonificationAmountLBL")
    public String bonificationAmountLabel;

    @SerializedName(value = "ServFee")
    public int serviceFee;

    @SerializedName(value = "ServFeeLbl")
    public String serviceFeeLabel;

    @SerializedName(value = "CCFee")
    public int creditCardFee;

    @SerializedName(value = "CCFeeLbl")
    public String creditCardFeeLabel;

    @SerializedName(value = "TAX")
    public int taxFee;

    @SerializedName(value = "TAXLbl")
    public String taxFeeLabel;

    @SerializedName(value = "TOTAL")
    public int totalFee;

    /**
     * The key string must match the server's JSON exactly as written, or totalFeeLabel stays null.
     */
    @SerializedName(value = "TOLTALLbl")
    public String totalFeeLabel;

    @SerializedName(value = "AmountToBeRecharged")
    public int amountToBeRecharged;

    @SerializedName(value = "AmountToBeRechargedLBL")
    public String amountToBeRechargedLabel;

    @SerializedName(value = "vat")
    public String vat;

    @SerializedName(value = "rechargeid")
    public String rechargeId;

    @SerializedName(value = "newbal")
    public int newBal;

    /**
     * Boxed flags keep false when their key is absent, but an explicit JSON null sets them to
     * null, so unboxing needs a check. This key, like the others, must stay spelled exactly as the
     * server sends it.
     */
    @SerializedName(value = "IsServFeeeToBeAdded")
    public Boolean serviceFeeIsEnabled = false;

    @SerializedName(value = "IsCCFeeToBeAdded")
    public Boolean creditCardFeeIsEnabled = false;

    @SerializedName(value = "IsTAXToBeAdded")
    public Boolean taxFeeIsEnabled = false;

    /**
     * quantity and the other primitive amounts read 0 when missing, which cannot be told apart
     * from a real zero.
     */
    @SerializedName(value = "quantity")
    public int quantity;

    @SerializedName(value = "Subtotal")
    public int subtotalFee;

    @SerializedName(value = "SubtotalLbl")
    public String subtotalLabel;

    @SerializedName(value = "coupval")
    public int coupVal;

    @SerializedName(value = "freeval")
    public String freeVal;

}
