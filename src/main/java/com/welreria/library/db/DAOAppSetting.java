/*
 * Reads and writes named string settings in the appsettings table through ORMLite. Every looked-up
 * setting object is kept in a static map keyed by name, so repeat lookups skip the database. All
 * getters and setters go through getSettingById; writers change the cached object and then persist
 * it with createOrUpdate. Typed accessors convert through strings and turn failures into 0, an
 * empty string or false instead of throwing.
 */
package com.welreria.library.db;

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
     * Because it is static, all instances share it, and each constructor call replaces it with an
     * empty map.
     */
    private static HashMap <String, Object> settings =null;

    public DAOAppSetting(ConnectionSource connectionSource, Class<DBModelAppSetting> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        initializeCache();
    }

    public void initializeCache(){
        settings=new HashMap<>();
    }

    /**
     * A missing setting has a null value, so parseLong throws and 0 is returned. A stored "42"
     * gives 42, and "abc" also gives 0.
     */
    public long getSettingLongValueById(String id){
        try {
            return Long.parseLong(getSettingStringValueById(id));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For a name with no row this returns null, not the empty string, because getSettingById hands
     * back a placeholder whose value is null. The empty string appears only when the lookup
     * throws.
     */
    public String getSettingStringValueById (String id) {
        try {
            DBModelAppSetting setting = getSettingById(id);
            return setting.value;
        } catch (Exception e) {
        }
        return "";
    }

    public boolean setSettingStringValueById (String id, String data) {
        try {
            DBModelAppSetting setting = getSettingById(id);
            setting.value=data;
            setAppSetting(setting);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean setSettingIntValueById (String id, int data) {
        return setSettingStringValueById(id, String.valueOf(data));
    }

    public boolean setSettingLongValueById (String id, long data) {
        return setSettingStringValueById(id, String.valueOf(data));
    }

    public DBModelAppSetting getSettingById (String name) throws SQLException {
        DBModelAppSetting setting = (DBModelAppSetting) settings.get(name);
        if (setting == null) {
            QueryBuilder<DBModelAppSetting, Integer> queryBuilder = queryBuilder();
            Where<DBModelAppSetting, Integer> where = queryBuilder.where();
            // ORMLite reads a SelectArg's value only when the query runs, so binding the name
            // after prepare still filters by it.
            SelectArg selectArg = new SelectArg();
            where.eq("name", selectArg);
            PreparedQuery<DBModelAppSetting> preparedQuery = queryBuilder.prepare();
            selectArg.setValue(name);
            List<DBModelAppSetting> data = query(preparedQuery);
            // With no row, a new unsaved object holding the name and a null value is cached, so
            // the same unknown name skips the database next time. With several rows, the first is
            // used.
            if (data==null || data.size()<=0) {
                DBModelAppSetting setting1=new DBModelAppSetting();
                setting1.name=name;
                setting1.value=null;
                setting=setting1;
            } else setting=data.get(0);

            settings.put(setting.name, setting);
            return setting;
        }
        return setting;
    }

    public void setAppSetting(DBModelAppSetting appSetting) throws SQLException {
        createOrUpdate(appSetting);
    }

    /**
     * Matches with SQL LIKE on filter plus "%", so "sync" blanks both "sync" and "syncTime", and a
     * "_" or "%" inside filter also acts as a wildcard. Blanked rows are written back and
     * re-cached so reads agree with the table.
     */
    public void clearAll(String filter) throws SQLException {
        QueryBuilder<DBModelAppSetting, Integer> queryBuilder = queryBuilder();
        Where<DBModelAppSetting, Integer> where = queryBuilder.where();
        SelectArg selectArg = new SelectArg();
        where.like("name", selectArg);
        PreparedQuery<DBModelAppSetting> preparedQuery = queryBuilder.prepare();
        selectArg.setValue(filter+"%");
        List<DBModelAppSetting> data = query(preparedQuery);

        if (data!=null && data.size()>0) {
            for (DBModelAppSetting appSetting:data) {
                appSetting.value="";
                setAppSetting(appSetting);
                settings.put(appSetting.name, appSetting);
            }
        }
    }

}
