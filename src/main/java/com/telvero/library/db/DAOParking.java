/*
 * Queries stored parkings through ORMLite: one lookup by plate and zone, and two per-user lists
 * sorted by end date, one of which leaves out rows whose hiddenNotification is set. Each method
 * builds its WHERE clause with SelectArg placeholders, prepares it, binds the values and then runs
 * it. Errors are swallowed and turned into null or an empty list.
 */
package com.telvero.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DAOParking extends BaseDaoImpl<DBModelParking, Integer> {

    public DAOParking(ConnectionSource connectionSource, Class<DBModelParking> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DBModelParking getByPlate(String plateNumber, String zoneId) {

        QueryBuilder<DBModelParking, Integer> queryBuilder = this.queryBuilder();
        Where<DBModelParking, Integer> where = queryBuilder.where();
        // Placeholders let the values be bound as query arguments after prepare rather than
        // written into the SQL text.
        SelectArg selectArgPlate = new SelectArg();
        SelectArg selectArgZoneId = new SelectArg();
        // The no-argument and() joins the clause before it with the one after it.
        try {
            where.eq("plate", selectArgPlate);
            where.and();
            where.eq("zoneId", selectArgZoneId);
            PreparedQuery<DBModelParking> preparedQuery = queryBuilder.prepare();

            selectArgPlate.setValue(plateNumber);
            selectArgZoneId.setValue(zoneId);

            List<DBModelParking> list = this.query(preparedQuery);
            if ((list != null) && (list.size() > 0)) {

                return list.get(0);
            }
        } catch (SQLException ex) {
        }
        // Returned both when no row matches and when the query fails; with several matches only
        // the first is returned.
        return null;
    }

    public List<DBModelParking> getOrderedByEndDate(String user) {

        QueryBuilder<DBModelParking, Integer> queryBuilder = this.queryBuilder();

        // true means ascending, so the earliest end date comes first.
        queryBuilder.orderBy("endDate", true);

        Where<DBModelParking, Integer> where = queryBuilder.where();

        SelectArg selectArgUser = new SelectArg();

        try {

            where.eq("user", selectArgUser);

            PreparedQuery<DBModelParking> preparedQuery = queryBuilder.prepare();

            selectArgUser.setValue(user);

            return this.query(preparedQuery);

        } catch (Exception ex) {
        }

        // An exception yields an empty list, the same as a user with no parkings.
        return new ArrayList<>();
    }

    public List<DBModelParking> getOrderedByEndDateNotHidden(String user) {

        QueryBuilder<DBModelParking, Integer> queryBuilder = this.queryBuilder();

        queryBuilder.orderBy("endDate", true);

        Where<DBModelParking, Integer> where = queryBuilder.where();

        SelectArg selectArgUser = new SelectArg();

        try {

            where.eq("user", selectArgUser);

            where.and();

            where.eq("hiddenNotification", false);

            PreparedQuery<DBModelParking> preparedQuery = queryBuilder.prepare();

            selectArgUser.setValue(user);

            return this.query(preparedQuery);

        } catch (Exception ex) {
        }

        return new ArrayList<>();
    }
}
