/*
 * Gson-mapped sync row for one point of a street section's geometry, linked by strseid.
 * Coordinates and the applicability dates stay as raw strings and are not parsed here.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSectionsGeometry extends SyncTableDataBase {
    @SerializedName("strseid")
    public Long streetSectionId;
    @SerializedName("lat")
    public String latitude;
    @SerializedName("lon")
    public String longitude;
    @SerializedName("order")
    public Integer order;
    @SerializedName("pol")
    public Integer polNumber;
    @SerializedName("appdatefrom")
    public String startDate;
    @SerializedName("appdateend")
    public String endDate;
}
