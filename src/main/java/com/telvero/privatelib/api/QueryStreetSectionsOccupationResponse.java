/*
 * Gson-mapped occupation reply: a result code, the occupation data as one raw string, and colour
 * values for three levels together with two percentage values that divide them.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryStreetSectionsOccupationResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("o")
    public String streetsOcuppationData;

    @SerializedName("cl1")
    public String colourLevel1;

    @SerializedName("cl2")
    public String colourLevel2;

    @SerializedName("cl3")
    public String colourLevel3;

    @SerializedName("pl1")
    public int percentatgeLevel1;

    @SerializedName("pl2")
    public int percentatgeLevel2;


}
