/*
 * Builds the request that asks for the time-step tariff of a parking operation for one plate,
 * sector, street sector and tariff type. The private constructor forces callers through
 * getRequest, which also stamps the request with the current device time.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class QueryParkingOperationWithTimeStepsRequest extends BaseRequest {

    @SerializedName("p")
    public String plate;

    /**
     * Timestamp text in HHmmssddMMyy form, filled by getRequest.
     */
    @SerializedName("d")
    public String date;

    @SerializedName("g")
    public String parkingSector;

    @SerializedName("strse")
    public String streetSector;

    @SerializedName("ad")
    public String tariffType;


    // The private constructor.
    private QueryParkingOperationWithTimeStepsRequest() {}


    // This method creates the parking-operation-with-time-steps request.
    public static QueryParkingOperationWithTimeStepsRequest getRequest(String plate, String parkingSector, String streetSector,
                                                                       String tariffType) {

        // Fields are assigned directly after construction; nothing here validates them, so null
        // arguments are sent as null.
        QueryParkingOperationWithTimeStepsRequest requestObject =

                new QueryParkingOperationWithTimeStepsRequest();

        requestObject.plate = plate;
        // Joda formats the current time in the device's default time zone as twelve zero-padded
        // digits: hour, minute, second, day, month, two-digit year. For example, 09:05:07 starts
        // the string with "090507".
        requestObject.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        requestObject.parkingSector = parkingSector;
        requestObject.streetSector = streetSector;
        requestObject.tariffType = tariffType;

        return requestObject;
    }
}
