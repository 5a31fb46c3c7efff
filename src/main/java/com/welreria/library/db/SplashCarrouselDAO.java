/*
 * Adds language-filtered reads and deletes to the generic ORMLite DAO for splashcarrousel rows,
 * plus a single-row insert. Both filters build the statement with a SelectArg placeholder and bind
 * the language only after prepare, so the value goes in as a parameter rather than into the SQL
 * text.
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

public class SplashCarrouselDAO extends BaseDaoImpl<SplashCarrousel, Integer> {

    public SplashCarrouselDAO(ConnectionSource connectionSource, Class<SplashCarrousel> simpleDataClass) throws SQLException {
        super(connectionSource,simpleDataClass);
    }


    /**
     * Returns every row whose language equals the argument, with no ordering applied; SQLException
     * reaches the caller.
     */
    public List<SplashCarrousel> getAllSplashCarrouselByLanguage(String language) throws SQLException {
        QueryBuilder<SplashCarrousel, Integer> qb = queryBuilder();

        Where<SplashCarrousel, Integer> where = qb.where();
        SelectArg languageSelectArg = new SelectArg();
        where.eq("language", languageSelectArg);

            PreparedQuery<SplashCarrousel> preparedQuery = qb.prepare();

            languageSelectArg.setValue(language);

            List<SplashCarrousel> query = query(preparedQuery);


        return query;
    }


    public void  setSplashCarrousel(SplashCarrousel s) throws SQLException {
        this.create(s);
    }

    /**
     * Removes only the rows for this language, so one language's entries can be replaced without
     * touching the others.
     */
    public void deleteSplashCarrouselByLanguage(String language) throws SQLException {
        DeleteBuilder<SplashCarrousel, Integer> db = this.deleteBuilder();

        Where<SplashCarrousel, Integer> where = db.where();
        SelectArg languageSelectArg = new SelectArg();
        where.eq("language", languageSelectArg);


        PreparedDelete<SplashCarrousel> preparedDelete = db.prepare();
        languageSelectArg.setValue(language);

        delete(preparedDelete);
    }
}
