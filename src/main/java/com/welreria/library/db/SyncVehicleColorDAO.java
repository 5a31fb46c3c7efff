/*
 * Stores vehicle colors per country, applies sync movements from the server to them and returns
 * them with descriptions translated into a requested language. Lookups and deletes bind their ids
 * through SelectArg placeholders; the reads that take a language hand each row to loadDescription,
 * which resolves the literal key through its own SyncLiteralDAO and SyncLiteralLanguageDAO.
 * setSyncVehicleColor applies a movement list in one batch and stores the highest version in a
 * per-country app setting. Translated text only changes the returned objects, never the stored
 * rows.
 */
package com.welreria.library.db;

import android.text.TextUtils;

import com.telvero.privatelib.api.GetColorSyncRegistriesResponse;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Object class to manage Entity_SyncVehicleColors
 */
public class SyncVehicleColorDAO extends BaseDaoImpl<SyncVehicleColor, Integer> {

    /**
     * Built in the constructor on the same connection source and used only by loadDescription to
     * turn a color's literal key into text.
     */
    private SyncLiteralDAO syncLiteralDAO;
    private SyncLiteralLanguageDAO syncLiteralLanguageDAO;

    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionVehicleColor";
    /**
     * Keeps the per-country sync version under the key from getVersionSettingName.
     */
    private DAOAppSetting daoAppSetting;

    public SyncVehicleColorDAO(ConnectionSource connectionSource, Class<SyncVehicleColor> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
        this.syncLiteralDAO = new SyncLiteralDAO(connectionSource, SyncLiteral.class);
        this.syncLiteralLanguageDAO = new SyncLiteralLanguageDAO(connectionSource, SyncLiteralLanguage.class);
    }

    /**
     * Get the sync version of database
     * @return long with version number
     * @throws SQLException
     */
    public long getSyncVersion(String countryId) throws SQLException {
        // Returns the version last saved by setSyncVehicleColor, by an "R" movement or by clear
        // for this country.
        return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
    }

    /**
     * Get SyncVehicleColor by country id
     *
     * @param countryId
     * @param language
     * @return List<SyncVehicleColor>
     * @throws SQLException
     */
    public List<SyncVehicleColor> getByCountryId(String countryId, int language) throws SQLException {
        QueryBuilder<SyncVehicleColor, Integer> qb = this.queryBuilder();
        Where<SyncVehicleColor, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleColor> query = qb.prepare();
        countryIdArg.setValue(countryId);
        List<SyncVehicleColor> colors = query(query);
        // Replaces colorDescription on each fetched object for the requested language before
        // sorting, so the order follows the translated text; nothing is saved.
        loadDescriptions(colors, countryId, language);
        // Ordered by toString, which maps null to ""; the comparison is case-sensitive, so
        // uppercase initials sort before lowercase ones.
        Collections.sort(colors, (item1, item2) -> item1.toString().compareTo(item2.toString()));
        return colors;
    }

    /**
     * Get SyncVehicleColor by colorId
     *
     * @param colorId
     * @param countryId
     * @return SyncVehicleColor
     * @throws SQLException
     */
    public SyncVehicleColor getByColorId(String colorId, String countryId) throws SQLException {
        // Returns the stored description without translation; setSyncVehicleColor uses this form
        // for its upsert lookups.
        QueryBuilder<SyncVehicleColor, Integer> qb = this.queryBuilder();
        Where<SyncVehicleColor, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg colorIdArg = new SelectArg();
        where.eq("colorId", colorIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleColor> query = qb.prepare();
        colorIdArg.setValue(colorId);
        countryIdArg.setValue(countryId);
        List<SyncVehicleColor> colors = query(query);
        if (colors != null && colors.size() > 0) {
            // Only the first match is returned; the "I" upsert on colorId and country keeps this
            // to at most one row in normal use.
            return colors.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get SyncVehicleColor by colorId and language
     *
     * @param colorId
     * @param countryId
     * @param language
     * @return SyncVehicleColor
     * @throws SQLException
     */
    public SyncVehicleColor getByColorId(String colorId, String countryId, int language) throws SQLException {
        // Language does not filter the query; it only decides which description loadDescription
        // puts on the row found.
        QueryBuilder<SyncVehicleColor, Integer> qb = this.queryBuilder();
        Where<SyncVehicleColor, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg colorIdArg = new SelectArg();
        where.eq("colorId", colorIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleColor> query = qb.prepare();
        colorIdArg.setValue(colorId);
        countryIdArg.setValue(countryId);
        List<SyncVehicleColor> colors = query(query);
        if (colors != null && colors.size() > 0) {
            SyncVehicleColor color = colors.get(0);
            // Only the returned object carries the translated text; the table keeps its stored
            // description.
            loadDescription(color, countryId, language);
            return color;
        } else {
            return null;
        }
    }

    /**
     * Delete a SyncVehicleColor by colorId
     * @param colorId
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncVehicleColorByColorId(String colorId, String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleColor, Integer> deleteBuilder = this.deleteBuilder();
        Where<SyncVehicleColor, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg colorIdArg = new SelectArg();
        where.eq("colorId", colorIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncVehicleColor> deleteQuery = deleteBuilder.prepare();
        colorIdArg.setValue(colorId);
        countryIdArg.setValue(countryId);
        // Removes every row with that colorId in the country.
        delete(deleteQuery);
    }

    /**
     * Delete SyncVehicleColor by countryId
     *
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncVehicleColorByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleColor, Integer> deleteBuilder = this.deleteBuilder();
        Where<SyncVehicleColor, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncVehicleColor> deleteQuery = deleteBuilder.prepare();
        countryIdArg.setValue(countryId);
        // Empties the country's colors; an "R" movement and clear both start here.
        delete(deleteQuery);
    }

    /**
     * Sync vehicle colors database updates
     * @param data
     * @param countryId
     * @throws SQLException
     */
    public void setSyncVehicleColor(final GetColorSyncRegistriesResponse.ColorMovementContainer data, final String countryId) throws SQLException {
        // Runs every movement in one ORMLite batch; an SQLException propagates before the final
        // version write, so the stored version keeps its last value, which is 0 if an "R" already
        // ran.
        callBatchTasks(() -> {
            // Running maximum of movement versions; an empty list stores 0.
            long syncVersion = 0;
            for (GetColorSyncRegistriesResponse.ColorMovement record : data.movements) {
                // "I" upserts on colorId and country, overwriting an existing row instead of
                // adding a second one.
                if (record.movementType.equals("I")) {
                    boolean isNew = false;
                    SyncVehicleColor entity = getByColorId(record.colorId, countryId);
                    if (entity == null) {
                        isNew = true;
                        entity = new SyncVehicleColor();
                    }

                    // All fields come from the movement, so the stored colorDescription is always
                    // the untranslated fallback text.
                    entity.version = record.version;
                    entity.colorDescription = record.colorDescription;
                    entity.colorId = record.colorId;
                    entity.countryId = countryId;
                    entity.literalKey = record.literalKey;

                    if (isNew)
                        create(entity);
                    else
                        update(entity);

                } else if (record.movementType.equals("D")) {
                    deleteSyncVehicleColorByColorId(record.colorId, countryId);
                } else if (record.movementType.equals("U")) {
                    // "U" updates only an existing color; a missing one is skipped without error.
                    SyncVehicleColor entity = getByColorId(record.colorId, countryId);
                    if (entity != null) {
                        entity.version = record.version;
                        entity.colorDescription = record.colorDescription;
                        entity.colorId = record.colorId;
                        entity.countryId = countryId;
                        entity.literalKey = record.literalKey;
                        update(entity);
                    }

                } else if (record.movementType.equals("R")) {
                    // Clears the country and sets its version to 0 in the middle of the batch;
                    // movements after it rebuild the table, and the final write uses the maximum
                    // over the whole list.
                    deleteSyncVehicleColorByCountryId(countryId);
                    updateSyncVersion(0, countryId);
                }
                // Every movement counts, whatever its type; versions 2, 6, 5 store 6.
                if (syncVersion < record.version)
                    syncVersion = record.version;
            }
            updateSyncVersion(syncVersion, countryId);
            return null;
        });
    }

    /**
     * Clean SyncVehicleColor database and set the sync version to zero
     */
    public void clear(String countryId) {
        // If the delete throws, the version reset is skipped; every exception is swallowed.
        try {
            deleteSyncVehicleColorByCountryId(countryId);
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
        // Overwrites only this country's key.
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), syncVersion);
    }

    private void loadDescriptions(List<SyncVehicleColor> brands, String countryId, int language) {
        if (brands != null) {
            // Each color triggers its own two lookups, so the cost grows with the list.
            for (SyncVehicleColor item : brands)
                loadDescription(item, countryId, language);
        }
    }

    private void loadDescription(SyncVehicleColor brand, String countryId, int language) {
        // A null or empty literalKey leaves the stored description as it is.
        if (!TextUtils.isEmpty(brand.literalKey)) {
            // A failure in either lookup is swallowed and the description stays, so one bad
            // literal does not fail the whole list.
            try {
                // Literal key to SyncLiteral first, then its literalId, with the country and
                // language, to the localized row.
                SyncLiteral syncLiteral = syncLiteralDAO.getByLiteralKey(brand.literalKey, countryId);
                if (syncLiteral != null) {
                    SyncLiteralLanguage syncLiteralLanguage = syncLiteralLanguageDAO.getByLiteralId(syncLiteral.literalId, countryId, language);
                    // Without text in that language the SyncLiteral's own description is used;
                    // when no SyncLiteral matches, nothing changes.
                    brand.colorDescription = syncLiteralLanguage == null ? syncLiteral.description : syncLiteralLanguage.literal;
                }
            } catch (Exception ignored) {
                // Do nothing
            }
        }
    }

    private String getVersionSettingName(String countryId) {
        // Example: countryId "ES" gives "SyncVersionVehicleColor_ES"; a null countryId is
        // formatted as "null".
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
