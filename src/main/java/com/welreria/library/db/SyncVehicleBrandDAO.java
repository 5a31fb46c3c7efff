/*
 * Stores vehicle brands per country, applies sync movements from the server to them and returns
 * them with descriptions translated into a requested language. Reads match on country or brand id
 * through bound SelectArg placeholders; the reads that take a language then pass each row to
 * loadDescription, which resolves the literal key through its own SyncLiteralDAO and
 * SyncLiteralLanguageDAO. setSyncVehicleBrand is the write path and stores the highest movement
 * version in a per-country app setting. Translated descriptions are set only on the returned
 * objects and are not written back.
 */
package com.welreria.library.db;

import android.text.TextUtils;

import com.telvero.privatelib.api.GetMakeSyncRegistriesResponse;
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
 * Object class to manage Entity_SyncVehicleBrands
 */
public class SyncVehicleBrandDAO extends BaseDaoImpl<SyncVehicleBrand, Integer> {

    /**
     * Helpers built in the constructor on the same connection source; only loadDescription uses
     * them, to turn a brand's literal key into text.
     */
    private SyncLiteralDAO syncLiteralDAO;
    private SyncLiteralLanguageDAO syncLiteralLanguageDAO;

    private static String SETTING_NAME_SYNC_VERSION = "SyncVersionVehicleBrand";
    /**
     * Holds the per-country sync version under the key from getVersionSettingName.
     */
    private DAOAppSetting daoAppSetting;

    public SyncVehicleBrandDAO(ConnectionSource connectionSource, Class<SyncVehicleBrand> dataClass) throws SQLException {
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
        // Returns the version last saved by setSyncVehicleBrand, by an "R" movement or by clear
        // for this country.
        return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
    }

    /**
     * Get SyncVehicleBrand by country id
     *
     * @param countryId
     * @param language
     * @return List<SyncVehicleBrand>
     * @throws SQLException
     */
    public List<SyncVehicleBrand> getByCountryId(String countryId, int language) throws SQLException {
        QueryBuilder<SyncVehicleBrand, Integer> qb = this.queryBuilder();
        Where<SyncVehicleBrand, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleBrand> query = qb.prepare();
        countryIdArg.setValue(countryId);
        List<SyncVehicleBrand> brands = query(query);
        // Rewrites brandDescription on each fetched object, in memory only, for the requested
        // language before sorting, so the order follows the translated text.
        loadDescriptions(brands, countryId, language);
        // Sorts by toString, which maps a null description to ""; String.compareTo is
        // case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(brands, (item1, item2) -> item1.toString().compareTo(item2.toString()));
        return brands;
    }

    /**
     * Get SyncVehicleBrand by brandId
     *
     * @param brandId
     * @param countryId
     * @return SyncVehicleBrand
     * @throws SQLException
     */
    public SyncVehicleBrand getByBrandId(String brandId, String countryId) throws SQLException {
        // No translation is applied; setSyncVehicleBrand uses this form, so it sees and rewrites
        // the stored description.
        QueryBuilder<SyncVehicleBrand, Integer> qb = this.queryBuilder();
        Where<SyncVehicleBrand, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg brandIdArg = new SelectArg();
        where.eq("brandId", brandIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleBrand> query = qb.prepare();
        brandIdArg.setValue(brandId);
        countryIdArg.setValue(countryId);
        List<SyncVehicleBrand> brands = query(query);
        if (brands != null && brands.size() > 0) {
            // Only the first match is returned; setSyncVehicleBrand upserts on this same pair, so
            // it normally finds at most one row.
            return brands.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get SyncVehicleBrand by brandId and language
     *
     * @param brandId
     * @param countryId
     * @param language
     * @return SyncVehicleBrand
     * @throws SQLException
     */
    public SyncVehicleBrand getByBrandId(String brandId, String countryId, int language) throws SQLException {
        // The query ignores language: it selects the same row as the two-argument form, and
        // language only chooses the description.
        QueryBuilder<SyncVehicleBrand, Integer> qb = this.queryBuilder();
        Where<SyncVehicleBrand, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg brandIdArg = new SelectArg();
        where.eq("brandId", brandIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedQuery<SyncVehicleBrand> query = qb.prepare();
        brandIdArg.setValue(brandId);
        countryIdArg.setValue(countryId);
        List<SyncVehicleBrand> brands = query(query);
        if (brands != null && brands.size() > 0) {
            SyncVehicleBrand brand = brands.get(0);
            // The returned brand carries the translated text, but the row in the table keeps its
            // stored description.
            loadDescription(brand, countryId, language);
            return brand;
        } else {
            return null;
        }
    }

    /**
     * Delete a SyncVehicleBrand by brandId
     * @param brandId
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncVehicleBrandByBrandId(String brandId, String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleBrand, Integer> deleteBuilder = this.deleteBuilder();
        Where<SyncVehicleBrand, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        SelectArg brandIdArg = new SelectArg();
        where.eq("brandId", brandIdArg);
        where.and();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncVehicleBrand> deleteQuery = deleteBuilder.prepare();
        brandIdArg.setValue(brandId);
        countryIdArg.setValue(countryId);
        // Removes every row with that brandId in the country.
        delete(deleteQuery);
    }

    /**
     * Delete SyncVehicleBrand by countryId
     *
     * @param countryId
     * @throws SQLException
     */
    public void deleteSyncVehicleBrandByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleBrand, Integer> deleteBuilder = this.deleteBuilder();
        Where<SyncVehicleBrand, Integer> where = deleteBuilder.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);
        PreparedDelete<SyncVehicleBrand> deleteQuery = deleteBuilder.prepare();
        countryIdArg.setValue(countryId);
        // An "R" movement and clear both use this to empty the country.
        delete(deleteQuery);
    }

    /**
     * Sync vehicle brands database updates
     * @param data
     * @param countryId
     * @throws SQLException
     */
    public void setSyncVehicleBrand(final GetMakeSyncRegistriesResponse.BrandMovementContainer data, final String countryId) throws SQLException {
        // All movements run as one batch; an SQLException from any step propagates before the
        // final version write, so the stored version stays at its last value, which is 0 if an "R"
        // already ran.
        callBatchTasks(() -> {
            // Running maximum of movement versions; an empty movement list stores 0.
            long syncVersion = 0;
            for (GetMakeSyncRegistriesResponse.BrandMovement record : data.movements) {
                // "I" is an upsert on brandId and country: an existing row is overwritten instead
                // of duplicated.
                if (record.movementType.equals("I")) {
                    boolean isNew = false;
                    SyncVehicleBrand entity = getByBrandId(record.brandId, countryId);
                    if (entity == null) {
                        isNew = true;
                        entity = new SyncVehicleBrand();
                    }

                    // Every field is copied, including the untranslated brandDescription from the
                    // movement, so the stored text stays the fallback.
                    entity.version = record.version;
                    entity.brandDescription = record.brandDescription;
                    entity.brandId = record.brandId;
                    entity.countryId = countryId;
                    entity.literalKey = record.literalKey;

                    if (isNew)
                        create(entity);
                    else
                        update(entity);

                } else if (record.movementType.equals("D")) {
                    deleteSyncVehicleBrandByBrandId(record.brandId, countryId);
                } else if (record.movementType.equals("U")) {
                    // "U" only changes an existing row; a missing brand is skipped without error.
                    SyncVehicleBrand entity = getByBrandId(record.brandId, countryId);
                    if (entity != null) {
                        entity.version = record.version;
                        entity.brandDescription = record.brandDescription;
                        entity.brandId = record.brandId;
                        entity.countryId = countryId;
                        entity.literalKey = record.literalKey;
                        update(entity);
                    }

                } else if (record.movementType.equals("R")) {
                    // Clears the country and sets its version to 0 in the middle of the batch;
                    // later movements repopulate it, and the final write still uses the maximum
                    // over the whole list.
                    deleteSyncVehicleBrandByCountryId(countryId);
                    updateSyncVersion(0, countryId);
                }
                // Every movement counts toward the maximum, whatever its type; for example
                // versions 4, 9, 7 store 9.
                if (syncVersion < record.version)
                    syncVersion = record.version;
            }
            updateSyncVersion(syncVersion, countryId);
            return null;
        });
    }

    /**
     * Clean SyncVehicleBrand database and set the sync version to zero
     */
    public void clear(String countryId) {
        // If the delete throws, the version reset is skipped; all exceptions are swallowed.
        try {
            deleteSyncVehicleBrandByCountryId(countryId);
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
        // Overwrites the value under this country's key; other countries' versions are untouched.
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), syncVersion);
    }

    private void loadDescriptions(List<SyncVehicleBrand> brands, String countryId, int language) {
        if (brands != null) {
            // Each brand triggers its own two lookups, so the cost grows with the list.
            for (SyncVehicleBrand item : brands)
                loadDescription(item, countryId, language);
        }
    }

    private void loadDescription(SyncVehicleBrand brand, String countryId, int language) {
        // Brands with a null or empty literalKey keep their stored description.
        if (!TextUtils.isEmpty(brand.literalKey)) {
            // Any lookup failure is swallowed and the stored description stays, so one bad literal
            // does not fail the whole list.
            try {
                // First step: literal key to SyncLiteral; its literalId, with the country and
                // language, then selects the localized row.
                SyncLiteral syncLiteral = syncLiteralDAO.getByLiteralKey(brand.literalKey, countryId);
                if (syncLiteral != null) {
                    SyncLiteralLanguage syncLiteralLanguage = syncLiteralLanguageDAO.getByLiteralId(syncLiteral.literalId, countryId, language);
                    // Without text for that language the SyncLiteral's own description is used;
                    // when no SyncLiteral matches, the stored description stays unchanged.
                    brand.brandDescription = syncLiteralLanguage == null ? syncLiteral.description : syncLiteralLanguage.literal;
                }
            } catch (Exception ignored) {
                // Do nothing
            }
        }
    }

    private String getVersionSettingName(String countryId) {
        // Example: countryId "ES" gives "SyncVersionVehicleColor"-style keys, here
        // "SyncVersionVehicleBrand_ES".
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
