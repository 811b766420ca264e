/*
 * ORMLite table parkings holding one parking per row, with Joda DateTime columns for the start,
 * end and insert times. Every column except the generated id is declared not null, so inserting
 * with a null string or date fails. DAOParking queries user, plate, zoneId, endDate and
 * hiddenNotification by name, so renaming those fields breaks its queries.
 */
package com.telvero.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "parkings")
public class DBModelParking {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public String user;

    @DatabaseField(canBeNull = false)
    public String tariffId;

    @DatabaseField(canBeNull = false)
    public DateTime endDate;

    @DatabaseField(canBeNull = false)
    public int amount;

    @DatabaseField(canBeNull = false)
    public int carDistance;

    @DatabaseField(canBeNull = false)
    public String parkingDetails;

    @DatabaseField(canBeNull = false)
    public boolean read;

    @DatabaseField(canBeNull = false)
    public DateTime insertedDate;

    @DatabaseField(canBeNull = false)
    public DateTime startDate;

    @DatabaseField(canBeNull = false)
    public boolean hiddenNotification;

    @DatabaseField(canBeNull = false)
    public String zoneId;

    @DatabaseField(canBeNull = false)
    public String zoneDescription;

    @DatabaseField(canBeNull = false)
    public String plate;

    @DatabaseField(canBeNull = false)
    public boolean hidden;
}
