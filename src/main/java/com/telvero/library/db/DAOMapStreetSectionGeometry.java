/*
 * ORMLite DAO for street-section geometry rows, adding a clear that empties the whole table.
 */
package com.telvero.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DAOMapStreetSectionGeometry extends BaseDaoImpl<DBModelMapStreetSectionGeometry, Integer> {


    public DAOMapStreetSectionGeometry(ConnectionSource connectionSource, Class<DBModelMapStreetSectionGeometry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void clear() {
        try {
            // Deletes every row; any failure is swallowed, so callers cannot tell whether the
            // table was emptied.
            TableUtils.clearTable(getConnectionSource(), DBModelMapStreetSectionGeometry.class);
        } catch (Exception ex) {
        }
    }
}
