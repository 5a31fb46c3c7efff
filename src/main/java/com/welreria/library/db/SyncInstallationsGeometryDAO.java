/*
 * Keeps the installation geometry table in step with a server change feed, like the installations
 * DAO: setSyncInstallationGeometry replays movements in one ORMLite batch call, keyed by
 * installationGeometryId, then stores the highest version seen under its own app setting. Movement
 * fields arrive as strings and are parsed into dates, doubles and ints before each write.
 * getByInstallationId returns an installation's points grouped by polygon and ordered within it,
 * and clear empties the table and zeroes the stored version.
 */
package com.welreria.library.db;

import com.telvero.privatelib.api.GetInstallationsDataMovementsResponse;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Log;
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

public class SyncInstallationsGeometryDAO extends BaseDaoImpl<SyncInstallationsGeometry, Integer> {

    /**
     * Separate key from the installations table, so each table's version advances on its own.
     */
    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionInstallationsGeometry";

    private DAOAppSetting daoAppSetting;

    public SyncInstallationsGeometryDAO(ConnectionSource connectionSource, Class<SyncInstallationsGeometry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
    }

    public long getSyncVersion() throws SQLException {
        long syncVersion = daoAppSetting.getSettingLongValueById(SETTING_NAME_SYNC_VERSION);
        return syncVersion;
    }

    /**
     * Binds the id through a SelectArg after prepare; returns the first matching row, or null when
     * none match.
     */
    public SyncInstallationsGeometry getByInstallationGeometryId(String installationGeometryId) throws SQLException {
        QueryBuilder<SyncInstallationsGeometry, Integer> queryBuilder = queryBuilder();
        Where<SyncInstallationsGeometry, Integer> where = queryBuilder.where();
        SelectArg installationGeometryIdA = new SelectArg();

        where.eq("installationGeometryId", installationGeometryIdA);

        PreparedQuery<SyncInstallationsGeometry> preparedQuery = queryBuilder.prepare();
        installationGeometryIdA.setValue(installationGeometryId);

        List<SyncInstallationsGeometry> result = query(preparedQuery);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Sorted by polygonNumber, then polygonOrder, ascending; rows (2,1), (1,2), (1,1) come back as
     * (1,1), (1,2), (2,1). An id with no rows gives an empty list.
     */
    public List<SyncInstallationsGeometry> getByInstallationId(String installationId) throws SQLException {
        QueryBuilder<SyncInstallationsGeometry, Integer> queryBuilder = queryBuilder();
        Where<SyncInstallationsGeometry, Integer> where = queryBuilder.where();
        SelectArg installationIdA = new SelectArg();

        where.eq("installationId", installationIdA);
        queryBuilder.orderBy("polygonNumber", true);
        queryBuilder.orderBy("polygonOrder", true);

        PreparedQuery<SyncInstallationsGeometry> preparedQuery = queryBuilder.prepare();
        installationIdA.setValue(installationId);

        List<SyncInstallationsGeometry> result = query(preparedQuery);
        return result;
    }

    /**
     * Deletes every row with this installationGeometryId.
     */
    public void deleteSyncInstallationGeometryByInstallationGeometryId(String installationGeometryId) throws SQLException {
        DeleteBuilder<SyncInstallationsGeometry, Integer> deleteBuilder = deleteBuilder();
        Where<SyncInstallationsGeometry, Integer> where = deleteBuilder.where();
        SelectArg installationGeometryIdA = new SelectArg();

        where.eq("installationGeometryId", installationGeometryIdA);

        PreparedDelete<SyncInstallationsGeometry> preparedDelete = deleteBuilder.prepare();
        installationGeometryIdA.setValue(installationGeometryId);

        delete(preparedDelete);
    }

    public void setSyncInstallationGeometry(final GetInstallationsDataMovementsResponse.InstallationGeometryMovementContainer installationMovementContainer) throws SQLException {
        callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                int version;
                long maxVersion = 0;

                // Per-type counts used only by the debug log after the loop.
                int cantInsert = 0;
                int cantDelete = 0;
                int cantUpdate = 0;
                int cantRemove = 0;

                for (GetInstallationsDataMovementsResponse.InstallationGeometryMovement object : installationMovementContainer.movements) {

                    // A null movementType throws here; any type other than the four handled is
                    // counted nowhere but still adds to maxVersion.
                    if (object.movementType.equals("I")) {
                        cantInsert++;

                        // "I" always inserts a new row without checking for an existing
                        // installationGeometryId.
                        SyncInstallationsGeometry syncInstallations = new SyncInstallationsGeometry();
                        syncInstallations.version = object.version;
                        syncInstallations.installationGeometryId = object.installationGeometryId;
                        syncInstallations.endDate = DateTimeUtils.getFromString(object.endDate);
                        syncInstallations.iniDate = DateTimeUtils.getFromString(object.iniDate);
                        // A malformed latitude, longitude, polygonNumber or polygonOrder throws
                        // NumberFormatException out of call(), so later movements are not applied
                        // and the stored version is not updated.
                        syncInstallations.latitude = Double.parseDouble(object.latitude);
                        syncInstallations.longitude = Double.parseDouble(object.longitude);
                        syncInstallations.installationId = object.installationId;
                        syncInstallations.polygonNumber = Integer.parseInt(object.polygonNumber);
                        syncInstallations.polygonOrder = Integer.parseInt(object.polygonOrder);

                        create(syncInstallations);

                    } else if (object.movementType.equals("D")) {
                        cantDelete++;
                        deleteSyncInstallationGeometryByInstallationGeometryId(object.installationGeometryId);

                    } else if (object.movementType.equals("U")) {
                        cantUpdate++;

                        // "U" for a geometry id with no local row is skipped, though it is still
                        // counted as an update.
                        SyncInstallationsGeometry result = getByInstallationGeometryId(object.installationGeometryId);

                        if (result != null) {
                            result.version = object.version;
                            result.installationGeometryId = object.installationGeometryId;
                            result.endDate = DateTimeUtils.getFromString(object.endDate);
                            result.iniDate = DateTimeUtils.getFromString(object.iniDate);
                            result.latitude = Double.parseDouble(object.latitude);
                            result.longitude = Double.parseDouble(object.longitude);
                            result.installationId = object.installationId;
                            result.polygonNumber = Integer.parseInt(object.polygonNumber);
                            result.polygonOrder = Integer.parseInt(object.polygonOrder);

                            update(result);
                        }

                    } else if (object.movementType.equals("R")) {
                        cantRemove++;

                        // "R" empties the whole table and zeroes the version; the write after the
                        // loop overwrites that zero, and later movements in the list refill the
                        // table.
                        TableUtils.clearTable(getConnectionSource(), SyncInstallationsGeometry.class);
                        updateSyncVersion(0);
                    }

                    // Keeps the largest version seen; for versions 3, 12 and 8, maxVersion ends at
                    // 12.
                    version = object.version;
                    if (maxVersion < version) {
                        maxVersion = version;
                    }
                }

                // Stored once after the loop; an empty container stores 0, since maxVersion starts
                // at 0.
                updateSyncVersion(maxVersion);

                // For two inserts and one delete this logs "Inserts: 2 Deletes: 1 Updates: 0
                // Removes: 0".
                Log.d(getClass().getName(), String.format("Inserts: %d Deletes: %d Updates: %d Removes: %d",
                        cantInsert, cantDelete, cantUpdate, cantRemove));

                return null;
            }
        });
    }

    public void clear() {
        try {
            TableUtils.clearTable(getConnectionSource(), SyncInstallationsGeometry.class);
            updateSyncVersion(0);
        } catch (Exception e) { }
    }

    public void updateSyncVersion(long version) {
        daoAppSetting.setSettingLongValueById(SETTING_NAME_SYNC_VERSION, version);
    }
}
