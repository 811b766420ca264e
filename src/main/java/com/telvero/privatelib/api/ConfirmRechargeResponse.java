package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * A reply missing r reads as 0, the OK code. autoRecharge is a Boolean and stays null when absent,
 * so unboxing it directly would throw.
 */
public class ConfirmRechargeResponse
{
    /**
     * <p>Result</p>
     * <ul>
     *     <li>0 &rarr; OK (Payment has been made)</li>
     *     <li>1 &rarr; Action not allowed for free payment user</li>
     *     <li>2 &rarr; Wrong data introduced</li>
     *     <li>100 &rarr; Unindentified error</li>
     * </ul>
     */
    @SerializedName("r")
    public int result;

    /**
     * <p>New balance</p>
     */
    @SerializedName("newbal")
    public int newBal;

    /**
     * <p>New Pagatelia balance</p>
     */
    @SerializedName("new_pagatelia_balance")
    public int newPagateliaBalance;

    /**
     * <p>Auto recharge</p>
     * <ul>
     *     <li>True &rarr; enabled</li>
     *     <li>False &rarr; disabled</li>
     * </ul>
     */
    @SerializedName("autorech")
    public Boolean autoRecharge;

    /**
     * <p>Auto recharge below quantity. Minimal amount (valid if 'autrech' = 1)</p>
     */
    @SerializedName("autbelow")
    public Integer autoRechargeBelow;

    /**
     * <p>Auto recharge quantity. Amount to recharge (valid if 'autrech' = 1)</p>
     */
    @SerializedName("autamo")
    public Integer autoRechargeAmount;
}
