/*
 * Provides the shared ORMLite SQLite helper: it names the database file, creates the common
 * tables, applies the base upgrade and hands out lazily built DAOs over one connection source. The
 * Android open-helper framework calls onCreate on a fresh file and onUpgrade when the stored
 * version is lower than the one given to the constructor. onUpgrade ends by calling onCreate,
 * which dispatches to a subclass override, so the subclass's tables are created as well. Each
 * getter builds its DAO on first use, keeps it in a field and returns that same instance
 * afterwards.
 */
package com.welreria.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvero.utilslib.C;
import com.telvero.utilslib.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your
 * database. This class also usually provides the DAOs used by the other
 * classes.
 */
public class DatabaseCommonHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseCommonHelper";

	/**
	 * Cached DAO instances, null until their getter first succeeds; all are built on this helper's
	 * connection source.
	 */
	private SyncInstallationsDAO syncInstallationsDAO = null;
	private SyncInstallationsGeometryDAO syncInstallationsGeometryDAO = null;
	private DAOAppSetting mDAOAppSetting = null;
	private SyncVehicleBrandDAO syncVehicleBrandDAO = null;
	private SyncVehicleModelDAO syncVehicleModelDAO = null;
	private SyncVehicleColorDAO syncVehicleColorDAO = null;
	private SyncVehicleTypeDAO syncVehicleTypeDAO = null;
	private SyncVehicleCountryDAO syncVehicleCountryDAO = null;
	private SyncLiteralDAO syncLiteralDAO = null;
	private SyncLiteralLanguageDAO syncLiteralLanguageDAO = null;
	private DAOPlateImage mDAOPlateImage;

	/**
	 * Name of a separate database file that DatabaseHelper.onUpgrade deletes when the stored
	 * version is below 16.
	 */
	public static final String OLD_DATABASE_NAME = "integra_parking.db";

	/**
	 * Appends .db to the string returned by C.getCleanApiServer() and logs the result; the
	 * constructor calls it once, so a helper instance stays bound to that one file name.
	 */
	public static String getDataBaseName(){
		String DATABASE_NAME = C.getCleanApiServer() + ".db";
		Log.i(TAG, "DB NAME: " + DATABASE_NAME);
		return DATABASE_NAME;
	}

	/**
	 * The version decides whether opening the file leads to onCreate or onUpgrade; DatabaseHelper
	 * passes its own DATABASE_VERSION here.
	 */
	public DatabaseCommonHelper(Context context, int databaseVersion) {
		super(context, getDataBaseName(), null, databaseVersion);
	}

	/**
	 * This is called when the database is first created. Usually you should
	 * call createTable statements here to create the tables that will store
	 * your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Every call is createTableIfNotExists, so this method can be run again from onUpgrade to
		// recreate only the tables that were dropped, leaving the others and their rows in place.
		try {
			TableUtils.createTableIfNotExists(connectionSource, SyncInstallations.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncInstallationsGeometry.class);
			TableUtils.createTableIfNotExists(connectionSource, DBModelAppSetting.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncVehicleBrand.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncVehicleModel.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncVehicleColor.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncVehicleType.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncVehicleCountry.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncLiteral.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncLiteralLanguage.class);
			TableUtils.createTableIfNotExists(connectionSource, DBModelPlateImage.class);
		} catch (java.sql.SQLException e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
			// The callback cannot throw the checked SQLException, so it is wrapped in a
			// RuntimeException to abort the open.
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number.
	 * This ONLY modifies the database tables that need to be created or modified.
	 * Upgrades are applied in order, each one guarded by the old version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Example: upgrading from version 5 drops syncinstallations (errors ignored if it is
		// absent) and onCreate rebuilds it empty; from 6 or higher nothing is dropped here and
		// onCreate only adds missing tables.
		try {
			if (oldVersion < 6) {
				TableUtils.dropTable(connectionSource, SyncInstallations.class, true);
			}
			// after we drop all old data, we create the new tables
			onCreate(db, connectionSource);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds and caches the DAO on first call; if the constructor throws SQLException the field
	 * stays null, null is returned and the next call tries again. The other getters below follow
	 * the same pattern but catch any Exception.
	 */
	public SyncInstallationsDAO getSyncInstallationsDAO() {
		if (syncInstallationsDAO == null) {
			try {
				syncInstallationsDAO = new SyncInstallationsDAO(getConnectionSource(), SyncInstallations.class);
			} catch (java.sql.SQLException e) {
			}
		}
		return syncInstallationsDAO;
	}

	public SyncInstallationsGeometryDAO getSyncInstallationsGeometryDAO() {
		if (syncInstallationsGeometryDAO == null) {
			try {
				syncInstallationsGeometryDAO = new SyncInstallationsGeometryDAO(getConnectionSource(), SyncInstallationsGeometry.class);
			} catch (Exception e) {
			}
		}
		return syncInstallationsGeometryDAO;
	}

	public DAOAppSetting getDAOAppSetting() {
		if (mDAOAppSetting == null) {
			try {
				mDAOAppSetting = new DAOAppSetting(getConnectionSource(), DBModelAppSetting.class);
			} catch (Exception e) {
			}
		}
		return mDAOAppSetting;
	}

	public SyncVehicleBrandDAO getSyncVehicleBrandDAO() {
		if (syncVehicleBrandDAO == null) {
			try {
				syncVehicleBrandDAO = new SyncVehicleBrandDAO(getConnectionSource(), SyncVehicleBrand.class);
			} catch (Exception e) {
			}
		}
		return syncVehicleBrandDAO;
	}

	public SyncVehicleModelDAO getSyncVehicleModelDAO() {
		if (syncVehicleModelDAO == null) {
			try {
				syncVehicleModelDAO = new SyncVehicleModelDAO(getConnectionSource(), SyncVehicleModel.class);
			} catch (Exception e) {
			}
		}
		return syncVehicleModelDAO;
	}

	public SyncVehicleColorDAO getSyncVehicleColorDAO() {
		if (syncVehicleColorDAO == null) {
			try {
				syncVehicleColorDAO = new SyncVehicleColorDAO(getConnectionSource(), SyncVehicleColor.class);
			} catch (Exception e) {
			}
		}
		return syncVehicleColorDAO;
	}

	public SyncVehicleTypeDAO getSyncVehicleTypeDAO() {
		if (syncVehicleTypeDAO == null) {
			try {
				syncVehicleTypeDAO = new SyncVehicleTypeDAO(getConnectionSource(), SyncVehicleType.class);
			} catch (Exception e) {
			}
		}
		return syncVehicleTypeDAO;
	}

	public SyncVehicleCountryDAO getSyncVehicleCountryDAO() {
		if (syncVehicleCountryDAO == null) {
			try {
				syncVehicleCountryDAO = new SyncVehicleCountryDAO(getConnectionSource(), SyncVehicleCountry.class);
			} catch (Exception e) {
			}
		}
		return syncVehicleCountryDAO;
	}

	public SyncLiteralDAO getSyncLiteralDAO() {
		if (syncLiteralDAO == null) {
			try {
				syncLiteralDAO = new SyncLiteralDAO(getConnectionSource(), SyncLiteral.class);
			} catch (Exception e) {
			}
		}
		return syncLiteralDAO;
	}

	public SyncLiteralLanguageDAO getSyncLiteralLanguageDAO() {
		if (syncLiteralLanguageDAO == null) {
			try {
				syncLiteralLanguageDAO = new SyncLiteralLanguageDAO(getConnectionSource(), SyncLiteralLanguage.class);
			} catch (Exception e) {
			}
		}
		return syncLiteralLanguageDAO;
	}

	public DAOPlateImage getDAOPlateImage(){
		if(this.mDAOPlateImage == null){
			try {
				mDAOPlateImage = new DAOPlateImage(getConnectionSource(), DBModelPlateImage.class);
			} catch (Exception e) {
			}
		}
		return mDAOPlateImage;
	}

	/**
	 * Checks whether a particular table exists in SQLite
	 */
	public boolean tableExists(String table, SQLiteDatabase db) {
		// Looks the name up in sqlite_master through a bound parameter, so the name needs no
		// quoting; at least one matching row means true. The cursor is closed on both the true and
		// the false path.
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(table)});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

}
