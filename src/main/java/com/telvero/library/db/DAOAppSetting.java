/*
 * Caches app settings looked up by name in a static map, and reads or writes them through ORMLite.
 * getSettingById returns a cached object or queries the "name" column. A name with no row yields a
 * new unsaved object whose value is null, and both kinds are cached. The long helpers parse or
 * format that value and persist it with createOrUpdate, turning any exception into -1 or false.
 */
package com.telvero.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DAOAppSetting extends BaseDaoImpl<DBModelAppSetting, Integer> {

    /**
     * Static, so all instances share it, but every constructor call replaces it with an empty map.
     */
    private static HashMap<String, Object> settings;

    public DAOAppSetting(ConnectionSource connectionSource, Class<DBModelAppSetting> dataClass) throws SQLException {
        super(connectionSource, dataClass);

        settings = new HashMap<>();
    }

    public long getSettingLongValueById(String id) {

        try {
            DBModelAppSetting setting = getSettingById(id);

            return Long.parseLong(setting.value);

        } catch (Exception ex) {

            // Also reached when no row exists, since the unsaved object's null value makes
            // Long.parseLong throw.
            return -1;

        }
    }

    public boolean setSettingLongValueById(String id, long value) {

        try {
            DBModelAppSetting setting = getSettingById(id);

            // Changes the cached object itself, so later getSettingById calls see the new value.
            setting.value = String.valueOf(value);

            setAppSetting(setting);

            return true;

        } catch (Exception ex) {

            return false;

        }
    }

    public DBModelAppSetting getSettingById(String name) throws SQLException {

        DBModelAppSetting setting = (DBModelAppSetting) settings.get(name);

        if (setting == null) {
            QueryBuilder<DBModelAppSetting, Integer> queryBuilder = this.queryBuilder();

            Where<DBModelAppSetting, Integer> where = queryBuilder.where();

            SelectArg selectArg = new SelectArg();

            where.eq("name", selectArg);

            PreparedQuery<DBModelAppSetting> preparedQuery = queryBuilder.prepare();

            selectArg.setValue(name);

            List<DBModelAppSetting> list = this.query(preparedQuery);
            if ((list != null) && (list.size() > 0)) {

                setting = list.get(0);

            } else {

                setting = new DBModelAppSetting();

                setting.name = name;
                setting.value = null;
            }

            settings.put(setting.name, setting);
        }

        return setting;
    }

    public void setAppSetting(DBModelAppSetting setting) throws SQLException {
        this.createOrUpdate(setting);
    }
}
