package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a parking confirmation. A reply missing r reads as 0, the OK code, because result is a
 * primitive int; utcOffset, being Integer, is null when absent.
 */
public class ConfirmParkingOperationResponse
{
    /**
     * <p>Result</p>
     * <p>Where:</p>
     * <ul>
     *     <li>0 &rarr; OK (Payment has been made and parking operation created)</li>
     *     <li>1 &rarr; Error invoking WS</li>
     *     <li>2 &rarr; Error in data introduced</li>
     *     <li>3 &rarr; Error finding license plate for given user account</li>
     *     <li>4 &rarr; Error inserting application in data base</li>
     *     <li>5 &rarr; Not enough balance to pay for parking operation</li>
     *     <li>6 &rarr; Application already existing</li>
     *     <li>7 &rarr; Wrong card number</li>
     *     <li>8 &rarr; Error on postpay option</li>
     *     <li>9 &rarr; Bluetooth option is not activated for the given client</li>
     *     <li>10 &rarr; Security code activation error</li>
     *     <li>11 &rarr; Security services error</li>
     *     <li>12 &rarr; Not enough time balance information</li>
     *     <li>100 &rarr; Unindentified error</li>
     * </ul>
     */
    @SerializedName("r")
    public int result;

    /**
     * <p>Time balance</p>
     */
    @SerializedName("new_time_bal")
    public int newTimeBalance;

    /**
     * <p>Monetary balance</p>
     */
    @SerializedName("newbal")
    public int newBalance;

    /**
     * Set only when the server includes operationid; otherwise null.
     */
    @SerializedName("operationid")
    public String operationId;

    /**
     * <p>UTC offset</p>
     */
    @SerializedName("utc_offset")
    public Integer utcOffset;

    /**
     * <p>Current date</p>
     */
    @SerializedName("cityDatetime")
    public String cityDatetime;

    /**
     * Null unless the server returns a 3DS URL.
     */
    @SerializedName("ThreeDSURL")
    public String ThreeDSURL;
}
