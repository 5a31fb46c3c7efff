/*
 * Reads and writes the country a user last chose, keyed by email, through the user-country DAO.
 * Saving and deleting repeat the write for every URL from C.getAllServerUrls. For each URL they
 * switch C's API URL and release OpenDatabaseHelper before fetching the DAO, then restore the
 * starting URL and release again. Reads use whichever URL is current.
 */
package com.welreria.library.manager;

import android.content.Context;

import com.telvero.utilslib.C;
import com.welreria.library.db.DAOUserCountry;
import com.welreria.library.db.DBModelUserCountry;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.utils.CountriesLoader;

public class UserCountryManager {

	/**
	 * Returns null when no row is stored for the email or when context is null; otherwise maps the
	 * stored countryId to a country using the app resources.
	 */
	public static CountriesLoader.Country latestUserUserCountry(String email, Context context) {

		DBModelUserCountry dbModelUserCountry = getDBUserCountry(email, context);
		if (dbModelUserCountry == null ||context == null)  {
			return null;
		}
		return CountriesLoader.getCountryById(dbModelUserCountry.countryId, context.getResources());

	}

	/**
	 * The result is always true; URLs whose DAO comes back null are skipped.
	 */
	public static boolean saveLatestUserCountry(String email, int countryId, Context context) {
		String apiUrl = C.API_URL;

		for(String url: C.getAllServerUrls()) {
			C.setApiUrl(url);
			OpenDatabaseHelper.releaseHelper();
			DAOUserCountry daoUserCountry = getDAOUserCountry(context);
			if (daoUserCountry == null) {
				continue;
			}
			daoUserCountry.saveUserCountry(email, countryId);
		}
		// Restores the URL captured before the loop, so callers keep their server selection.
		C.setApiUrl(apiUrl);
		OpenDatabaseHelper.releaseHelper();

		return true;
	}


	public static boolean deleteLatestUserCountry(String email, Context context) {
		String apiUrl = C.API_URL;
		for (String url : C.getAllServerUrls()) {

			C.setApiUrl(url);
			OpenDatabaseHelper.releaseHelper();
			DAOUserCountry daoUserCountry = getDAOUserCountry(context);
			if (daoUserCountry == null) {
				continue;
			}
			daoUserCountry.deleteUserCountry(email);
		}
		C.setApiUrl(apiUrl);
		OpenDatabaseHelper.releaseHelper();

		return true;
	}

	private static DBModelUserCountry getDBUserCountry(String userEmail, Context context) {

		DAOUserCountry daoUserCountry = getDAOUserCountry(context);
		if (daoUserCountry == null)  {
			return null;
		}

		return daoUserCountry.getUserCountry(userEmail);
	}


	private static DAOUserCountry getDAOUserCountry(Context context) {

		return OpenDatabaseHelper.getHelper(context).getUserCountryDAO();
	}

}
