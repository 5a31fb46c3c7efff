/*
 * Stores vehicle-country rows per country and keeps them in step with lists of movements from the
 * server. setSyncVehicleCountry applies each movement to the table in list order, then records the
 * highest version it saw in a per-country app setting, which getSyncVersion reads back. Lookups
 * that take a languageId replace each row's description in memory with text found through
 * SyncLiteralDAO and SyncLiteralLanguageDAO. Every filter uses SelectArg parameters that are given
 * their values after the statement is prepared.
 */
package com.welreria.library.db;

import android.text.TextUtils;

import com.telvero.privatelib.api.GetCountrySyncRegistriesResponse;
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

public class SyncVehicleCountryDAO extends BaseDaoImpl<SyncVehicleCountry, Integer>
{
    /**
     * Prefix of the version setting key; getVersionSettingName appends "_" and the country id.
     */
    private final static String SETTING_NAME_SYNC_VERSION = "SyncVersionVehicleCountry";
    private DAOAppSetting daoAppSetting;
    private SyncLiteralDAO syncLiteralDAO;
    private SyncLiteralLanguageDAO syncLiteralLanguageDAO;

    /**
     * The three helper DAOs are built on this DAO's ConnectionSource, so all of them read and
     * write the same database.
     */
    public SyncVehicleCountryDAO(ConnectionSource connectionSource, Class<SyncVehicleCountry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
        syncLiteralDAO = new SyncLiteralDAO(connectionSource, SyncLiteral.class);
        syncLiteralLanguageDAO = new SyncLiteralLanguageDAO(connectionSource, SyncLiteralLanguage.class);
    }

    /**
     * Reads the per-country key that updateSyncVersion, setSyncVehicleCountry and clear write.
     */
    public long getSyncVersion(String countryId) throws SQLException {
        return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
    }

    /**
     * Matches rows whose countryId column equals the vehicleCountryId argument, and the same value
     * is passed on as the country for the literal lookups.
     */
    public List<SyncVehicleCountry> getByVehicleCountryId(String vehicleCountryId, int languageId) throws SQLException {
        QueryBuilder<SyncVehicleCountry,Integer> qb = queryBuilder();
        Where<SyncVehicleCountry, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);

        // A SelectArg value is read when the prepared query runs, so it can be set after prepare
        // and still applies to the filter.
        PreparedQuery preparedQuery = qb.prepare();
        countryIdArg.setValue(vehicleCountryId);

        List<SyncVehicleCountry> syncVehicleCountries = query(preparedQuery);
        // Descriptions are localized before sorting, so the order follows the text the caller will
        // show.
        loadDescriptions(syncVehicleCountries, vehicleCountryId, languageId);
        // compareTo is case-sensitive: "Zeta" sorts before "alfa" because 'Z' has a lower char
        // code than 'a'. Rows with a null description compare as "" and come first.
        Collections.sort(syncVehicleCountries, (o1, o2) -> o1.toString().compareTo(o2.toString()));

        return syncVehicleCountries;
    }

    /**
     * Returns the first row that matches both ids, or null if none does, with the stored
     * description left as it is. The sync code relies on this overload: an update written from a
     * localized row would replace the raw description in the table.
     */
    public SyncVehicleCountry getByVehicleCountryId(String vehicleCountryId, String countryId) throws SQLException {
        QueryBuilder<SyncVehicleCountry,Integer> qb = queryBuilder();
        Where<SyncVehicleCountry, Integer> where = qb.where();

        SelectArg vehicleCountryIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("vehicleCountryId", vehicleCountryIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedQuery preparedQuery = qb.prepare();
        vehicleCountryIdArg.setValue(vehicleCountryId);
        countryIdArg.setValue(countryId);

        List<SyncVehicleCountry> syncVehicleCountries = query(preparedQuery);
        if(syncVehicleCountries != null && syncVehicleCountries.size() > 0)
            return syncVehicleCountries.get(0);
        return null;
    }

    /**
     * Same match as the two-argument overload, but the row's description is swapped for localized
     * text in memory only; the table keeps the stored text unless a caller updates the row.
     */
    public SyncVehicleCountry getByVehicleCountryId(String vehicleCountryId, String countryId, int languageId) throws SQLException {
        QueryBuilder<SyncVehicleCountry,Integer> qb = queryBuilder();
        Where<SyncVehicleCountry, Integer> where = qb.where();

        SelectArg vehicleCountryIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("vehicleCountryId", vehicleCountryIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedQuery preparedQuery = qb.prepare();
        vehicleCountryIdArg.setValue(vehicleCountryId);
        countryIdArg.setValue(countryId);

        List<SyncVehicleCountry> syncVehicleCountries = query(preparedQuery);
        if(syncVehicleCountries != null && syncVehicleCountries.size() > 0)
        {
            SyncVehicleCountry vehicleCountry = syncVehicleCountries.get(0);
            loadDescription(vehicleCountry, countryId, languageId);
            return vehicleCountry;
        }
        return null;
    }

    /**
     * Removes every row with this pair of ids, duplicates included; matching nothing is not an
     * error.
     */
    public void deleteSyncVehicleCountryByVehicleCountryId(String vehicleCountryId, String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleCountry, Integer> db = deleteBuilder();
        Where<SyncVehicleCountry, Integer> where = db.where();

        SelectArg vehicleCountryIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("vehicleCountryId", vehicleCountryIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedDelete preparedDelete = db.prepare();
        vehicleCountryIdArg.setValue(vehicleCountryId);
        countryIdArg.setValue(countryId);

        delete(preparedDelete);
    }

    /**
     * Removes all rows of one country but leaves its stored sync version; callers reset that
     * separately.
     */
    public void deleteSyncVehicleCountryByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleCountry, Integer> db = deleteBuilder();
        Where<SyncVehicleCountry, Integer> where = db.where();

        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);

        PreparedDelete preparedDelete = db.prepare();
        countryIdArg.setValue(countryId);

        delete(preparedDelete);
    }

    /**
     * Movements run in list order inside one callBatchTasks call, so a reset movement also removes
     * rows written by earlier movements in the same list.
     */
    public void setSyncVehicleCountry(GetCountrySyncRegistriesResponse.CountryMovementContainer movementCountries, String countryId) throws SQLException {
        SyncVehicleCountryDAO that = this;
        callBatchTasks(() -> {

            SyncVehicleCountry vehicleCountry;
            // Starts at 0, so an empty movement list stores version 0 for the country.
            long maxVersion = 0;

            for (GetCountrySyncRegistriesResponse.CountryMovement mv : movementCountries.movements)
            {
                // equals is called on movementType, so a movement whose type is null throws and
                // aborts the batch.
                if(mv.movementType.equals("I"))
                {
                    // Uses the non-localized lookup so that an existing row is overwritten with
                    // server data and not with translated text.
                    vehicleCountry = getByVehicleCountryId(mv.vehicleCountryId, countryId);
                    boolean haslist = true;
                    if(vehicleCountry == null)
                    {
                        vehicleCountry = new SyncVehicleCountry();
                        haslist = false;
                    }

                    vehicleCountry.version = mv.version;
                    vehicleCountry.vehicleCountryId = mv.vehicleCountryId;
                    vehicleCountry.countryDescription = mv.countryDescription;
                    vehicleCountry.countryId = countryId;
                    vehicleCountry.literalKey = mv.literalKey;

                    // A row that already exists keeps its generated id and is updated in place;
                    // otherwise a new row is created.
                    if(!haslist)
                        that.create(vehicleCountry);
                    else
                        that.update(vehicleCountry);
                }
                else if(mv.movementType.equals("D"))
                {
                    that.deleteSyncVehicleCountryByVehicleCountryId(mv.vehicleCountryId, countryId);
                }
                else if(mv.movementType.equals("U"))
                {
                    // Unlike the "I" branch, an update for a row that is not stored locally is
                    // skipped and no row is created.
                    vehicleCountry = getByVehicleCountryId(mv.vehicleCountryId, countryId);
                    if(vehicleCountry != null)
                    {
                        vehicleCountry.version = mv.version;
                        vehicleCountry.vehicleCountryId = mv.vehicleCountryId;
                        vehicleCountry.countryDescription = mv.countryDescription;
                        vehicleCountry.countryId = countryId;
                        vehicleCountry.literalKey = mv.literalKey;

                        that.update(vehicleCountry);
                    }
                }
                else if(mv.movementType.equals("R"))
                {
                    // The reset also sets the stored version to 0. The updateSyncVersion call after
                    // the loop then overwrites it, so a reset followed by rows at version 7 stores
                    // 7.
                    that.deleteSyncVehicleCountryByCountryId(countryId);
                    that.updateSyncVersion(0, countryId);
                }

                // Every movement counts toward maxVersion, including deletes and types that no
                // branch handles; versions 3, 9 and 5 end up storing 9.
                if(maxVersion < mv.version)
                    maxVersion = mv.version;
            }
            that.updateSyncVersion(maxVersion, countryId);
            return null;
        });
    }

    /**
     * Deletes the country's rows, then resets its version to 0. Any exception is swallowed, and if
     * the delete throws, the version is not reset.
     */
    public void clear(String countryId)
    {
        try{
            deleteSyncVehicleCountryByCountryId(countryId);
            updateSyncVersion(0, countryId);
        } catch (Exception e)
        {}
    }

    /**
     * With countryId "ES" this writes the setting "SyncVersionVehicleCountry_ES".
     */
    public void updateSyncVersion(long version, String countryId)
    {
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), version);
    }

    /**
     * A null list is left unchanged; otherwise each row is localized in place.
     */
    private void loadDescriptions(List<SyncVehicleCountry> countries, String countryId, int languageId) {
        if(countries != null) {
            for(SyncVehicleCountry country : countries)
                loadDescription(country, countryId, languageId);
        }
    }

    /**
     * Rows with a null or empty literalKey keep their stored description. If a literal is found,
     * its text for languageId is used, or the literal's own description when no text exists for
     * that language. If no literal matches or a lookup throws, the stored description stays.
     */
    private void loadDescription(SyncVehicleCountry country, String countryId, int languageId) {
        if (!TextUtils.isEmpty(country.literalKey)) {
            try {
                SyncLiteral syncLiteral = syncLiteralDAO.getByLiteralKey(country.literalKey, countryId);
                if(syncLiteral != null) {
                    SyncLiteralLanguage syncLiteralLanguage = syncLiteralLanguageDAO.getByLiteralId(syncLiteral.literalId, countryId, languageId);
                    country.countryDescription = syncLiteralLanguage == null ? syncLiteral.description : syncLiteralLanguage.literal;
                }
            } catch (Exception	ex) {
            }
        }
    }

    private String getVersionSettingName(String countryId) {
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
