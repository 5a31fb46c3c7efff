/*
 * Gson target for the amount and currency reply, which adds labels for the fee, subtotal, tax,
 * total and service lines. It also carries several Value fields, each a list of integers. The
 * class and its Value type both implement Serializable, so a whole response can go through Java
 * serialization.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Results:
 * respuesta<br/>
 * <r>numero inválido</r> <br/>
 * <curr>currency type</curr>  <br/>
 * <val_autbelow>2</val_autbelow> <br/>
 * <val_autamo>10</val_autamo> <br/>
 * </respuesta><br/>
 */
public class GetUserAmountCurrencyResponse extends LayoutTypeResponse implements Serializable {

    /**
     * A primitive int, so a missing r reads as 0.
     */
    @SerializedName("r")
    public int result;

    @SerializedName("curr")
    public String currency;

    @SerializedName("q") //Quantity
    public int quantity;

    @SerializedName("CCFeeLbl")
    public String creditCardFeeLabel;

    @SerializedName("SubtotalLbl")
    public String subtotalLabel;

    @SerializedName("TAXLbl")
    public String taxFeeLabel;

    @SerializedName("TOLTALLbl")
    public String totalFeeLabel;

    @SerializedName("ServFeeLbl")
    public String serviceFeeLabel;

    /**
     * An int, so it defaults to 0 when the key is absent.
     */
    @SerializedName("RefundMoney")
    public int RefundMoney;

    /**
     * Each Value field is null when its key is missing from the reply.
     */
    @SerializedName("rechdefvalues")
    public Value rechdefvalues;

    @SerializedName("rechdefvalues_base")
    public Value rechdefvalues_base;

    @SerializedName("rechdefvalues_vat")
    public Value rechdefvalues_vat;

    @SerializedName("rechdefvalues_subtotal")
    public Value rechdefvalues_subtotal;

    @SerializedName("rechdefvalues_fee")
    public Value rechdefvalues_fee;

    @SerializedName("val_autbelow")
    public Value val_autbelow;

    @SerializedName("val_autamo")
    public Value val_autamo;


    /**
     * A non-static inner class, so each Value keeps a reference to its enclosing response. Java
     * serialization of a Value therefore writes that response too, which works only because the
     * response is Serializable as well.
     */
    public class Value implements Serializable {
        /**
         * With no SerializedName annotation, the JSON key is the field name value itself.
         */
        public List<Integer> value;
    }
}
