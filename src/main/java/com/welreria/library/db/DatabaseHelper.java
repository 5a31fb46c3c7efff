/*
 * Extends the common helper with the app's own tables and DAOs and holds the full migration chain
 * up to DATABASE_VERSION. Creation runs the common tables first, then the ones listed here. An
 * upgrade first runs the parent's upgrade, whose onCreate call dispatches here, then applies each
 * step whose guard exceeds the stored version in ascending order, and finally calls onCreate again
 * so dropped tables come back empty. Map-related DAOs are built from a directory rather than the
 * connection source.
 */
package com.welreria.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvero.utilslib.IntegraApp;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your
 * database. This class also usually provides the DAOs used by the other
 * classes.
 */
public class DatabaseHelper extends DatabaseCommonHelper {

    private static final String TAG = "DatabaseHelper";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	public static final int DATABASE_VERSION = 28;

	private StandPaymentDAO standPaymentDAO = null;
	private SplashCarrouselDAO splashCarrouselDAO=null;
	private ParkingDAO parkingDAO = null;
	private DAOMapDataVersion mapDataVersionDAO = null;
	private DAOStreetSectionsGeometry streetSectionsGeometryDAO = null;
	private DAOStreetSectionsGrid streetSectionsGridDAO = null;
	private DAOStreetSectionsGridGeometry streetSectionsGridGeometryDAO = null;
	private DAOStreetSectionsTariffs streetSectionsTariffsDAO = null;
	private DAOStreets streetsDAO = null;
	private DAOUserCountry userCountryDAO = null;


	/**
	 * Opening a file stored with a version below DATABASE_VERSION leads to onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you should
	 * call createTable statements here to create the tables that will store
	 * your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// The parent's tables come first; everything here is createTableIfNotExists, so a
			// second run during an upgrade only restores missing tables.
			super.onCreate(db,connectionSource);
			TableUtils.createTableIfNotExists(connectionSource, Operation.class);
            TableUtils.createTableIfNotExists(connectionSource, StandPayment.class);
			TableUtils.createTableIfNotExists(connectionSource, SplashCarrousel.class);
			TableUtils.createTableIfNotExists(connectionSource, Parking.class);
			TableUtils.createTableIfNotExists(connectionSource, DBModelMapStreetSectionGeometry.class);
			TableUtils.createTableIfNotExists(connectionSource, DBModelUserCountry.class);

		} catch (java.sql.SQLException e) {
			com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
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
		// Example: from version 25 no guarded step runs, so only the two onCreate passes act,
		// adding any table the file lacks.
		try {
			// The parent's upgrade ends with onCreate, which dispatches to this class, so every
			// table exists before the steps below and each ALTER or clear acts on a table kept
			// from the old file.
			super.onUpgrade(db,connectionSource,oldVersion,newVersion);

			// If ADD COLUMN fails, for instance because the column already exists, the whole
			// parkings table is dropped and the final onCreate rebuilds it with current columns.
			// Upgrading from 6 runs all six ALTER steps, versions 7 through 13, in order.
			if (oldVersion < 7) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN cityId VARCHAR;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			if (oldVersion < 8) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN notificationBag VARCHAR;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			if (oldVersion < 9) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN tariffBehaviour INTEGER;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			if (oldVersion < 10) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN tariffDescription VARCHAR;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			if (oldVersion < 11) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN parkedInLatestStep INTEGER;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			if (oldVersion < 13) {
				try {
					getParkingDAO().executeRaw("ALTER TABLE `parkings` ADD COLUMN status INTEGER;");
				} catch (Exception e) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
				}
			}
			// The drop has its own catch, so a failure here does not stop the later steps;
			// onCreate restores the table empty.
			if (oldVersion < 15) {
				try {
					TableUtils.dropTable(connectionSource, Operation.class, true);
				} catch (Exception e) {
				}
			}
			if (oldVersion < 16) {
				// Deletes the separate file named OLD_DATABASE_NAME through the application
				// context; the database being upgraded is not touched.
				IntegraApp.getContext().deleteDatabase(OLD_DATABASE_NAME);
			}
			if (oldVersion < 17) {
				TableUtils.dropTable(connectionSource, SyncInstallations.class, true);
				TableUtils.dropTable(connectionSource, SyncInstallationsGeometry.class, true);
			}
			if (oldVersion < 18) {
				TableUtils.dropTable(connectionSource, SplashCarrousel.class, true);
			}
			// From 16 or lower both tables were already dropped at the version 17 step, so
			// updateSyncVersion(0L) is called; from 17 or 18 they still exist and are cleared
			// instead.
			if(oldVersion < 19){
				if (tableExists("syncinstallations", db)) {
					getSyncInstallationsDAO().clear();
				}else {
					getSyncInstallationsDAO().updateSyncVersion(0L);
				}

				if (tableExists("syncinstallationsgeometry", db)) {
					getSyncInstallationsGeometryDAO().clear();
				}else{
					getSyncInstallationsGeometryDAO().updateSyncVersion(0L);
				}
			}
			// Only files at versions 17 to 19 still have these tables here, so only they drop them
			// and call updateSyncVersion(0L); the final onCreate recreates them empty.
			if (oldVersion < 20){
				if (tableExists("syncinstallations", db)) {
					TableUtils.dropTable(connectionSource, SyncInstallations.class, true);
					getSyncInstallationsDAO().updateSyncVersion(0L);
				}
				if (tableExists("syncinstallationsgeometry", db)) {
					TableUtils.dropTable(connectionSource, SyncInstallationsGeometry.class, true);
					getSyncInstallationsGeometryDAO().updateSyncVersion(0L);
				}
			}
			// Steps 21 to 24 each drop parkings with ignoreErrors true, so later drops of an
			// already removed table do not throw; any upgrade from below 24 loses all parking
			// rows.
			if (oldVersion < 21) {
					TableUtils.dropTable(connectionSource, Parking.class, true);
			}

			if (oldVersion < 22) {
				TableUtils.dropTable(connectionSource, Parking.class, true);

			}

			if (oldVersion < 23) {
				TableUtils.dropTable(connectionSource, Parking.class, true);

			}

			if (oldVersion < 24) {
				TableUtils.dropTable(connectionSource, Parking.class, true);

			}


			// after we drop all old data, we create the new tables
			onCreate(db, connectionSource);
		} catch (java.sql.SQLException e) {
			// Only SQLException is caught here; a RuntimeException from the parent's upgrade
			// passes through unchanged.
			com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for the StandPayment class. It
	 * will create it or just give the cached value.
	 */
	public StandPaymentDAO getStandPaymentDAO() throws SQLException {
		// Unlike most getters here, this one declares SQLException and lets a construction failure
		// reach the caller instead of returning null.
		if (standPaymentDAO == null) {
			standPaymentDAO = new StandPaymentDAO(getConnectionSource(), StandPayment.class);
		}
		return standPaymentDAO;
	}

	public SplashCarrouselDAO getSplashCarrouselDAO() throws SQLException {
		if(splashCarrouselDAO==null){
			splashCarrouselDAO = new SplashCarrouselDAO(getConnectionSource(),SplashCarrousel.class);
		}
		return splashCarrouselDAO;
	}

	public ParkingDAO getParkingDAO() {
		if (parkingDAO == null) {
			try {
				parkingDAO = new ParkingDAO(getConnectionSource(), Parking.class);
			} catch (SQLException ex) {
			}
		}
		return parkingDAO;
	}

	/**
	 * mapDir is used only when the DAO is first built; later calls return the cached instance even
	 * if another directory is passed. The street-section and streets getters below behave the same
	 * way.
	 */
	public DAOMapDataVersion getMapDataVersionDAO(File mapDir){
		if(mapDataVersionDAO==null){
			mapDataVersionDAO = new DAOMapDataVersion(mapDir);
		}
		return mapDataVersionDAO;
	}

	public DAOStreetSectionsGeometry getStreetSectionsGeometryDAO(File mapDir) {
		if(streetSectionsGeometryDAO==null){
			streetSectionsGeometryDAO = new DAOStreetSectionsGeometry(mapDir);
		}
		return streetSectionsGeometryDAO;
	}

	public DAOStreetSectionsGrid getStreetSectionsGridDAO(File mapDir) {
		if(streetSectionsGridDAO==null){
			streetSectionsGridDAO = new DAOStreetSectionsGrid(mapDir);
		}
		return streetSectionsGridDAO;
	}

	public DAOStreetSectionsGridGeometry getStreetSectionsGridGeometryDAO(File mapDir) {
		if(streetSectionsGridGeometryDAO==null){
			streetSectionsGridGeometryDAO = new DAOStreetSectionsGridGeometry(mapDir);
		}
		return streetSectionsGridGeometryDAO;
	}

	public DAOStreetSectionsTariffs getStreetSectionsTariffsDAO(File mapDir) {
		if(streetSectionsTariffsDAO==null){
			streetSectionsTariffsDAO = new DAOStreetSectionsTariffs(mapDir);
		}
		return streetSectionsTariffsDAO;
	}

	public DAOStreets getStreetsDAO(File mapDir) {
		if(streetsDAO==null){
			streetsDAO = new DAOStreets(mapDir);
		}
		return streetsDAO;
	}

	/**
	 * Returns null if construction throws and tries again on the next call.
	 */
	public DAOUserCountry getUserCountryDAO(){
		if (this.userCountryDAO == null) {
			try {
				this.userCountryDAO = new DAOUserCountry(getConnectionSource(), DBModelUserCountry.class);
			} catch (Exception e) {
			}
		}
		return this.userCountryDAO;
	}

}
