/*
 * ORMLite table mapstreetsectiongeometry, one row per point with its grid, section, color and
 * polygon number. The id is generated on insert, and every other column is declared not null.
 */
package com.telvero.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "mapstreetsectiongeometry")
public class DBModelMapStreetSectionGeometry {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public int gridId;

    @DatabaseField(canBeNull = false)
    public int streetSectionId;

    @DatabaseField(canBeNull = false)
    public String color;

    @DatabaseField(canBeNull = false)
    public int polygonNumber;

    @DatabaseField(canBeNull = false)
    public double latitude;

    @DatabaseField(canBeNull = false)
    public double longitude;
}
