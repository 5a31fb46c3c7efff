/*
 * Stores literal text per country and language, applies sync movements from the server to those
 * rows, and keeps the highest applied version in an app setting keyed by country. Every lookup and
 * delete builds an ORMLite statement with SelectArg placeholders whose values are set after
 * prepare, so the values travel as bound parameters. setSyncLiteral is the write path: inside one
 * callBatchTasks call it sends insert, delete, update and reset codes to the lookup and delete
 * methods, and then stores the version. clear, getSyncVersion and updateSyncVersion all use the
 * key built by getVersionSettingName.
 */
package com.welreria.library.db;

import com.telvero.privatelib.api.GetLiteralLanguagesSyncRegistriesResponse;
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

/**
 * Object class to manage Entity_SyncLiteralLanguage
 */
public class SyncLiteralLanguageDAO extends BaseDaoImpl<SyncLiteralLanguage, Integer> {

    /**
     * Prefix of the per-country setting key; getVersionSettingName appends "_" and the country id,
     * so each country keeps its own version.
     */
    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionLiteralLanguage";
    /**
     * Settings DAO built in the constructor on the same connection source; it holds the stored
     * sync version for every country.
     */
    private DAOAppSetting daoAppSetting;

    public SyncLiteralLanguageDAO(ConnectionSource connectionSource, Class<SyncLiteralLanguage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
    }

    /**
     * Get the sync version of database
     * @return long with version number
     * @throws SQLException
     */
    public long getSyncVersion(String countryId) throws SQLException {
        // Reads the value stored under the per-country key, for example
        // "SyncVersionLiteralLanguage_ES" for countryId "ES"; DAOAppSetting decides what comes
        // back when nothing has been stored.
        return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
    }

    /**
     * Get SyncLiteralLanguage by country id
     *
     * @param countryId
     * @return SyncLiteralLanguage
     * @throws SQLException
     */
    public SyncLiteralLanguage getByCountryId(String countryId) throws SQLException {
        QueryBuilder<SyncLiteralLanguage, Integer> qb = this.queryBuilder();
        Where<SyncLiteralLanguage, Integer> where = qb.where();
        // The placeholder goes into the where clause before prepare and gets its value afterwards;
        // the prepared query reads the value when it runs, so it must be set before query is
        // called.
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncLiteralLanguage> query = qb.prepare();
        countryIdArg.setValue(countryId);
        // Rows of every literal and language in the country match, but only the first is returned,
        // or null when none match.
        List<SyncLiteralLanguage> literals = query(query);
        if (literals != null && literals.size() > 0) {
            return literals.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get SyncLiteralLanguage by literalId
     *
     * @param literalId
     * @param countryId
     * @return SyncLiteralLanguage
     * @throws SQLException
     */
    public SyncLiteralLanguage getByLiteralId(String literalId, String countryId) throws SQLException {
        // Filters on literal id and country only, so when a literal has rows for several languages
        // this returns whichever one the database yields first.
        QueryBuilder<SyncLiteralLanguage, Integer> qb = this.queryBuilder();
        Where<SyncLiteralLanguage, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg literalIdArg = new SelectArg();
        where.eq("literalId", literalIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        // Language is not part of this filter.
        PreparedQuery<SyncLiteralLanguage> query = qb.prepare();
        literalIdArg.setValue(literalId);
        countryIdArg.setValue(countryId);
        List<SyncLiteralLanguage> literals = query(query);
        if (literals != null && literals.size() > 0) {
            return literals.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get the SyncLiteralLanguage by literalId and language
     *
     * @param literalId
     * @param countryId
     * @param language
     * @return SyncLiteralLanguage
     * @throws SQLException
     */
    public SyncLiteralLanguage getByLiteralId(String literalId, String countryId, int language) throws SQLException {
        QueryBuilder<SyncLiteralLanguage, Integer> qb = this.queryBuilder();
        Where<SyncLiteralLanguage, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg literalIdArg = new SelectArg();
        SelectArg languageArg = new SelectArg();
        where.eq("literalId", literalIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        where.and();
        where.eq("language", languageArg);
        // Adding language narrows the match to the row that setSyncLiteral treats as unique, so
        // "I" and "U" movements find their own row.
        PreparedQuery<SyncLiteralLanguage> query = qb.prepare();
        literalIdArg.setValue(literalId);
        countryIdArg.setValue(countryId);
        // The language placeholder is bound as an int, unlike the two string ids.
        languageArg.setValue(language);
        List<SyncLiteralLanguage> literals = query(query);
        if (literals != null && literals.size() > 0) {
            return literals.get(0);
        } else {
            return null;
        }
    }

    /**
     * Delete a SyncLiteralLanguage by id
     * @param literalId
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncLiteralByLiteralId(String literalId, String countryId) throws SQLException {
        DeleteBuilder<SyncLiteralLanguage, Integer> deleteBuilder = deleteBuilder();
        Where<SyncLiteralLanguage, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg literalIdArg = new SelectArg();
        where.eq("literalId", literalIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncLiteralLanguage> deleteQuery = deleteBuilder.prepare();
        literalIdArg.setValue(literalId);
        countryIdArg.setValue(countryId);
        // Removes every language row of the literal in that country, because language is not part
        // of the filter.
        delete(deleteQuery);
    }

    /**
     * Delete SyncLiteralLanguage by countryId
     *
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncLiteralLanguageByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncLiteralLanguage, Integer> deleteBuilder = deleteBuilder();
        Where<SyncLiteralLanguage, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncLiteralLanguage> deleteQuery = deleteBuilder.prepare();
        countryIdArg.setValue(countryId);
        // Deletes all literal rows for the country; both an "R" movement and clear start with this
        // step.
        delete(deleteQuery);
    }

    /**
     * Sync literals database updates
     * @param data
     * @param countryId
     * @throws SQLException
     */
    public void setSyncLiteral(final GetLiteralLanguagesSyncRegistriesResponse.LiteralContainer data, final String countryId) throws SQLException {
        // callBatchTasks runs the lambda as one ORMLite batch; an SQLException from any step
        // leaves the loop and propagates, so the final version write is not reached.
        callBatchTasks(() -> {
            // Running maximum of the versions seen; a batch with no movements leaves it at 0, and
            // 0 is then stored.
            long syncVersion = 0;
            for (GetLiteralLanguagesSyncRegistriesResponse.LiteralMovement record : data.movements) {
                if (record.movementType.equals("I")) {
                    boolean isNew = false;
                    // "I" acts as an upsert keyed on literal id, country and language. An existing row
                    // is overwritten rather than duplicated.
                    SyncLiteralLanguage entity = SyncLiteralLanguageDAO.this.getByLiteralId(record.literalId, countryId, record.language);
                    if (entity == null) {
                        isNew = true;
                        entity = new SyncLiteralLanguage();
                    }

                    // Every field is copied from the movement, including literalId and language
                    // that already match on an existing row, so one block serves both create and
                    // update.
                    entity.version = record.version;
                    entity.literalId = record.literalId;
                    entity.countryId = countryId;
                    entity.literal = record.literal;
                    entity.language = record.language;

                    // create inserts a row with a generated id; update writes back the row found
                    // above.
                    if (isNew)
                        SyncLiteralLanguageDAO.this.create(entity);
                    else
                        SyncLiteralLanguageDAO.this.update(entity);

                } else if (record.movementType.equals("D")) {
                    // A "D" movement drops all translations of the literal at once; the record's
                    // language is not used.
                    SyncLiteralLanguageDAO.this.deleteSyncLiteralByLiteralId(record.literalId, countryId);
                } else if (record.movementType.equals("U")) {
                    // "U" only changes an existing row of that language. A missing row is skipped
                    // without error, unlike "I".
                    SyncLiteralLanguage entity = SyncLiteralLanguageDAO.this.getByLiteralId(record.literalId, countryId, record.language);
                    if (entity != null) {
                        entity.version = record.version;
                        entity.literalId = record.literalId;
                        entity.countryId = countryId;
                        entity.literal = record.literal;
                        entity.language = record.language;
                        SyncLiteralLanguageDAO.this.update(entity);
                    }

                } else if (record.movementType.equals("R")) {
                    // Wipes the country's rows and sets its version to 0 in the middle of the
                    // batch, and later movements in the list rebuild the table.
                    SyncLiteralLanguageDAO.this.deleteSyncLiteralLanguageByCountryId(countryId);
                    SyncLiteralLanguageDAO.this.updateSyncVersion(0, countryId);
                }
                // Every movement counts, including types not matched above. Example: versions 3,
                // 8, 5 give 8, and a list of 8, then an "R" with 2, then an "I" with 6 still
                // stores 8.
                if (syncVersion < record.version)
                    syncVersion = record.version;
            }
            // Stored once, after the loop, so the saved version only moves when every movement has
            // been applied.
            SyncLiteralLanguageDAO.this.updateSyncVersion(syncVersion, countryId);
            return null;
        });
    }

    /**
     * Clean SyncLiteralLanguage database and set the sync version to zero
     */
    public void clear(String countryId) {
        // If the delete throws, the version reset is skipped; both failures are swallowed, so the
        // caller cannot tell whether the clear happened.
        try {
            deleteSyncLiteralLanguageByCountryId(countryId);
            updateSyncVersion(0, countryId);
        } catch (Exception ignored) {
            // Do nothing
        }
    }

    /**
     * Update external sync version for country
     * @param syncVersion
     * @param countryId
     */
    public void updateSyncVersion(long syncVersion, String countryId) {
        // Called with 0 by clear and by an "R" movement, and with the batch maximum at the end of
        // setSyncLiteral.
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), syncVersion);
    }

    private String getVersionSettingName(String countryId) {
        // Example: countryId "ES" gives "SyncVersionLiteralLanguage_ES"; a null countryId is
        // formatted as "null".
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
