/*
 * Builds the tariff query for a plate and parking zone, stamped with the current time and
 * optionally the device's last known position. The static factory fills each field, formats the
 * date with a fresh formatter, and leaves gps unset when no location is given.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QueryParkingTariffsRequest extends BaseRequest {

    @SerializedName("p")
    public String plateNum;

    /**
     * Zone id travels as a long under key g.
     */
    @SerializedName("g")
    public long parckingZone;

    @SerializedName("d")
    public String date;

    /**
     * This package's own Location type, which is why the factory names android.location.Location
     * in full. It stays null when no location is known.
     */
    @SerializedName("gps")
    public Location gps;


    public QueryParkingTariffsRequest() {
        super();
    }


    /**
     * Creates a new SimpleDateFormat on each call, since that class is not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private static String buildStringDate(Date date) {
        // HHmmssddMMyy
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy", Locale.US);
        return sdf.format(date);
    }

    public static QueryParkingTariffsRequest getQueryParkingTariffsRequest(String plateNum, long parckingZone, android.location.Location lastKnownLocation) {

        QueryParkingTariffsRequest requestObject = new QueryParkingTariffsRequest();

        requestObject.plateNum = plateNum;
        requestObject.parckingZone = parckingZone;
        requestObject.date = buildStringDate(new Date());
        if (lastKnownLocation != null) {
            // Coordinates become strings through String.valueOf, so a latitude of 40.5 is sent as
            // "40.5".
            requestObject.gps = new Location(String.valueOf(lastKnownLocation.getLatitude()), String.valueOf(lastKnownLocation.getLongitude()));
        }

        return requestObject;
    }
}
