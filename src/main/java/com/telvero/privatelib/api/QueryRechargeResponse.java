/*
 * Gson-mapped, Serializable recharge reply that extends LayoutTypeResponse. It holds the result,
 * the coupon and new-balance values, and three optional fee lines (card fee, service fee, tax),
 * each made of an enabled flag, a label and an amount, plus subtotal and total. The constructor
 * presets the fee flags so a reply that omits them reads as all fees disabled.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryRechargeResponse extends LayoutTypeResponse implements Serializable {

    @SerializedName("r")
    public int result;

    @SerializedName("vat")
    public String vat;

    @SerializedName("quantity")
    public int quantity;

    @SerializedName("coupval")
    public int coupVal;

    @SerializedName("freeval")
    public String freeVal;

    @SerializedName("newbal")
    public int newBal;

    @SerializedName("rechargeid")
    public String rechargeId;

    /**
     * The three Is...ToBeAdded flags are boxed Booleans; the constructor gives them false, so they
     * are non-null unless the JSON sets them explicitly.
     */
    @SerializedName("IsCCFeeToBeAdded")
    public Boolean creditCardFeeIsEnabled;

    @SerializedName("CCFeeLbl")
    public String creditCardFeeLabel;

    @SerializedName("CCFee")
    public int creditCardFee;

    @SerializedName("IsServFeeeToBeAdded")
    public Boolean serviceFeeIsEnabled;

    @SerializedName("ServFeeLbl")
    public String serviceFeeLabel;

    @SerializedName("ServFee")
    public int serviceFee;

    @SerializedName("IsTAXToBeAdded")
    public Boolean taxFeeIsEnabled;

    @SerializedName("TAXLbl")
    public String taxFeeLabel;

    @SerializedName("TAX")
    public int taxFee;

    @SerializedName("SubtotalLbl")
    public String subtotalLabel;

    @SerializedName("Subtotal")
    public int subtotalFee;

    @SerializedName("TOLTALLbl")
    public String totalFeeLabel;

    @SerializedName("TOTAL")
    public int totalFee;


    /**
     * Gson calls this no-argument constructor and then overwrites only the keys present. A reply
     * without IsTAXToBeAdded therefore leaves taxFeeIsEnabled false instead of null.
     */
    public QueryRechargeResponse() {
        serviceFeeIsEnabled = false;
        creditCardFeeIsEnabled = false;
        taxFeeIsEnabled = false;
    }

}
