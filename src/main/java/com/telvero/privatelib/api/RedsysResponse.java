/*
 * Plain holder for the outcome of a payment with card data, an error code and message, and an
 * amount. It has no SerializedName annotations, so any mapping matches the field names as written.
 * Two checks read its state: isSuccess looks at result and hasError looks at errorCode.
 */
package com.telvero.privatelib.api;

import android.text.TextUtils;

public class RedsysResponse {
    public String errorMessage;
    public String errorCode;

    public String result;

    public String currency;

    public String bsredsys_masked_card_number;
    public String bsredsys_card_hash;
    public String bsredsys_card_scheme;
    public String bsredsys_auth_code;
    public String bsredsys_reference;
    public String bsredsys_expires_end_year;
    public String bsredsys_expires_end_month;
    public String bsredsys_transaction_id;
    public String bsredsys_auth_result;
    public String bsredsys_3ds_cres;
    public String bsredsys_3ds_methoddata;
    public String bsredsys_date_time_local_fmt;
    public String bsredsys_card_reference;
    public String bsredsys_3ds_trans_id;
    public String bsredsys_3ds_pares;
    public String email;
    public int amount;



    /**
     * TextUtils.isEmpty guards null, so null or "" gives false. The comparison is case-sensitive,
     * so "Succeeded" also gives false.
     */
    public boolean isSuccess() {
        return !TextUtils.isEmpty(result) && result.equals("succeeded");
    }

    /**
     * Looks only at errorCode, independent of result, so isSuccess and hasError can both be true
     * for one response.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(errorCode);
    }

}
