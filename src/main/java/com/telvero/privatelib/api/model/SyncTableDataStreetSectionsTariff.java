/*
 * Gson-mapped sync row linking a street section id to a tariff id.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataStreetSectionsTariff extends SyncTableDataBase {
    @SerializedName("strseid")
    public Long streetSectionId;
    @SerializedName("tarid")
    public Long tariffId;
}
