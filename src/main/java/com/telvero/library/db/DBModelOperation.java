/*
 * ORMLite table operations storing only a generated id and an integer type, with the four TYPE
 * constants as the known values.
 */
package com.telvero.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "operations")
public class DBModelOperation {

    public static final int TYPE_PARKING = 1;
    public static final int TYPE_TICKET = 2;
    public static final int TYPE_UNPARKING = 3;
    public static final int TYPE_RECHARGE = 4;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private int type;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads.
     */
    private DBModelOperation() {
    }

    public DBModelOperation(int type) {
        this.type = type;
    }
}
