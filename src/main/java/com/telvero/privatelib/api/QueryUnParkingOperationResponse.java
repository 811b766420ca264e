/*
 * Gson-mapped, Serializable reply to an unparking request. It holds a result code and a list of
 * refunds under refunds.refund. Each Refund extends LayoutTypeResponse and carries the plate,
 * start, end and previous end dates, the refunded time and quantity, an exchange rate, and fee,
 * VAT, subtotal and total amounts with their labels in both the base and the qch forms.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QueryUnParkingOperationResponse implements Serializable {

    @SerializedName("r")
    public int result;

    @SerializedName("refunds")
    public Refunds refunds;

    /**
     * Static nested, so it can be created and serialized without an outer instance.
     */
    public static class Refund extends LayoutTypeResponse implements Serializable {

        @SerializedName("p")
        public String plate;

        @SerializedName("d1")
        public String initialDate;

        @SerializedName("d2")
        public String endDate;

        @SerializedName("d_prev_end")
        public String previousEndDate;

        @SerializedName("t")
        public int tariffTime;

        /**
         * Boxed fields here (timeBalance, fee, vat, subtotal, total, refundBalanceType) stay null
         * when their key is missing, while the int fields such as quantity default to 0.
         */
        @SerializedName("time_bal")
        public Integer timeBalance;

        @SerializedName("q")
        public int quantity;

        @SerializedName("chng")
        public float exchange;

        @SerializedName("q_fee")
        public Integer fee;

        @SerializedName("q_fee_lbl")
        public String feeLabel;

        @SerializedName("q_vat")
        public Integer vat;

        @SerializedName("q_vat_lbl")
        public String vatLabel;

        @SerializedName("q_subtotal")
        public Integer subtotal;

        @SerializedName("q_subtotalLbl")
        public String subtotalLabel;

        @SerializedName("q_total")
        public Integer total;

        @SerializedName("q_total_lbl")
        public String totalLabel;

        @SerializedName("g")
        public String zoneId;

        /**
         * The qch amounts are plain ints, so missing keys read as 0.
         */
        @SerializedName("qch")
        public int qch;

        @SerializedName("qch_fee")
        public int qch_fee;

        @SerializedName("qch_total")
        public int qch_total;

        @SerializedName("qch_subtotal")
        public int qch_subtotal;

        /**
         * Raw int read from key exp; no helper here turns it into a boolean.
         */
        @SerializedName("exp")
        public int parkingexpired;

        @SerializedName("refund_balance_type")
        public Integer refundBalanceType;
    }

    /**
     * Wrapper that matches the JSON nesting refunds.refund; refundList is null when that key is
     * absent.
     */
    public static class Refunds implements Serializable {

        @SerializedName("refund")
        public List<Refund> refundList;
    }

}
