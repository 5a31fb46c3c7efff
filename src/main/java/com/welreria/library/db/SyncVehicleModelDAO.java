/*
 * Stores vehicle-model rows per country and keeps them in step with lists of movements from the
 * server. setSyncVehicleModel applies each movement to the table in list order, then stores the
 * highest version it saw under a per-country app setting, which getSyncVersion reads back. List
 * and single-row lookups that take a languageId replace descriptions in memory with text from
 * SyncLiteralDAO and SyncLiteralLanguageDAO, and the lists are sorted by that text. Filters use
 * SelectArg parameters that get their values after prepare.
 */
package com.welreria.library.db;

import android.text.TextUtils;

import com.telvero.privatelib.api.GetModelSyncRegistriesResponse;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncVehicleModelDAO extends BaseDaoImpl<SyncVehicleModel, Integer>
{
    /**
     * Prefix of the version setting key; getVersionSettingName appends "_" and the country id.
     */
    private final static String SETTING_NAME_SYNC_VERSION = "SyncVersionVehicleModel";
    private DAOAppSetting daoAppSetting;
    private SyncLiteralDAO syncLiteralDAO;
    private SyncLiteralLanguageDAO syncLiteralLanguageDAO;

    /**
     * The helper DAOs share this DAO's ConnectionSource and so work on the same database.
     */
    public SyncVehicleModelDAO(ConnectionSource connectionSource, Class<SyncVehicleModel> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
        syncLiteralDAO = new SyncLiteralDAO(connectionSource, SyncLiteral.class);
        syncLiteralLanguageDAO = new SyncLiteralLanguageDAO(connectionSource, SyncLiteralLanguage.class);
    }

    /**
     * Reads the key that updateSyncVersion, setSyncVehicleModel and clear write for this country.
     */
    public long getSyncVersion(String countryId) throws SQLException {
        return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
    }

    /**
     * Returns the list the query produced, localized and then sorted; an empty result comes back
     * as that same empty list.
     */
    public List<SyncVehicleModel> getByCountryId(String countryId, int languageId) throws SQLException {
        QueryBuilder<SyncVehicleModel,Integer> qb = queryBuilder();
        Where<SyncVehicleModel, Integer> where = qb.where();
        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);

        // A SelectArg value is read when the query runs, so setting it after prepare still filters
        // on it.
        PreparedQuery preparedQuery = qb.prepare();
        countryIdArg.setValue(countryId);

        List<SyncVehicleModel> syncVehicleModels = query(preparedQuery);
        loadDescriptions(syncVehicleModels, countryId, languageId);
        // Sorting after localization orders rows by the text that is shown. compareTo is
        // case-sensitive, so "Zeta" comes before "alfa", and null descriptions sort first as "".
        Collections.sort(syncVehicleModels, (o1, o2) -> o1.toString().compareTo(o2.toString()));

        return syncVehicleModels;
    }

    /**
     * Returns the first row that matches the model and country, or null, with its raw stored
     * description. The sync code uses this overload so it never writes translated text back into
     * the table.
     */
    public SyncVehicleModel getByModelId(String modelId, String countryId) throws SQLException {
        QueryBuilder<SyncVehicleModel,Integer> qb = queryBuilder();
        Where<SyncVehicleModel, Integer> where = qb.where();

        SelectArg modelIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("modelId", modelIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedQuery preparedQuery = qb.prepare();
        modelIdArg.setValue(modelId);
        countryIdArg.setValue(countryId);

        List<SyncVehicleModel> syncVehicleModels = query(preparedQuery);
        if(syncVehicleModels != null && syncVehicleModels.size() > 0)
            return syncVehicleModels.get(0);
        return null;
    }

    /**
     * Like the two-argument overload, but the matched row's description is localized in memory;
     * the table is unchanged.
     */
    public SyncVehicleModel getByModelId(String modelId, String countryId, int languageId) throws SQLException {
        QueryBuilder<SyncVehicleModel,Integer> qb = queryBuilder();
        Where<SyncVehicleModel, Integer> where = qb.where();

        SelectArg modelIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("modelId", modelIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedQuery preparedQuery = qb.prepare();
        modelIdArg.setValue(modelId);
        countryIdArg.setValue(countryId);

        List<SyncVehicleModel> syncVehicleModels = query(preparedQuery);
        if(syncVehicleModels != null && syncVehicleModels.size() > 0) {
            SyncVehicleModel vehicleModel = syncVehicleModels.get(0);
            loadDescription(vehicleModel, countryId, languageId);
            return vehicleModel;
        }
        return null;
    }

    /**
     * Lists one brand's models in one country, localized and sorted by their shown text. When
     * nothing matches, a new empty ArrayList is returned.
     */
    public List<SyncVehicleModel> getByBrandId(String brandId, String countryId, int languageId) throws SQLException {
        QueryBuilder<SyncVehicleModel,Integer> qb = queryBuilder();
        Where<SyncVehicleModel, Integer> where = qb.where();

        SelectArg brandIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("brandId", brandIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedQuery preparedQuery = qb.prepare();
        brandIdArg.setValue(brandId);
        countryIdArg.setValue(countryId);

        List<SyncVehicleModel> syncVehicleModels = query(preparedQuery);
        if(syncVehicleModels != null && syncVehicleModels.size() > 0) {
            loadDescriptions(syncVehicleModels, countryId, languageId);
            Collections.sort(syncVehicleModels, (o1, o2) -> o1.toString().compareTo(o2.toString()));
            return syncVehicleModels;
        }
        return new ArrayList<>();
    }

    /**
     * Removes every row with this model and country, duplicates included; matching nothing is not
     * an error.
     */
    public void deleteSyncVehicleModelByModelId(String modelId, String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleModel, Integer> db = deleteBuilder();
        Where<SyncVehicleModel, Integer> where = db.where();

        SelectArg modelIdArg = new SelectArg();
        SelectArg countryIdArg = new SelectArg();
        where.eq("modelId", modelIdArg);
        where.and();
        where.eq("countryId", countryIdArg);

        PreparedDelete preparedDelete = db.prepare();
        modelIdArg.setValue(modelId);
        countryIdArg.setValue(countryId);

        delete(preparedDelete);
    }

    /**
     * Empties one country's models without touching its stored version; callers reset that
     * themselves.
     */
    public void deleteSyncVehicleModelByCountryId(String countryId) throws SQLException {
        DeleteBuilder<SyncVehicleModel, Integer> db = deleteBuilder();
        Where<SyncVehicleModel, Integer> where = db.where();

        SelectArg countryIdArg = new SelectArg();
        where.eq("countryId", countryIdArg);

        PreparedDelete preparedDelete = db.prepare();
        countryIdArg.setValue(countryId);

        delete(preparedDelete);
    }

    /**
     * All movements run in list order inside one callBatchTasks call, so a reset movement wipes
     * rows that earlier movements in the same list wrote.
     */
    public void setSyncVehicleModel(GetModelSyncRegistriesResponse.ModelMovementContainer movementModels, String countryId) throws SQLException {
        SyncVehicleModelDAO that = this;
        callBatchTasks(() -> {

            SyncVehicleModel vehicleModel;
            // Starts at 0, so an empty movement list stores version 0.
            long maxVersion = 0;

            for (GetModelSyncRegistriesResponse.ModelMovement mv : movementModels.movements)
            {
                // equals is called on movementType, so a null type throws and aborts the batch.
                if(mv.movementType.equals("I"))
                {
                    // The non-localized lookup is used so the row is refreshed from server data,
                    // not from translated text.
                    vehicleModel = getByModelId(mv.modelId, countryId);
                    boolean haslist = true;
                    if(vehicleModel == null)
                    {
                        vehicleModel = new SyncVehicleModel();
                        haslist = false;
                    }

                    vehicleModel.version = mv.version;
                    vehicleModel.modelDescription = mv.modelDescription;
                    vehicleModel.modelId = mv.modelId;
                    vehicleModel.brandId = mv.brandId;
                    vehicleModel.countryId = countryId;
                    vehicleModel.literalKey = mv.literalKey;

                    // An existing row is updated in place under its generated id; otherwise a new
                    // row is created.
                    if(!haslist)
                        that.create(vehicleModel);
                    else
                        that.update(vehicleModel);
                }
                else if(mv.movementType.equals("D"))
                {
                    that.deleteSyncVehicleModelByModelId(mv.modelId, countryId);
                }
                else if(mv.movementType.equals("U"))
                {
                    // A "U" movement for a model that is not stored locally is ignored, whereas
                    // "I" would create it.
                    vehicleModel = getByModelId(mv.modelId, countryId);
                    if(vehicleModel != null)
                    {
                        vehicleModel.version = mv.version;
                        vehicleModel.modelDescription = mv.modelDescription;
                        vehicleModel.modelId = mv.modelId;
                        vehicleModel.brandId = mv.brandId;
                        vehicleModel.countryId = countryId;
                        vehicleModel.literalKey = mv.literalKey;

                        that.update(vehicleModel);
                    }
                }
                else if(mv.movementType.equals("R"))
                {
                    // The version reset done here is replaced by maxVersion once the loop
                    // ends.
                    that.deleteSyncVehicleModelByCountryId(countryId);
                    that.updateSyncVersion(0, countryId);
                }

                // Every movement raises maxVersion, including deletes and unhandled types;
                // versions 12, 4 and 7 store 12.
                if(maxVersion < mv.version)
                    maxVersion = mv.version;
            }
            that.updateSyncVersion(maxVersion, countryId);
            return null;
        });
    }

    /**
     * Deletes the country's models and resets its version to 0. Exceptions are swallowed, and a
     * failed delete also skips the reset.
     */
    public void clear(String countryId)
    {
        try{
            deleteSyncVehicleModelByCountryId(countryId);
            updateSyncVersion(0, countryId);
        } catch (Exception e)
        {}
    }

    /**
     * With countryId "ES" the key is "SyncVersionVehicleModel_ES".
     */
    public void updateSyncVersion(long version, String countryId)
    {
        daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), version);
    }

    /**
     * Does nothing on a null list; otherwise each model is localized in place.
     */
    private void loadDescriptions(List<SyncVehicleModel> models, String countryId, int languageId) {
        if(models != null) {
            for(SyncVehicleModel model : models)
                loadDescription(model, countryId, languageId);
        }
    }

    /**
     * A null or empty literalKey keeps the stored description. When the literal exists, its text
     * for languageId is used, or the literal's description if that language has none. If no
     * literal matches or a lookup throws, the stored description stays.
     */
    private void loadDescription(SyncVehicleModel model, String countryId, int languageId) {
        if (!TextUtils.isEmpty(model.literalKey)) {
            try {
                SyncLiteral syncLiteral = syncLiteralDAO.getByLiteralKey(model.literalKey, countryId);
                if(syncLiteral != null) {
                    SyncLiteralLanguage syncLiteralLanguage = syncLiteralLanguageDAO.getByLiteralId(syncLiteral.literalId, countryId, languageId);
                    model.modelDescription = syncLiteralLanguage == null ? syncLiteral.description : syncLiteralLanguage.literal;
                }
            } catch (Exception	ex) {
            }
        }
    }

    private String getVersionSettingName(String countryId) {
        return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
    }
}
