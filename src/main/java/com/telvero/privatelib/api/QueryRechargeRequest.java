/*
 * Builds a recharge request in one of two forms: a QR or coupon code with its type id, or a plain
 * amount charged to the default payment method. Each static factory sets only the fields of its
 * own form and leaves the others unset.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryRechargeRequest extends BaseRequest {

    public static final int TYPE_DEFAULT_PAYMENT_METHOD = 0;
    public static final int TYPE_QR_CODE = 1;
    public static final int TYPE_COUPON_NUMBER = 2;

    @SerializedName("code")
    public String code;

    @SerializedName("typeid")
    public int typeId;

    /**
     * Boxed, so it stays null in code-based requests.
     */
    @SerializedName("q")
    public Integer quantity;


    /**
     * Code form: typeId should be TYPE_QR_CODE or TYPE_COUPON_NUMBER, but any int is accepted, and
     * quantity stays null.
     */
    public static QueryRechargeRequest getRequest(int typeId, String code) {
        QueryRechargeRequest request = new QueryRechargeRequest();
        request.typeId = typeId;
        request.code = code;
        return request;
    }

    /**
     * Amount form: fixes typeId to TYPE_DEFAULT_PAYMENT_METHOD and leaves code null.
     */
    public static QueryRechargeRequest getRequest(int quantity) {
        QueryRechargeRequest request = new QueryRechargeRequest();
        request.typeId = TYPE_DEFAULT_PAYMENT_METHOD;
        request.quantity = quantity;
        return request;
    }
}
