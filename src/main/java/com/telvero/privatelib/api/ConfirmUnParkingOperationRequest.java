/*
 * Builds the payload that ends a parking operation for a plate. It carries the amounts, the
 * previous end date, a build-time timestamp and the logged-in user's city. The private constructor
 * makes getRequest the only way in from outside, and it fills these fields from its arguments. gps
 * stays null.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmUnParkingOperationRequest extends BaseRequest
{
    @SerializedName("q")
    public int amount;

    @SerializedName("q_fee")
    public int fee;

    @SerializedName("q_vat")
    public int vat;

    @SerializedName("q_total")
    public int total;

    @SerializedName("cityID")
    public int cityId;

    @SerializedName("p")
    public String plate;

    @SerializedName("d")
    public String date;

    @SerializedName("gps")
    public Location gps;

    /**
     * <p>Previous end date</p>
     */
    @SerializedName("d_prev_end")
    public String previousEndDate;

    private ConfirmUnParkingOperationRequest() {}

    public static ConfirmUnParkingOperationRequest getRequest(String plate, int amount, int fee, int vat, int total, String previousEndDate)
    {
        ConfirmUnParkingOperationRequest confirmUnParkingOperationRequest = new ConfirmUnParkingOperationRequest();

        confirmUnParkingOperationRequest.plate = plate;
        // Formatted as HHmmssddMMyy from the device clock at build time, like the other confirm
        // requests.
        confirmUnParkingOperationRequest.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        confirmUnParkingOperationRequest.amount = amount;
        confirmUnParkingOperationRequest.fee = fee;
        confirmUnParkingOperationRequest.vat = vat;
        confirmUnParkingOperationRequest.total = total;
        // The city is taken from the user model rather than from an argument, so UserModel must
        // already hold user info when getRequest runs.
        confirmUnParkingOperationRequest.cityId = UserModel.single().getUserInfo().getIntCityId();
        confirmUnParkingOperationRequest.previousEndDate = previousEndDate;

        return confirmUnParkingOperationRequest;
    }
}
