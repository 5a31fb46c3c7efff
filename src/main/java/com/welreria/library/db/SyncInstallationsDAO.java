/*
 * Keeps the local installations table in step with a server change feed and answers lookups from
 * it. setSyncInstallation replays a container of movements inside one ORMLite batch call,
 * inserting, updating, deleting or wiping rows by movement type, then stores the highest version
 * seen in an app setting through DAOAppSetting. getSyncVersion reads that setting back, and clear
 * empties the table and sets the stored version to zero. Reads match rows by installationId, or by
 * the enabled flag and country.
 */
package com.welreria.library.db;

import com.telvero.privatelib.api.GetInstallationsDataMovementsResponse;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class SyncInstallationsDAO extends BaseDaoImpl<SyncInstallations, Integer> {

    /**
     * Key of the app setting that holds the last applied version for this table.
     */
    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionInstallations";

    private DAOAppSetting daoAppSetting;

    public SyncInstallationsDAO(ConnectionSource connectionSource, Class<SyncInstallations> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
    }

    public long getSyncVersion() throws SQLException {
        long syncVersion = daoAppSetting.getSettingLongValueById(SETTING_NAME_SYNC_VERSION);
        return syncVersion;
    }

    /**
     * The id is bound through a SelectArg, so it reaches the database as a query parameter;
     * setting it after prepare works because the value is read when the query runs. Returns the
     * first matching row or null, and no order is given, so with duplicates the pick is not fixed.
     */
    public SyncInstallations getByInstallationId(String installationId) throws SQLException {
        QueryBuilder<SyncInstallations, Integer> queryBuilder = queryBuilder();
        Where<SyncInstallations, Integer> where = queryBuilder.where();
        SelectArg installationIdA = new SelectArg();

        where.eq("installationId", installationIdA);

        PreparedQuery<SyncInstallations> preparedQuery = queryBuilder.prepare();
        installationIdA.setValue(installationId);

        List<SyncInstallations> result = query(preparedQuery);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns only enabled installations, sorted by countryId and then by installationDescription,
     * both ascending.
     */
    public List<SyncInstallations> getInstallations() throws SQLException {
        QueryBuilder<SyncInstallations, Integer> queryBuilder = queryBuilder();
        Where<SyncInstallations, Integer> where = queryBuilder.where();

        where.eq("installationEnabled", true);
        queryBuilder.orderBy("countryId", true);
        queryBuilder.orderBy("installationDescription", true);
        PreparedQuery<SyncInstallations> preparedQuery = queryBuilder.prepare();

        List<SyncInstallations> result = query(preparedQuery);
        return result;
    }

    /**
     * Same enabled filter plus an exact countryId match, sorted by description alone.
     */
    public List<SyncInstallations> getInstallationsByCountryId(String countryId) throws SQLException {
        QueryBuilder<SyncInstallations, Integer> queryBuilder = queryBuilder();
        Where<SyncInstallations, Integer> where = queryBuilder.where();

        where.eq("installationEnabled", true);
        where.and();
        where.eq("countryId", countryId);
        queryBuilder.orderBy("installationDescription", true);
        PreparedQuery<SyncInstallations> preparedQuery = queryBuilder.prepare();

        List<SyncInstallations> result = query(preparedQuery);
        return result;
    }

    /**
     * Gives an empty string, not null, when no installation has this id.
     */
    public String getInstallationName(String installationId) throws SQLException {
        SyncInstallations installation = getByInstallationId(installationId);

        if (installation != null) {
            return installation.installationDescription;
        }

        return "";
    }

    /**
     * Deletes every row with this installationId, so duplicates go together.
     */
    public void deleteSyncInstallationByInstallationId(String installationId) throws SQLException {
        DeleteBuilder<SyncInstallations, Integer> deleteBuilder = deleteBuilder();
        Where<SyncInstallations, Integer> where = deleteBuilder.where();
        SelectArg installationIdA = new SelectArg();

        where.eq("installationId", installationIdA);

        PreparedDelete<SyncInstallations> preparedDelete = deleteBuilder.prepare();
        installationIdA.setValue(installationId);

        delete(preparedDelete);
    }

    public void setSyncInstallation(final GetInstallationsDataMovementsResponse.InstallationMovementContainer installationMovementContainer) throws SQLException {

        callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                int version;
                long maxVersion = 0;
                // Movements are applied in list order; for example an "I" followed by a "D" for
                // the same id leaves no row.
                for (GetInstallationsDataMovementsResponse.InstallationMovement object : installationMovementContainer.movements) {

                    // The type is compared with equals on movementType, so a null type throws, and
                    // any other type than "I", "D", "U" or "R" changes no row but still counts
                    // toward the version.
                    if (object.movementType.equals("I")) {

                        // "I" always creates a new row without checking for one with the same
                        // installationId.
                        SyncInstallations syncInstallations = new SyncInstallations();
                        syncInstallations.version = object.version;
                        syncInstallations.countryId = object.countryId;
                        syncInstallations.currencyId = object.currencyId;
                        syncInstallations.installationDescription = object.installationDescription;
                        // The movement carries the flag as a number, and only 1 counts as enabled.
                        syncInstallations.installationEnabled = object.installationEnabled == 1;
                        syncInstallations.installationId = object.installationId;
                        syncInstallations.installationShortDescription = object.installationShortDescription;

                        create(syncInstallations);

                    } else if (object.movementType.equals("D")) {
                        deleteSyncInstallationByInstallationId(object.installationId);

                    } else if (object.movementType.equals("U")) {

                        // "U" for an id with no local row is skipped.
                        SyncInstallations result = getByInstallationId(object.installationId);

                        if (result != null) {
                            result.version = object.version;
                            result.countryId = object.countryId;
                            result.currencyId = object.currencyId;
                            result.installationDescription = object.installationDescription;
                            result.installationEnabled = object.installationEnabled == 1;
                            result.installationId = object.installationId;
                            result.installationShortDescription = object.installationShortDescription;

                            update(result);
                        }

                    } else if (object.movementType.equals("R")) {
                        // "R" empties the table and zeroes the stored version; the final
                        // updateSyncVersion overwrites that zero, and movements after it in the
                        // same list rebuild the table.
                        TableUtils.clearTable(getConnectionSource(), SyncInstallations.class);
                        updateSyncVersion(0);
                    }

                    // Tracks the largest version across all movements of any type; for versions 5,
                    // 9 and 7, maxVersion ends at 9.
                    version = object.version;
                    if (maxVersion < version) {
                        maxVersion = version;
                    }
                }

                // Written once after the loop, so an exception part way leaves the stored version
                // unchanged; an empty container stores 0 because maxVersion starts there.
                updateSyncVersion(maxVersion);

                return null;
            }
        });
    }

    public void clear() {
        try {
            TableUtils.clearTable(getConnectionSource(), SyncInstallations.class);
            updateSyncVersion(0);
        } catch (Exception e) { }
    }

    public void updateSyncVersion(long version) {
        daoAppSetting.setSettingLongValueById(SETTING_NAME_SYNC_VERSION, version);
    }
}
