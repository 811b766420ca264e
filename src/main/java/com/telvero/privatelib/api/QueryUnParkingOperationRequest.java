/*
 * Builds the unparking request for one plate, stamped with the current device time. The private
 * constructor routes every caller through getRequest, so the date is always filled.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class QueryUnParkingOperationRequest extends BaseRequest{

    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;


    // The private constructor.
    private QueryUnParkingOperationRequest() {}


    // This method creates the unparking operation request.
    public static QueryUnParkingOperationRequest getRequest(String plate) {

        QueryUnParkingOperationRequest requestObject =
                new QueryUnParkingOperationRequest();

        requestObject.plate = plate;
        // Uses the same twelve-digit HHmmssddMMyy form as the other requests, formatted in the
        // device's default time zone.
        requestObject.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());

        return requestObject;
    }
}
