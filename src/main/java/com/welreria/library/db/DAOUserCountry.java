/*
 * Keeps one country id per user name in an ORMLite table, with lookup, insert-or-update and delete
 * by the user column. saveUserCountry reads through getUserCountry to choose between create and
 * update. It stamps insertedDate only on creation and modifiedDate on every save. Failures come
 * back as null or false instead of exceptions.
 */
package com.welreria.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class DAOUserCountry extends BaseDaoImpl<DBModelUserCountry, Integer> {

    public DAOUserCountry(ConnectionSource connectionSource, Class<DBModelUserCountry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DBModelUserCountry getUserCountry (String user) {
        List<DBModelUserCountry> result = null;
        QueryBuilder<DBModelUserCountry, Integer> queryBuilder = queryBuilder();
        SelectArg selectArg=new SelectArg();
        selectArg.setValue(user);
        try {
            Where<DBModelUserCountry, Integer> where = queryBuilder.where();
            where.eq("user",selectArg);
            PreparedQuery<DBModelUserCountry> preparedQuery = queryBuilder.prepare();
            result=query(preparedQuery);
        } catch (Exception e) {
            result=null;
        }
        // Null comes back both when no row matches and when the query fails, so callers cannot
        // tell the two apart. With several rows, the first is returned.
        return result!=null&&!result.isEmpty()?result.get(0):null;
    }

    public boolean saveUserCountry (String user, int countryId) {
        try {
            DBModelUserCountry userCountry=getUserCountry(user);
            boolean isNew=false;
            // A failed lookup also returns null, so a query error leads to an insert attempt
            // rather than an update.
            if (userCountry==null) {
                userCountry=new DBModelUserCountry();
                userCountry.user=user;
                userCountry.insertedDate=new DateTime();
                isNew=true;
            }
            userCountry.countryId=countryId;
            userCountry.modifiedDate=new DateTime();

            if (isNew) {
                create(userCountry);
            } else update(userCountry);

            return true;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Deletes every row for the user and returns true even when none matched. It returns false
     * only when building or running the delete throws.
     */
    public boolean deleteUserCountry (String user) {
        DeleteBuilder<DBModelUserCountry, Integer> deleteBuilder = deleteBuilder();
        SelectArg selectArg=new SelectArg();
        selectArg.setValue(user);
        try {
            Where<DBModelUserCountry, Integer> where = deleteBuilder.where();
            where.eq("user",selectArg);
            PreparedDelete<DBModelUserCountry> preparedDelete = deleteBuilder.prepare();
            delete(preparedDelete);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
