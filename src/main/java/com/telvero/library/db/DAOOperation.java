/*
 * ORMLite DAO for operation rows, with one helper that loads them all.
 */
package com.telvero.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DAOOperation extends BaseDaoImpl<DBModelOperation, Integer> {

    public DAOOperation(ConnectionSource connectionSource, Class<DBModelOperation> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<DBModelOperation> getAllOperations() throws SQLException {

        // Loads every row with no filter and no ORDER BY, so the row order is not defined here.
        return this.queryForAll();

    }
}
