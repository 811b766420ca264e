/*
 * Gson-mapped sync row for a grid with a description plus x, y, max_x and max_y values, all boxed
 * so missing keys stay null.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSectionsGrid extends SyncTableDataBase {
    @SerializedName("desc")
    public String description;
    @SerializedName("x")
    public Integer x;
    @SerializedName("y")
    public Integer y;
    @SerializedName("max_x")
    public Integer maxX;
    @SerializedName("max_y")
    public Integer maxY;
}
