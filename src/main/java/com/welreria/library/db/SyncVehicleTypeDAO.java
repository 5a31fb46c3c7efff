/*
 * Stores per-country vehicle types in an ORMLite table and keeps them in step with a server feed
 * of movements. setSyncVehicleType applies a batch of insert, update, delete and reset movements
 * through callBatchTasks. It then writes the highest movement version into an app setting named
 * after the country id, which getSyncVersion reads back. Read methods filter rows by country and,
 * except the two-argument getByVehicleTypeId, fill in a description for the given language through
 * the literal and literal-language DAOs.
 */
package com.welreria.library.db;

import android.text.TextUtils;

import com.telvero.privatelib.api.GetVehicleTypeSyncRegistriesResponse;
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
import java.util.concurrent.Callable;

public class SyncVehicleTypeDAO extends BaseDaoImpl<SyncVehicleType, Integer> {

	/**
	 * Holds the per-country sync version settings; it is built in the constructor on the same
	 * connection source as this DAO, as are the two literal DAOs below.
	 */
	private DAOAppSetting daoAppSetting;
	/**
	 * Prefix of the setting name; getVersionSettingName appends an underscore and the country id.
	 */
	private static String SETTING_NAME_SYNC_VERSION = "SyncVersionVehicleType";
	private SyncLiteralDAO syncLiteralDAO;
	private SyncLiteralLanguageDAO syncLiteralLanguageDAO;
	
	public SyncVehicleTypeDAO(ConnectionSource connectionSource, Class<SyncVehicleType> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		
		daoAppSetting = new DAOAppSetting(connectionSource, DBModelAppSetting.class);
		syncLiteralDAO = new SyncLiteralDAO(connectionSource, SyncLiteral.class);
		syncLiteralLanguageDAO = new SyncLiteralLanguageDAO(connectionSource, SyncLiteralLanguage.class);
	}

	
	/**
	 * Reads the version last stored by updateSyncVersion for this country, e.g. the setting
	 * "SyncVersionVehicleType_ES" for country "ES".
	 */
	public long getSyncVersion(String countryId) throws SQLException {
		return daoAppSetting.getSettingLongValueById(getVersionSettingName(countryId));
	}
	
	
	public List<SyncVehicleType> getByCountryId(String countryId, int languageId) throws SQLException {
		QueryBuilder<SyncVehicleType, Integer> queryBuilder = queryBuilder();
		Where<SyncVehicleType, Integer> where = queryBuilder.where();
		
		// The value is bound after prepare, so the country id is passed as a statement parameter
		// rather than written into the SQL text.
		SelectArg countryIdArg = new SelectArg();
		where.eq("countryId", countryIdArg);
		
		PreparedQuery<SyncVehicleType> preparedQuery = queryBuilder.prepare();
		countryIdArg.setValue(countryId);
		
		List<SyncVehicleType> syncVehicleTypeList = query(preparedQuery);
		
		// Fills vehicleTypeDescription on each returned row for the requested language.
		loadDescriptions(syncVehicleTypeList, countryId, languageId);
		
		return syncVehicleTypeList;
	}
	
	
	/**
	 * Matches on vehicle type and country and returns the first row, or null when none match; no
	 * description is loaded, and setSyncVehicleType uses this overload to find the row to change.
	 */
	public SyncVehicleType getByVehicleTypeId(String vehicleTypeId, String countryId) throws SQLException {
		QueryBuilder<SyncVehicleType, Integer> queryBuilder = queryBuilder();
		Where<SyncVehicleType, Integer> where = queryBuilder.where();
		
		SelectArg countryLiteralIdArg = new SelectArg();
		SelectArg countryIdArg = new SelectArg();
		where
			.eq("vehicleTypeId", countryLiteralIdArg)
				.and()
			.eq("countryId", countryIdArg);
		
		PreparedQuery<SyncVehicleType> preparedQuery = queryBuilder.prepare();
		countryLiteralIdArg.setValue(vehicleTypeId);
		countryIdArg.setValue(countryId);
		
		List<SyncVehicleType> syncVehicleTypeList = query(preparedQuery);
		
		if (syncVehicleTypeList != null && syncVehicleTypeList.size() > 0) {
			return syncVehicleTypeList.get(0);
		}
		return null;
	}
	
	
	/**
	 * Same lookup as the two-argument overload, but the found row also gets its localized
	 * description.
	 */
	public SyncVehicleType getByVehicleTypeId(String vehicleTypeId, String countryId, int languageId) throws SQLException {
		QueryBuilder<SyncVehicleType, Integer> queryBuilder = queryBuilder();
		Where<SyncVehicleType, Integer> where = queryBuilder.where();
		
		SelectArg countryLiteralIdArg = new SelectArg();
		SelectArg countryIdArg = new SelectArg();
		where
			.eq("vehicleTypeId", countryLiteralIdArg)
				.and()
			.eq("countryId", countryIdArg);
		
		PreparedQuery<SyncVehicleType> preparedQuery = queryBuilder.prepare();
		countryLiteralIdArg.setValue(vehicleTypeId);
		countryIdArg.setValue(countryId);
		
		List<SyncVehicleType> syncVehicleTypeList = query(preparedQuery);
		
		if (syncVehicleTypeList != null && syncVehicleTypeList.size() > 0) {
			SyncVehicleType syncVehicleType = syncVehicleTypeList.get(0);
			loadDescription(syncVehicleType, countryId, languageId);
			
			return syncVehicleType;
		}
		return null;
	}
	
	/**
	 * Looks up by the numeric typeId within a country instead of the vehicleTypeId string; the
	 * first match wins.
	 */
	public SyncVehicleType getByTypeId(int typeId, String countryId, int languageId) throws SQLException {
		QueryBuilder<SyncVehicleType, Integer> queryBuilder = queryBuilder();
		Where<SyncVehicleType, Integer> where = queryBuilder.where();
		
		SelectArg typeIdArg = new SelectArg();
		SelectArg countryIdArg = new SelectArg();
		where
			.eq("typeId", typeIdArg)
				.and()
			.eq("countryId", countryIdArg);
		
		PreparedQuery<SyncVehicleType> preparedQuery = queryBuilder.prepare();
		typeIdArg.setValue(typeId);
		countryIdArg.setValue(countryId);
		
		List<SyncVehicleType> syncVehicleTypeList = query(preparedQuery);
		
		if (syncVehicleTypeList != null && syncVehicleTypeList.size() > 0) {
			SyncVehicleType syncVehicleType = syncVehicleTypeList.get(0);
			loadDescription(syncVehicleType, countryId, languageId);
			
			return syncVehicleType;
		}
		return null;
	}
	
	
	
	/**
	 * Removes every row with this vehicle type id in this country; nothing happens when no row
	 * matches.
	 */
	public void deleteSyncVehicleTypeByVehicleTypeId(String vehicleTypeId, String countryId) throws SQLException {
		DeleteBuilder<SyncVehicleType, Integer> deleteBuilder = deleteBuilder();
		Where<SyncVehicleType, Integer> where = deleteBuilder.where();
		
		SelectArg vehicleTypeIdArg = new SelectArg();
		SelectArg countryIdArg = new SelectArg();
		where
			.eq("vehicleTypeId", vehicleTypeIdArg)
				.and()
			.eq("countryId", countryIdArg);
		
		PreparedDelete<SyncVehicleType> preparedDelete = deleteBuilder.prepare();
		vehicleTypeIdArg.setValue(vehicleTypeId);
		countryIdArg.setValue(countryId);
		
		delete(preparedDelete);
	}
	
	
	/**
	 * Removes all vehicle types of one country; used for the reset movement and by clear.
	 */
	public void deleteSyncVehicleTypeByCountryId(String countryId) throws SQLException {
		DeleteBuilder<SyncVehicleType, Integer> deleteBuilder = deleteBuilder();
		Where<SyncVehicleType, Integer> where = deleteBuilder.where();
		
		SelectArg countryIdArg = new SelectArg();
		where.eq("countryId", countryIdArg);
		
		PreparedDelete<SyncVehicleType> preparedDelete = deleteBuilder.prepare();
		countryIdArg.setValue(countryId);
		
		delete(preparedDelete);
	}
	
	
	

	/**
	 * Runs the whole loop through one callBatchTasks call. "I" upserts (create when no row exists,
	 * otherwise update), "U" updates only an existing row and ignores missing ones, "D" deletes by
	 * vehicle type id, and "R" wipes the country and sets its version to 0. Any other type changes
	 * no rows but still counts toward the stored version.
	 */
	public void setSyncVehicleType(final GetVehicleTypeSyncRegistriesResponse.VehicleTypeMovementContainer vehicleTypeMovementContainer, final String countryId) throws SQLException {
		callBatchTasks(
				new Callable<Void>() {
					public Void call() throws SQLException {
						SyncVehicleType acn;
						SyncVehicleType existentAcn;
						
						boolean newCarreaNoMovement;
						// Starts at 0, so an empty movement list stores version 0.
						long maxVersion = 0;
						
						for (GetVehicleTypeSyncRegistriesResponse.VehicleTypeMovement vehicleTypeMovement : vehicleTypeMovementContainer.movements) {
							
							// equals is called on movementType, so each movement needs a non-null
							// type.
							if (vehicleTypeMovement.movementType.equals("I")) {
								existentAcn = getByVehicleTypeId(vehicleTypeMovement.vehicleTypeId, countryId);
																
								newCarreaNoMovement = existentAcn == null;
								acn = newCarreaNoMovement ? new SyncVehicleType() : existentAcn;
								
								acn.version = vehicleTypeMovement.version;
								acn.typeId = vehicleTypeMovement.type;
								acn.vehicleTypeId = vehicleTypeMovement.vehicleTypeId;
								acn.countryId = countryId;
								acn.literalKey = vehicleTypeMovement.literalKey;
								
								if (newCarreaNoMovement) {
									create(acn);
								}
								else {
									update(acn);
								}
							}
							else if (vehicleTypeMovement.movementType.equals("D")) {
								deleteSyncVehicleTypeByVehicleTypeId(vehicleTypeMovement.vehicleTypeId, countryId);
							}
							else if (vehicleTypeMovement.movementType.equals("U")) {
								acn = getByVehicleTypeId(vehicleTypeMovement.vehicleTypeId, countryId);
								if (acn != null) {
									acn.version = vehicleTypeMovement.version;
									acn.typeId = vehicleTypeMovement.type;
									acn.vehicleTypeId = vehicleTypeMovement.vehicleTypeId;
									acn.countryId = countryId;
									acn.literalKey = vehicleTypeMovement.literalKey;
									update(acn);
								}
							}
							else if (vehicleTypeMovement.movementType.equals("R")) {
								// The version written here is replaced by the write after the
								// loop; e.g. movements R (version 3) then I (version 4) leave only
								// the inserted row and a stored version of 4.
								deleteSyncVehicleTypeByCountryId(countryId);
								updateSyncVersion(0, countryId);
							}
							
							// Tracks the largest version seen, not the last one; versions 5, 9, 7
							// store 9.
							if (maxVersion < vehicleTypeMovement.version) {
								maxVersion = vehicleTypeMovement.version;
							}
						}
						
						updateSyncVersion(maxVersion, countryId);
						
						return null;
					};
				});
	}
	
	
	/**
	 * Deletes a country's vehicle types and resets its version to 0; any exception is caught here
	 * and not rethrown.
	 */
	public void clear(String countryId) {
		try {
			deleteSyncVehicleTypeByCountryId(countryId);
			updateSyncVersion(0, countryId);
		}
		catch (Exception ex) {
		}
	}
	
	
	/**
	 * Written per country, so syncing one country leaves the other countries' versions untouched.
	 */
	public void updateSyncVersion(long syncVersion, String countryId) {
		daoAppSetting.setSettingLongValueById(getVersionSettingName(countryId), syncVersion);
	}
	
	
	private void loadDescriptions(List<SyncVehicleType> vehicleTypeList, String countryId, int languageId) {
		
		if (vehicleTypeList != null) {
			for (SyncVehicleType syncVehicleType : vehicleTypeList) {
				loadDescription(syncVehicleType, countryId, languageId);
			}
		}
	}
	
	
	/**
	 * Rows with an empty literalKey keep their current description. Otherwise the literal is found
	 * by key and country, and the language-specific text is used when a row exists for languageId,
	 * with the literal's own description as fallback. If no literal is found or a lookup throws,
	 * the description is left as it was.
	 */
	private void loadDescription(SyncVehicleType vehicleType, String countryId, int languageId) {
		if (TextUtils.isEmpty(vehicleType.literalKey)) {
			return;
		}
		
		try {
			SyncLiteral literal = syncLiteralDAO.getByLiteralKey(vehicleType.literalKey, countryId);
			if (literal != null) {
				SyncLiteralLanguage literalLanguage = syncLiteralLanguageDAO.getByLiteralId(literal.literalId, countryId, languageId);
				
				vehicleType.vehicleTypeDescription = literalLanguage == null ? literal.description : literalLanguage.literal;
			}
		}
		catch (Exception ex) {
		}
	}
	
	
	/**
	 * E.g. countryId "ES" gives "SyncVersionVehicleType_ES".
	 */
	private String getVersionSettingName(String countryId) {
		return String.format("%s_%s", SETTING_NAME_SYNC_VERSION, countryId);
	}
}
