/*
 * Maps a ticket detail response onto Java fields through Gson's short JSON keys, adding to what
 * LayoutTypeResponse holds. Implementing Serializable lets the whole object travel wherever Java
 * serialization is used.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.LayoutTypeResponse;

import java.io.Serializable;

public class TicketDetails extends LayoutTypeResponse implements Serializable {

    @SerializedName("d")
    public String date;

    @SerializedName("cur")
    public String currency;

    @SerializedName("df")
    public String limit;

    @SerializedName("df_lbl")
    public String labelMaximumPaymentDate;

    @SerializedName("lp")
    public String licensePlate;

    @SerializedName("fnumber")
    public String fnumber;

    /**
     * userQuantity and quantity are primitive ints, so a missing key reads as 0 rather than null.
     */
    @SerializedName("qch")
    public int userQuantity;

    @SerializedName("q")
    public int quantity;

    /**
     * The Integer amount fields stay null when their key is missing, so callers must null-check
     * them before unboxing.
     */
    @SerializedName("q_subtotal")
    public Integer subtotal;

    @SerializedName("q_subtotalLbl")
    public String subtotalLabel;

    @SerializedName("q_fee")
    public Integer fee;

    @SerializedName("q_fee_lbl")
    public String feeLabel;

    @SerializedName("q_total")
    public Integer total;

    @SerializedName("q_total_lbl")
    public String totalLabel;

    @SerializedName("qch_fee")
    public Integer qch_fee;

    @SerializedName("qch_total")
    public Integer qch_total;

    @SerializedName("q_vat")
    public Integer vat;

    @SerializedName("q_vat_lbl")
    public String vatLabel;

    @SerializedName("ta")
    public String articleType;

    @SerializedName("dta")
    public String articleDescription;

    @SerializedName("lit")
    public String articleDescriptionLiteral;

    /**
     * Primitive float, so a missing chng key reads as 0.
     */
    @SerializedName("chng")
    public float exchange;

    @SerializedName("q_lbl")
    public String labelQuantity;

}
