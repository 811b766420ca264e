package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * A reply without r leaves result at 0, which reads as OK; absent balances also read as 0.
 */
public class ConfirmUnParkingOperationResponse
{
    /**
     * <p>Result</p>
     * <p>Where:</p>
     * <ul>
     *     <li>0 &rarr; OK</li>
     *     <li>1 &rarr; Error invoking WS</li>
     *     <li>2 &rarr; Error in data introduced</li>
     *     <li>3 &rarr; Parking operation does not exist for given license plate</li>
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
     * Null when the reply carries no operationid.
     */
    @SerializedName("operationid")
    public String operationId;

    /**
     * <p>Current date</p>
     */
    @SerializedName("cityDatetime")
    public String cityDatetime;
}
