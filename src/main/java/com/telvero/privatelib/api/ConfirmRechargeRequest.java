/*
 * Builds the payload that confirms a balance recharge. There are four overloads: recharge id with
 * type and external session, id with quantity only, quantity with type, and a PayPal result. Each
 * overload fills only its own fields, and the rest keep Java defaults. So an unset rechargeType is
 * 0, the value of CREDIT_CARD, and autoRecharge is 0. gps and the auto-recharge amounts are never
 * set by any factory.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmRechargeRequest extends BaseRequest
{
    @SerializedName("rechargeid")
    public String recharegeId;

    @SerializedName("q")
    public int quantity;

    @SerializedName("t")
    public int rechargeType;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("PagateliaSessionID")
    public String pagateliaSessionID;

    @SerializedName("Paypal_id")
    public String PaypalId;

    @SerializedName("Paypal_intent")
    public String PaypalIntent;

    @SerializedName("Paypal_create_time")
    public String PaypalCreateTime;

    @SerializedName("Paypal_state")
    public String PaypalState;

    @SerializedName("Paypal_authorization_id")
    public String PaypalAuthorizationId;

    @SerializedName("autrech")
    public int autoRecharge;

    @SerializedName("autamo")
    public Integer autoRechargeAmount;

    @SerializedName("autbelow")
    public Integer autoRechargeBelow;

    public static ConfirmRechargeRequest getRequest(String rechargeId, int quantity, int rechargeType, String pagateliaSessionID)
    {
        ConfirmRechargeRequest confirmRechargeRequestData = new ConfirmRechargeRequest();

        confirmRechargeRequestData.recharegeId = rechargeId;
        confirmRechargeRequestData.quantity = quantity;
        confirmRechargeRequestData.rechargeType = rechargeType;
        confirmRechargeRequestData.pagateliaSessionID = pagateliaSessionID;

        return confirmRechargeRequestData;
    }

    /**
     * Sets only the id and quantity. rechargeType therefore stays at 0, which equals CREDIT_CARD's
     * value.
     */
    public static ConfirmRechargeRequest getRequest(String spotyRecharegeId, int quantity)
    {
        ConfirmRechargeRequest confirmRechargeRequestData = new ConfirmRechargeRequest();

        confirmRechargeRequestData.recharegeId = spotyRecharegeId;
        confirmRechargeRequestData.quantity = quantity;

        return confirmRechargeRequestData;
    }

    /**
     * Delegates with empty strings instead of null for the recharge id and session id. Those keys
     * are therefore serialized as empty values rather than left out.
     */
    public static ConfirmRechargeRequest getRequest(int quantity, int rechargeType)
    {
        return getRequest("", quantity, rechargeType, "");
    }

    public static ConfirmRechargeRequest getRequest(String create_time, String id, String intent, String state, String authorization_id, int quantity)
    {
        ConfirmRechargeRequest confirmRechargeRequestData = new ConfirmRechargeRequest();

        confirmRechargeRequestData.PaypalCreateTime = create_time;
        confirmRechargeRequestData.PaypalId = id;
        confirmRechargeRequestData.PaypalIntent = intent;
        confirmRechargeRequestData.PaypalState = state;
        confirmRechargeRequestData.PaypalAuthorizationId = authorization_id;

        confirmRechargeRequestData.quantity = quantity;
        // The type is fixed to PAYPAL, value 5, since this overload takes no type argument.
        confirmRechargeRequestData.rechargeType = ConfirmRechargeRequest.eRechargeType.PAYPAL.getValue();

        return confirmRechargeRequestData;
    }


    /**
     * Numeric codes sent under key "t". getValue returns the constructor argument rather than
     * ordinal(), so reordering the constants keeps the codes that are sent unchanged.
     */
    public enum eRechargeType
    {
        CREDIT_CARD(0),
        QR(1),
        CODE(2),
        PAGATELIA(3),
        SPOTY(4),
        PAYPAL(5);

        private int value;

        eRechargeType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
