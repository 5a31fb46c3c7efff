/*
 * Gson-mapped, Serializable reply to an unparking request: a result code, an optional text for
 * when unparking is refused, and a wrapper holding refund entries. Each refund names the plate,
 * zone, tariff and section it applies to. It carries dates as strings, amounts as numbers with
 * matching labels, and a second set of qch values beside the main quantities. Refund itself
 * extends LayoutTypeResponse, so each entry also inherits whatever fields that class declares.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QueryUnParkingOperationResponse extends LayoutTypeResponse implements Serializable {

    @SerializedName(value = "r")
    public int result;

    @SerializedName(value = "refunds")
    public Refunds refunds;

    @SerializedName(value = "literal_unpark_not_allowed")
    public String literalUnparkNotAllowed;

    public static class Refunds implements Serializable {

        @SerializedName(value = "refund")
        public List<Refund> refundList;


    }

    public static class Refund extends LayoutTypeResponse implements Serializable {

        @SerializedName(value = "p")
        public String plate;

        @SerializedName(value = "q")
        public int quantity;

        @SerializedName(value = "q_lbl")
        public String quantityLabel;

        @SerializedName(value = "d1")
        public String initialDate;

        @SerializedName(value = "d2")
        public String endDate;

        @SerializedName(value = "d_prev_end")
        public String previousEndDate;

        @SerializedName(value = "t")
        public int tariffTime;

        /**
         * Fee, subtotal, VAT and total are boxed so a missing key stays null rather than 0;
         * callers must check before unboxing, unlike the primitive quantity.
         */
        @SerializedName(value = "q_fee")
        public Integer fee;

        @SerializedName(value = "q_fee_lbl")
        public String feeLabel;

        @SerializedName(value = "q_subtotal")
        public Integer subtotal; //[subtotal]

        @SerializedName(value = "q_subtotalLbl")
        public String subtotalLabel;

        @SerializedName(value = "q_vat")
        public Integer vat;

        @SerializedName(value = "q_vat_lbl")
        public String vatLabel;

        @SerializedName(value = "q_total")
        public Integer total;

        @SerializedName(value = "q_total_lbl")
        public String totalLabel; //[Importe total del parking a pagar]

        @SerializedName(value = "ad")
        public String tariffId;

        @SerializedName(value = "g")
        public String zoneId;

        @SerializedName(value = "sts")
        public String streetSectionId;

        /**
         * The only float amount here, so fractional values survive that the int fields would
         * reject.
         */
        @SerializedName(value = "chng")
        public float exchange;

        /**
         * timeBalance and refundBalanceType are boxed and may be null when absent.
         */
        @SerializedName(value = "time_bal")
        public Integer timeBalance;

        /**
         * Read from "exp"; a missing key leaves 0.
         */
        @SerializedName(value = "exp")
        public int parkingexpired;

        @SerializedName(value = "refund_balance_type")
        public Integer refundBalanceType;

        /**
         * The qch fields are primitives, so any of them missing from the JSON reads as 0.
         */
        @SerializedName(value = "qch")
        public int qch;

        @SerializedName(value = "qch_fee")
        public int qch_fee;

        @SerializedName(value = "qch_subtotal")
        public int qch_subtotal;

        @SerializedName(value = "qch_total")
        public int qch_total;
    }

}
