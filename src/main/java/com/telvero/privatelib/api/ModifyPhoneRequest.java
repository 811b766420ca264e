/*
 * Carries a phone-change request with a country code, a phone number and an email, serialized by
 * Gson under the keys shown. getRequest copies its three arguments in unchanged, with no
 * validation, so null strings pass straight through.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyPhoneRequest extends BaseRequest {

    @SerializedName("ccode")
    public int countryCode;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    public static ModifyPhoneRequest getRequest(int countryCode, String phone, String email) {
        ModifyPhoneRequest request = new ModifyPhoneRequest();
        request.countryCode = countryCode;
        request.phone = phone;
        request.email = email;
        return request;
    }
}
