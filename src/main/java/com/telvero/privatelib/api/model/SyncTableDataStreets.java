/*
 * Gson-mapped sync row for a street with a description and external id.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreets extends SyncTableDataBase {
    @SerializedName("desc")
    public String description;
    @SerializedName("idext")
    public String externalId;
}
