/*
 * Builds a fine-payment quantity query from a fine number, a city id and a timestamp formatted
 * when the request is built. The private constructor makes getRequest the only way to create one.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class QueryFinePaymentQuantityRequest extends BaseRequest {
    @SerializedName("cityID")
    public Integer cityId;
    @SerializedName("f")
    public String fineNumber;
    @SerializedName("d")
    public String date;

    private QueryFinePaymentQuantityRequest() {
    }

    public static QueryFinePaymentQuantityRequest getRequest(String fineNumber, int cityId) {
        QueryFinePaymentQuantityRequest request = new QueryFinePaymentQuantityRequest();

        request.fineNumber = fineNumber;
        request.cityId = cityId;
        // The stamp is 12 digits, in the order hour, minute, second, day, month and two-digit
        // year. It uses the current time in Joda's default time zone.
        request.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());

        return request;
    }
}
