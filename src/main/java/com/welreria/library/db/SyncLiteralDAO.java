/*
 * Keeps literals in step with a per-country server change feed. setSyncLiteral replays movements
 * for one country inside an ORMLite batch call and records the highest version under a setting
 * name built from that country, so each country's literals sync and reset on their own. Rows are
 * matched by literalId or literalKey together with countryId, and clear and the "R" movement
 * remove only the given country's rows.
 */
package com.welreria.library.db;

import com.telvero.privatelib.api.GetLiteralSyncRegistriesResponse;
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

public class SyncLiteralDAO extends BaseDaoImpl<SyncLiteral, Integer> {

    /**
     * Prefix of the per-country setting key; getVersionSettingName appends the country.
     */
    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionLiteral";

    private DAOAppSetting daoAppSetting;

    public SyncLiteralDAO(ConnectionSource connectionSource, Class<SyncLiteral> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
    }

    /**
     * Reads the version stored for this country only.
     */
    public long getSyncVersion(String countryId) throws SQLException {
        long syncVersion = daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
        return syncVersion;
    }

    /**
     * Returns the first literal the query yields for the country, or null; no order is set, so
     * with several literals which one comes back is not fixed.
     */
    public SyncLiteral getByCountryId(String countryId) throws SQLException {
        QueryBuilder<SyncLiteral, Integer> queryBuilder = queryBuilder();
        Where<SyncLiteral, Integer> where = queryBuilder.where();
        SelectArg countryIdA = new SelectArg();

        where.eq("countryId", countryIdA);

        PreparedQuery<SyncLiteral> preparedQuery = queryBuilder.prepare();
        countryIdA.setValue(countryId);

        List<SyncLiteral> result = query(preparedQuery);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Both values are bound through SelectArgs after prepare; the pair identifies a literal, so
     * the same literalId can exist in several countries.
     */
    public SyncLiteral getByLiteralId(String literalId, String countryId) throws SQLException {
        QueryBuilder<SyncLiteral, Integer> queryBuilder = queryBuilder();
        Where<SyncLiteral, Integer> where = queryBuilder.where();

        SelectArg countryIdA = new SelectArg();
        SelectArg literalIdA = new SelectArg();

        where.eq("literalId", literalIdA);
        where.and();
        where.eq("countryId", countryIdA);

        PreparedQuery<SyncLiteral> preparedQuery = queryBuilder.prepare();
        literalIdA.setValue(literalId);
        countryIdA.setValue(countryId);

        List<SyncLiteral> result = query(preparedQuery);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getByLiteralId but matching literalKey together with countryId.
     */
    public SyncLiteral getByLiteralKey(String literalKey, String countryId) throws SQLException {
        QueryBuilder<SyncLiteral, Integer> queryBuilder = queryBuilder();
        Where<SyncLiteral, Integer> where = queryBuilder.where();

        SelectArg countryIdA = new SelectArg();
        SelectArg literalIdA = new SelectArg();

        where.eq("literalKey", literalIdA);
        where.and();
        where.eq("countryId", countryIdA);

        PreparedQuery<SyncLiteral> preparedQuery = queryBuilder.prepare();
        literalIdA.setValue(literalKey);
        countryIdA.setValue(countryId);

        List<SyncLiteral> result = query(preparedQuery);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    public void deleteSyncLiteralByLiteralId(String literalId, String countryId) throws SQLException {
        DeleteBuilder<SyncLiteral, Integer> deleteBuilder = deleteBuilder();
        Where<SyncLiteral, Integer> where = deleteBuilder.where();
        SelectArg countryIdA = new SelectArg();
        SelectArg literalIdA = new SelectArg();

        where.eq("literalId", literalIdA);
        where.and();
        where.eq("countryId", countryIdA);

        PreparedDelete<SyncLiteral> preparedDelete = deleteBuilder.prepare();
        literalIdA.setValue(literalId);
        countryIdA.setValue(countryId);

        delete(preparedDelete);
    }

    /**
     * Removes all literals of one country, leaving other countries' rows in place.
     */
    public void deleteSyncLiteralByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncLiteral, Integer> deleteBuilder = deleteBuilder();
        Where<SyncLiteral, Integer> where = deleteBuilder.where();
        SelectArg countryIdA = new SelectArg();

        where.eq("countryId", countryIdA);

        PreparedDelete<SyncLiteral> preparedDelete = deleteBuilder.prepare();
        countryIdA.setValue(countryId);

        delete(preparedDelete);
    }

    public void setSyncLiteral(final GetLiteralSyncRegistriesResponse.LiteralContainer literalMovementContainer, final String countryId) throws SQLException {
        SyncLiteralDAO syncLiteralDao = this;
        callBatchTasks(() -> {

            int version;
            long maxVersion = 0;

            // The countryId argument, not the movement, decides the country of every row written
            // or deleted.
            for (GetLiteralSyncRegistriesResponse.LiteralMovement object : literalMovementContainer.movements) {

                // "I" upserts: a literalId already stored for this country is updated instead of
                // duplicated, so applying the same "I" twice leaves one row.
                if (object.movementType.equals("I")) {

                    SyncLiteral result = syncLiteralDao.getByLiteralId(object.literalId, countryId);
                    boolean isNew = false;

                    if (result == null) {
                        result = new SyncLiteral();
                        isNew = true;
                    }
                    result.version = object.version;
                    result.description = object.literalDescription;
                    result.literalId = object.literalId;
                    result.countryId = countryId;
                    result.literalKey = object.literalKey;

                    if (isNew) {
                        create(result);
                    } else {
                        update(result);
                    }

                } else if (object.movementType.equals("D")) {
                    syncLiteralDao.deleteSyncLiteralByLiteralId(object.literalId, countryId);

                } else if (object.movementType.equals("U")) {
                    // "U" for a literal not stored locally is skipped; only "I" creates rows.
                    SyncLiteral result = syncLiteralDao.getByLiteralId(object.literalId, countryId);

                    if (result != null) {
                        result.version = object.version;
                        result.description = object.literalDescription;
                        result.literalId = object.literalId;
                        result.countryId = countryId;
                        result.literalKey = object.literalKey;
                        update(result);
                    }

                } else if (object.movementType.equals("R")) {
                    // "R" deletes this country's rows and zeroes its version; the write after the
                    // loop overwrites that zero, and later movements in the list rebuild the rows.
                    syncLiteralDao.deleteSyncLiteralByCountryId(countryId);
                    syncLiteralDao.updateSyncVersion(0, countryId);
                }

                // Keeps the largest version seen; for versions 4, 11 and 6, 11 is saved under this
                // country's key.
                version = object.version;
                if (maxVersion < version) {
                    maxVersion = version;
                }
            }

            // Written once after the loop, so an exception part way leaves the version unchanged;
            // an empty container stores 0 for the country.
            syncLiteralDao.updateSyncVersion(maxVersion, countryId);

            return null;
        });
    }

    public void clear(String countryId) {
        try {
            deleteSyncLiteralByCountryId(countryId);
            updateSyncVersion(0, countryId);
        } catch (Exception e) { }
    }

    public void updateSyncVersion(long version, String countryId) {
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), version);
    }

    /**
     * Builds the key as prefix, underscore, country: "FR" gives "SyncVersionLiteral_FR", and a
     * null country gives "SyncVersionLiteral_null" through String.format.
     */
    private String getVersionSettingName(String countryId) {
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
