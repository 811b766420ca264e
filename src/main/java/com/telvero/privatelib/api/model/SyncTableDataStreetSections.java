/*
 * Gson-mapped sync row for a street section. It extends the base id, version and movtype with
 * street ids, description, colour, group and external id, and absent keys stay null.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSections extends SyncTableDataBase {
    @SerializedName("strid")
    public Long streetId;
    @SerializedName("stridfrom")
    public Long streetIdFrom;
    @SerializedName("stridto")
    public Long streetIdTo;
    @SerializedName("desc")
    public String description;
    @SerializedName("colour")
    public String colour;
    @SerializedName("grpid")
    public Long groupId;
    @SerializedName("idext")
    public String externalId;
}
