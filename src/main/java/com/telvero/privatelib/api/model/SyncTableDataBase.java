/*
 * Gson-mapped base row for sync records: row id, version, and the movtype string.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class SyncTableDataBase {

    @SerializedName("id")
    public long id;
    @SerializedName("version")
    public long version;
    @SerializedName("movtype")
    public String movType;
}
