/*
 * Gson-mapped sync row linking a street section id (strseid) to a grid id (gridid).
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSectionsStreetSectionsGrid extends SyncTableDataBase {
    @SerializedName("strseid")
    public Long streetSectionId;
    @SerializedName("gridid")
    public Long streetSectionGridId;
}
