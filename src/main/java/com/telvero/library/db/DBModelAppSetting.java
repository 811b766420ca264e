package com.telvero.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One app setting: a value stored as text under a name. DAOAppSetting looks rows up by the name
 * column.
 */
@DatabaseTable(tableName = "appsettings")
public class DBModelAppSetting {

    /**
     * Null until the row is first saved; the database assigns it on insert.
     */
    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField
    public String value;

    /**
     * No-argument constructor that ORMLite uses to build objects when it reads rows.
     */
    public DBModelAppSetting() {
    }
}
