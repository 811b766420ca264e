/*
 * Carries the fields of a Stripe card charge result and interprets them.
 */
package com.telvero.privatelib.api;

import android.text.TextUtils;

public class StripeResponse {

    public int amount;
    public String cardPAN;
    public String cardExpMonth;
    public String cardExpYear;
    public String cardScheme;
    public String cardToken;
    public String chargeDateTime;
    public String chargeID;
    public String currency;
    public String customerID;
    public String email;
    public String errorCode;
    public String errorMessage;
    public String result;

    public boolean isSuccess(){
        // TextUtils.isEmpty covers null, so a missing result reads as failure instead of throwing.
        return !TextUtils.isEmpty(result) && result.equals("succeeded");
    }

    public boolean hasError(){
        // This check is independent of isSuccess, so a response with a null result and an empty
        // errorCode reports neither success nor error.
        return !TextUtils.isEmpty(errorCode);
    }
}
