/*
 * Gson-mapped sync row for one ordered point of a grid's geometry, linked by gridid, with
 * latitude, longitude and date strings kept unparsed.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSectionsGridGeometry extends SyncTableDataBase {
    @SerializedName("gridid")
    public Long streetSectionGridId;
    @SerializedName("lat")
    public String latitude;
    @SerializedName("lon")
    public String longitude;
    @SerializedName("order")
    public Integer order;
    @SerializedName("appdatefrom")
    public String startDate;
    @SerializedName("appdateend")
    public String endDate;
}
