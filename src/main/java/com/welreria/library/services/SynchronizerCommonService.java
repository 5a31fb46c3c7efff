/*
 * Runs three kinds of background synchronization from messages passed to handleMessage. The first
 * is installation data fetched from one or more API servers. The second is a set of versioned
 * lookup tables for one country: literals, literal languages, and vehicle types, brands, models,
 * colors and countries. The third is the images for a list of licence plates. handleMessage reads
 * the requested modes and JSON payloads from the message bundle and runs each enabled task in that
 * order, each guarded by its own synchronizing flag that the getters expose. Installations and
 * lookup tables share one cycle: read the local sync version, request newer movements, save them,
 * and repeat until done or out of retries. The request callbacks report back through
 * urlInstallationsLoaded, syncInstallationDataCompleted and the static currentRetries, which the
 * repeat loops test after each request.
 */
package com.welreria.library.services;

import android.os.BaseBundle;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.GetColorSyncRegistriesResponse;
import com.telvero.privatelib.api.GetCountrySyncRegistriesResponse;
import com.telvero.privatelib.api.GetInstallationsDataMovementsResponse;
import com.telvero.privatelib.api.GetLiteralLanguagesSyncRegistriesResponse;
import com.telvero.privatelib.api.GetLiteralSyncRegistriesResponse;
import com.telvero.privatelib.api.GetMakeSyncRegistriesResponse;
import com.telvero.privatelib.api.GetModelSyncRegistriesResponse;
import com.telvero.privatelib.api.GetPlatePicturesResponse;
import com.telvero.privatelib.api.GetVehicleTypeSyncRegistriesResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Log;
import com.welreria.library.db.DAOPlateImage;
import com.welreria.library.db.DBModelPlateImage;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.db.SyncInstallationsGeometryDAO;
import com.welreria.library.db.SyncLiteralDAO;
import com.welreria.library.db.SyncLiteralLanguageDAO;
import com.welreria.library.db.SyncVehicleBrandDAO;
import com.welreria.library.db.SyncVehicleColorDAO;
import com.welreria.library.db.SyncVehicleCountryDAO;
import com.welreria.library.db.SyncVehicleModelDAO;
import com.welreria.library.db.SyncVehicleTypeDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides handleMessage from SynchronizerBaseService and reaches getApplicationContext through
 * it to open the database helper and the API clients. All state below belongs to one instance,
 * except the static retry limit and counter.
 */
public class SynchronizerCommonService extends SynchronizerBaseService {

    /**
     * Bundle keys read by handleMessage. The four mode keys carry ints that the enums' fromInt
     * methods turn into modes; the other keys carry strings, with the server data, plate settings
     * and plate images given as JSON.
     */
    public static String PARAM_COUNTRY_ID = "countryId";
    public static String PARAM_SYNC_INSTALLATION_MODE = "syncInstallationMode";
    public static String PARAM_SYNC_INSTALLATIONS_DATA_MODE = "syncInstallationsDataMode";
    public static String PARAM_SYNC_PLATE_IMAGES_MODE = "syncPlateImagesMode";
    public static String PARAM_SYNC_SERVER_MODE = "syncServerMode";
    public static String PARAM_SYNC_INSTALLATIONS_SERVER_DATA = "syncInstallationsServerData";
    public static String PARAM_PLATE_IMAGES = "plateImages";
    public static String PARAM_PLATE_MANAGEMENT_SETTINGS = "plateManagementSettings";

    /**
     * Selects which installation tables are synchronized: FULL covers both installations and their
     * geometry, each ONLY value covers one of them, and NOTHING makes handleMessage skip the task.
     */
    public enum eSyncInstallationsMode {
        FULL(0),
        INSTALLATIONS_ONLY(1),
        INSTALLATIONS_GEOMETRY_ONLY(2),
        NOTHING(99);

        /**
         * The int carried in the bundle for this constant, matched by fromInt.
         */
        private int value;

        private eSyncInstallationsMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. An int with no match, such as 5, falls back to FULL,
         * so an unknown value still triggers a full installation sync.
         */
        public static eSyncInstallationsMode fromInt(int x) {
            for (eSyncInstallationsMode type : values()) {
                if (type.getValue() == x) {
                    return type;
                }
            }
            return eSyncInstallationsMode.FULL;
        }
    }

    /**
     * ALL makes processInstallationsSync walk every server URL; CURRENT_SERVER_ONLY limits it to
     * the saved API URL when one is saved.
     */
    public enum eSyncServerMode {
        ALL(0),
        CURRENT_SERVER_ONLY(1);

        private int value;

        private eSyncServerMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched int, such as 3, falls back to ALL.
         */
        public static eSyncServerMode fromInt(int x) {
            for (eSyncServerMode type : values()) {
                if (type.getValue() == x) {
                    return type;
                }
            }
            return eSyncServerMode.ALL;
        }
    }

    /**
     * FULL runs the lookup-table synchronization in processInstallationDataSync; NOTHING skips it.
     */
    public enum eSyncInstallationDataMode {
        FULL(0),
        NOTHING(99);

        private int value;

        private eSyncInstallationDataMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the installation mode, an unmatched int, such as 1, maps to NOTHING, so an
         * unknown value disables this task rather than running it.
         */
        public static eSyncInstallationDataMode fromInt(int x) {
            for (eSyncInstallationDataMode type : values()) {
                if (type.getValue() == x) {
                    return type;
                }
            }
            return eSyncInstallationDataMode.NOTHING;
        }
    }

    /**
     * FULL runs the plate image download for the plates given in the bundle; NOTHING skips it.
     */
    public enum eSyncPlateImagesMode {
        FULL(0),
        NOTHING(99);

        private int value;

        private eSyncPlateImagesMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched int falls back to NOTHING, so the download runs only for the exact value of
         * FULL.
         */
        public static eSyncPlateImagesMode fromInt(int x) {
            for (eSyncPlateImagesMode type : values()) {
                if (type.getValue() == x) {
                    return type;
                }
            }
            return eSyncPlateImagesMode.NOTHING;
        }
    }

    private static String TAG = "SynchronizerCommonService";

    /**
     * Limit on passes without progress. Both repeat loops compare currentRetries against it, and
     * saveInstallationsData sets currentRetries just above it to force the current URL to finish.
     */
    protected static int MAX_SERVER_RETRIES = 10;
    /**
     * Static, and shared by the installation and lookup-table loops. Each loop sets it to zero
     * before starting, any save that stores movements resets it to zero, and failures increment
     * it.
     */
    protected static int currentRetries;

    /**
     * Each process method sets its flag on entry and clears it on exit; handleMessage does not
     * start a task whose flag is still set.
     */
    private boolean synchronizingInstallations = false;
    private boolean synchronizingInstallationData = false;
    private boolean synchronizingPlateImages = false;
    /**
     * Exit condition of the per-URL loop in processInstallationsSync. The request callbacks set it
     * on a failed response, and saveInstallationsData sets it on success or once retries are
     * exhausted.
     */
    private boolean urlInstallationsLoaded;
    /**
     * Set by any lookup-table callback whose response fails or errors; the repeat loop in
     * processInstallationDataSync then stops at its next check.
     */
    private boolean syncInstallationDataCompleted;

    /**
     * Copies the bundle values into local settings, then runs installations, lookup tables and
     * plate images one after another within this call. The lookup-table task needs its mode key
     * plus both JSON strings. The plate image task needs its mode key plus the plate list JSON.
     * Without these, each task only toggles its flag.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            String countryId = null;
            // Fallbacks for keys the bundle lacks. Server mode ALL and the NOTHING data modes
            // apply when their key is absent.
            eSyncInstallationsMode syncInstallationsMode = eSyncInstallationsMode.FULL;
            eSyncServerMode syncServerMode = eSyncServerMode.ALL;
            eSyncInstallationDataMode syncInstallationsDataMode = eSyncInstallationDataMode.NOTHING;
            eSyncPlateImagesMode syncPlateImagesMode = eSyncPlateImagesMode.NOTHING;
            String syncInstallationsServerData = null;
            String syncPlateManagementSettings = null;
            String syncPlateImages = null;

            BaseBundle bundle = msg.getData();
            if (bundle != null) {
                if (bundle.containsKey(PARAM_COUNTRY_ID))
                    countryId = bundle.getString(PARAM_COUNTRY_ID);
                if (bundle.containsKey(PARAM_SYNC_INSTALLATION_MODE))
                    syncInstallationsMode = eSyncInstallationsMode.fromInt(bundle.getInt(PARAM_SYNC_INSTALLATION_MODE));
                else
                    syncInstallationsMode = eSyncInstallationsMode.NOTHING; // Installations are only synced when requested
                if (bundle.containsKey(PARAM_SYNC_SERVER_MODE))
                    syncServerMode = eSyncServerMode.fromInt(bundle.getInt(PARAM_SYNC_SERVER_MODE));
                if (bundle.containsKey(PARAM_SYNC_INSTALLATIONS_DATA_MODE))
                    syncInstallationsDataMode = eSyncInstallationDataMode.fromInt(bundle.getInt(PARAM_SYNC_INSTALLATIONS_DATA_MODE));
                if (bundle.containsKey(PARAM_SYNC_PLATE_IMAGES_MODE))
                    syncPlateImagesMode = eSyncPlateImagesMode.fromInt(bundle.getInt(PARAM_SYNC_PLATE_IMAGES_MODE));
                if (bundle.containsKey(PARAM_SYNC_INSTALLATIONS_SERVER_DATA))
                    syncInstallationsServerData = bundle.getString(PARAM_SYNC_INSTALLATIONS_SERVER_DATA);
                if (bundle.containsKey(PARAM_PLATE_MANAGEMENT_SETTINGS))
                    syncPlateManagementSettings = bundle.getString(PARAM_PLATE_MANAGEMENT_SETTINGS);
                if (bundle.containsKey(PARAM_PLATE_IMAGES))
                    syncPlateImages = bundle.getString(PARAM_PLATE_IMAGES);
            }

            // A task runs only when its mode is not NOTHING and its own flag shows no task of the
            // same kind in progress.
            if (!synchronizingInstallations && syncInstallationsMode != eSyncInstallationsMode.NOTHING) {
                processInstallationsSync(countryId, syncInstallationsMode, syncServerMode);
            }

            if (!synchronizingInstallationData && syncInstallationsDataMode != eSyncInstallationDataMode.NOTHING) {
                processInstallationDataSync(countryId, syncInstallationsServerData, syncPlateManagementSettings);
            }

            if (!synchronizingPlateImages && syncPlateImagesMode != eSyncPlateImagesMode.NOTHING) {
                processPlateImagesSync(syncPlateImages);
            }
        } catch (Exception e) {
            // An exception from any task clears the installation and lookup-table flags, so later
            // messages can start those tasks again; the plate image flag is left as it is.
            synchronizingInstallations = false;
            synchronizingInstallationData = false;
        }
    }

    /**
     * Each getter reports whether its process method is between setting and clearing its flag.
     */
    public boolean isSynchronizingInstallations() {
        return synchronizingInstallations;
    }

    public boolean isSynchronizingInstallationData() {
        return synchronizingInstallationData;
    }

    public boolean isSynchronizingPlateImages() {
        return synchronizingPlateImages;
    }

    /**
     * Repeats the installation request against each chosen server URL until that URL is finished,
     * then puts back the URL that was in effect before. OpenDatabaseHelper.releaseHelper is called
     * after every URL change, including the final restore, before any further getHelper call.
     */
    private void processInstallationsSync(String countryId, eSyncInstallationsMode syncInstallationsMode, eSyncServerMode syncServerMode) {
        synchronizingInstallations = true;

        // Kept so the value can be handed back to C.setApiUrl once every URL in the list has been
        // processed.
        String savedURL = C.API_URL;
        String lastKnownAPIURL = AppConfigurationManager.getInstance().getSavedAPIURL();
        List<String> apiUrlList;
        // With ALL, or with no saved URL, every URL from C.getAllServerUrls is processed;
        // otherwise only the saved one. Example: CURRENT_SERVER_ONLY with an empty saved URL still
        // processes the full list.
        if (syncServerMode == eSyncServerMode.ALL || TextUtils.isEmpty(lastKnownAPIURL)) {
            apiUrlList = C.getAllServerUrls();
        } else {
            apiUrlList = new ArrayList<>();
            apiUrlList.add(lastKnownAPIURL);
        }

        for (String url : apiUrlList) {
            // The loaded flag and retry count start fresh for each server, so retries spent on one
            // URL do not shorten the next.
            urlInstallationsLoaded = false;
            currentRetries = 0;
            C.setApiUrl(url);
            OpenDatabaseHelper.releaseHelper();
            // The loop exits only once urlInstallationsLoaded is true. Each call sends the
            // versions read from the local tables, so a batch saved in one call moves the starting
            // point of the next.
            do {
                processUrlInstallationsSync(countryId, syncInstallationsMode);
            } while (!urlInstallationsLoaded);
        }
        Log.d(TAG, "Installation Sync data finished.");
        C.setApiUrl(savedURL);
        OpenDatabaseHelper.releaseHelper();
        // Cleared only on normal completion; an exception out of this method is handled by the
        // catch in handleMessage, which also clears it.
        synchronizingInstallations = false;
    }

    /**
     * Decodes the server's table versions and the plate management flags from JSON, then runs
     * passes of per-table steps until they all match. Gson returns null for null input, so a
     * missing string, like a malformed one, ends the method with only its flag toggled.
     */
    private void processInstallationDataSync(String countryId, String syncInstallationsServerData, String syncPlateManagementSettings) {
        synchronizingInstallationData = true;
        // Reset so a failure flag left by an earlier run does not end this run after its first
        // pass.
        syncInstallationDataCompleted = false;
        // The counter is shared with the installation sync, so it is reset here before the first
        // pass.
        currentRetries = 0;
        if (syncInstallationsServerData != null) {
            QueryLoginCityResponse.SyncTablesVersions serverData = null;
            QueryLoginCityResponse.CityOpt.PlateManagement plateManagement = null;
            try {
                serverData = new Gson().fromJson(syncInstallationsServerData, QueryLoginCityResponse.SyncTablesVersions.class);
                // Parsed in the same try block as serverData. If the first parse throws, this line
                // never runs, plateManagement stays null, and no pass runs.
                plateManagement = new Gson().fromJson(syncPlateManagementSettings, QueryLoginCityResponse.CityOpt.PlateManagement.class);
            } catch (Exception e) {
            }
            if (serverData != null && plateManagement != null) {
                boolean allLoaded = false;
                // Each pass re-reads the local versions. A step that is behind requests and saves
                // one batch and reports false, so the pass repeats until every enabled table
                // matches its server version, a failed response sets
                // syncInstallationDataCompleted, or currentRetries passes MAX_SERVER_RETRIES.
                do {
                    // Literals and literal languages always take part; each vehicle table joins
                    // only when its plateManagement flag equals 1. The chain stops at the first
                    // false, so a table is requested only once every earlier one matches. Example:
                    // with literals current and languages behind, the pass requests one language
                    // batch and skips the vehicle tables.
                    boolean result = syncLiterals(serverData.literal, countryId);

                    if (result) {
                        result = syncLiteralLanguages(serverData.literalLanguage, countryId);
                    }
                    if (result && plateManagement.vehicleTypeEnabled == 1) {
                        result = syncVehicleType(serverData.vehicleType, countryId);
                    }
                    if (result && plateManagement.brandEnabled == 1) {
                        result = syncVehicleBrand(serverData.brand, countryId);
                    }
                    if (result && plateManagement.modelEnabled == 1) {
                        result = syncVehicleModel(serverData.model, countryId);
                    }
                    if (result && plateManagement.colourEnabled == 1) {
                        result = syncVehicleColor(serverData.color, countryId);
                    }
                    if (result && plateManagement.stateEnabled == 1) {
                        result = syncVehicleCountry(serverData.state, countryId);
                    }
                    // currentRetries is pre-incremented only when the pass left something
                    // unmatched and no response failed. From zero, with no progress, passes
                    // continue while the new value is at most 10, so at most 11 run. A save that
                    // stores movements resets the counter to 0, so a steady stream of batches
                    // keeps the loop going. A failed save adds one inside the save method as well
                    // as here.
                    allLoaded = result;

                } while (!allLoaded && !syncInstallationDataCompleted && ++currentRetries <= MAX_SERVER_RETRIES);
            }
        }
        // Reached on every normal exit, including when decoding failed or no pass ran.
        synchronizingInstallationData = false;
    }

    /**
     * Decodes the plate list from JSON and downloads images for it. A null or malformed payload,
     * or one without a licensePlates list, leaves nothing to do beyond toggling the flag.
     */
    private void processPlateImagesSync(String syncPlateImages) {
        synchronizingPlateImages = true;
        if (syncPlateImages != null) {
            UserDataCommon.UserLicensePlates plateList = null;
            try {
                plateList = new Gson().fromJson(syncPlateImages, UserDataCommon.UserLicensePlates.class);
            } catch (Exception e) {
            }
            if (plateList != null && plateList.licensePlates != null) {
                syncPlateImages(plateList.licensePlates);
            }
        }
        synchronizingPlateImages = false;
    }

    /**
     * Collects the ids of pictured plates whose image is missing locally or whose stored hash
     * differs, then requests all of them in one call and saves the pictures from a successful
     * response. Plates without a picture are never queued. Any exception during lookup or request
     * is swallowed without logging.
     */
    private void syncPlateImages(List<UserDataCommon.UserLicencePlate> plateList) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            DAOPlateImage daoPlateImage = dbHelper.getDAOPlateImage();

            ArrayList<String> updateList = new ArrayList<>();
            for (UserDataCommon.UserLicencePlate plate : plateList) {
                if (plate.hasPicture()) {
                    DBModelPlateImage existingData = daoPlateImage.getByPlateId(plate.id);
                    // Example: a plate whose stored row has a different hash from the one in the
                    // list is queued again; a plate with no stored row is queued whatever its
                    // hash.
                    if (existingData == null || !existingData.imageHash.equals(plate.imageHash)) {
                        Log.d(TAG, String.format("We will download image for plate: %s", plate.plate));
                        updateList.add(plate.id);
                    }
                }
            }
            // No request is made when every pictured plate already has a stored row with an equal
            // hash.
            if (updateList.size() > 0) {
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getPlatePicturesSync(updateList, new IntegraBaseApiClient.ApiCallback<GetPlatePicturesResponse>() {
                    @Override
                    public void callback(GetPlatePicturesResponse response) {
                        // Only result 1 leads to saving, and only when the response carries a
                        // picture list; any other result, or an error, is logged with no retry.
                        if (response.result == 1) {
                            if (response.plates != null && response.plates.platePictureList != null) {
                                savePlateImages(response.plates.platePictureList);
                            }
                        } else {
                            Log.d(TAG, String.format("Download plate images returned error: %d", response.result));
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                    }
                });
            } else {
                Log.d(TAG, "All plate images are already downloaded");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes each received picture under its plate id, passing an empty string in place of a null
     * hash. An exception stops at the failing item and is logged; nothing further is written.
     */
    private void savePlateImages(List<GetPlatePicturesResponse.PlatePicture> list) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            DAOPlateImage daoPlateImage = dbHelper.getDAOPlateImage();
            for (GetPlatePicturesResponse.PlatePicture item : list) {
                daoPlateImage.setPlateImage(item.plateId, item.imageHash != null ? item.imageHash : "", item.picture);
            }
            Log.d(TAG, "All plate images are downloaded and saved");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Compares the stored literal-language version for the country with the server's and, when
     * they differ, requests the movements after the stored version. Returns true only when the
     * versions were already equal. After a request it returns false even if the batch was saved,
     * so the next pass reads the stored version again and repeats until it matches.
     */
    private boolean syncLiteralLanguages(long serverVersion, final String countryId) {

        SyncLiteralLanguageDAO syncLiteralDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncLiteralDAO = dbHelper.getSyncLiteralLanguageDAO();
            currentSyncVersion = syncLiteralDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncLiteralDAO != null) {
                syncLiteralDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            // serverVersion is a primitive long, so the Long is unboxed and compared by value.
            // Example: a stored 40 against a server 42 gives false and a request starting from 40.
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Literals language data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new literals language (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                // Any result other than 1, and any error, sets syncInstallationDataCompleted,
                // which ends the repeat loop at its next check instead of retrying.
                integraApiClient.getGetLiteralLanguagesSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetLiteralLanguagesSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetLiteralLanguagesSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveLiteralLanguageData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for the literal table. It is the first step of every
     * pass, so while literals are behind no other table is requested.
     */
    private boolean syncLiterals(long serverVersion, final String countryId) {

        SyncLiteralDAO syncLiteralDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncLiteralDAO = dbHelper.getSyncLiteralDAO();
            currentSyncVersion = syncLiteralDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncLiteralDAO != null) {
                syncLiteralDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Literals data is synced (%d). Nothing to do.", serverVersion));
            } else {

                // The request carries the stored version; the response is expected to hold only
                // movements after it.
                Log.d(TAG, String.format("Calling the server for new literals (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getGetLiteralSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetLiteralSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetLiteralSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveLiteralData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for vehicle countries. It is the last step of a pass and
     * is reached only when plateManagement.stateEnabled is 1 and every earlier step matched its
     * server version.
     */
    private boolean syncVehicleCountry(long serverVersion, final String countryId) {

        SyncVehicleCountryDAO syncVehicleCountryDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncVehicleCountryDAO = dbHelper.getSyncVehicleCountryDAO();
            currentSyncVersion = syncVehicleCountryDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncVehicleCountryDAO != null) {
                syncVehicleCountryDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Vehicle countries data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new vehicle countries data (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getCountrySyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetCountrySyncRegistriesResponse>() {
                    @Override
                    public void callback(GetCountrySyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveVehicleCountryData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for vehicle colors. It runs only when
     * plateManagement.colourEnabled is 1 and literals, languages and the enabled type, brand and
     * model tables already match.
     */
    private boolean syncVehicleColor(long serverVersion, final String countryId) {

        SyncVehicleColorDAO syncVehicleColorDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncVehicleColorDAO = dbHelper.getSyncVehicleColorDAO();
            currentSyncVersion = syncVehicleColorDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncVehicleColorDAO != null) {
                syncVehicleColorDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Vehicle colors data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new vehicle colors data (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getColorSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetColorSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetColorSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveVehicleColorData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for vehicle models. It is gated by
     * plateManagement.modelEnabled and runs after the brand step.
     */
    private boolean syncVehicleModel(long serverVersion, final String countryId) {

        SyncVehicleModelDAO syncVehicleModelDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncVehicleModelDAO = dbHelper.getSyncVehicleModelDAO();
            currentSyncVersion = syncVehicleModelDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncVehicleModelDAO != null) {
                syncVehicleModelDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Vehicle models data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new vehicle models data (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getModelSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetModelSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetModelSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveVehicleModelData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for vehicle types. It is the first vehicle table of each
     * pass and is gated by plateManagement.vehicleTypeEnabled.
     */
    private boolean syncVehicleType(long serverVersion, final String countryId) {
        SyncVehicleTypeDAO syncVehicleTypeDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncVehicleTypeDAO = dbHelper.getSyncVehicleTypeDAO();
            currentSyncVersion = syncVehicleTypeDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncVehicleTypeDAO != null) {
                syncVehicleTypeDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Vehicle types data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new vehicle types data (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getVehicleTypeSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetVehicleTypeSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetVehicleTypeSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveVehicleTypeData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * Same cycle as syncLiteralLanguages, for vehicle brands. It is gated by
     * plateManagement.brandEnabled, and its request and response use the make registries of the
     * API client.
     */
    private boolean syncVehicleBrand(long serverVersion, final String countryId) {
        SyncVehicleBrandDAO syncVehicleBrandDAO = null;
        Long currentSyncVersion = null;
        boolean isSynced = false;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            syncVehicleBrandDAO = dbHelper.getSyncVehicleBrandDAO();
            currentSyncVersion = syncVehicleBrandDAO.getSyncVersion(countryId);
        } catch (Exception e) {
            if (syncVehicleBrandDAO != null) {
                syncVehicleBrandDAO.clear(countryId);
            }
        }

        if (currentSyncVersion != null) {
            isSynced = currentSyncVersion == serverVersion;

            if (isSynced) {
                Log.d(TAG, String.format("Vehicle brand data is synced (%d). Nothing to do.", serverVersion));
            } else {

                Log.d(TAG, String.format("Calling the server for new vehicle brand data (%d/%d)...", currentSyncVersion, serverVersion));
                IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                integraApiClient.getMakeSyncRegistries(currentSyncVersion, new IntegraBaseApiClient.ApiCallback<GetMakeSyncRegistriesResponse>() {
                    @Override
                    public void callback(GetMakeSyncRegistriesResponse response) {
                        if (response.result == 1) {
                            saveVehicleBrandData(response, countryId);
                        } else {
                            Log.d(TAG, "Server is NOT OK.");
                            syncInstallationDataCompleted = true;
                        }
                    }

                    @Override
                    public void error() {
                        Log.d(TAG, "Server ERROR.");
                        syncInstallationDataCompleted = true;
                    }
                });
            }
        }
        return isSynced;
    }

    /**
     * FULL and INSTALLATIONS_ONLY include the installations table; INSTALLATIONS_GEOMETRY_ONLY and
     * NOTHING do not.
     */
    private boolean weMustSyncInstallations(eSyncInstallationsMode syncInstallationMode) {
        return syncInstallationMode == eSyncInstallationsMode.FULL || syncInstallationMode == eSyncInstallationsMode.INSTALLATIONS_ONLY;
    }

    /**
     * FULL and INSTALLATIONS_GEOMETRY_ONLY include the geometry table; INSTALLATIONS_ONLY and
     * NOTHING do not.
     */
    private boolean weMustSyncInstallationsGeometry(eSyncInstallationsMode syncInstallationMode) {
        return syncInstallationMode == eSyncInstallationsMode.FULL || syncInstallationMode == eSyncInstallationsMode.INSTALLATIONS_GEOMETRY_ONLY;
    }

    /**
     * Makes one request for the installation and geometry movements newer than the stored versions
     * on the current URL, and hands a successful response to saveInstallationsData. A version is
     * read only for the parts the mode includes; the other stays null and is sent as null.
     */
    private void processUrlInstallationsSync(final String countryId, final eSyncInstallationsMode syncInstallationsMode) {
        SyncInstallationsDAO syncInstallationsDAO = null;
        SyncInstallationsGeometryDAO syncInstallationsGeometryDAO = null;
        Long currentInstallationsSyncVersion = null;
        Long currentInstallationsGeometrySyncVersion = null;
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            if (weMustSyncInstallations(syncInstallationsMode)) {
                syncInstallationsDAO = dbHelper.getSyncInstallationsDAO();
                currentInstallationsSyncVersion = syncInstallationsDAO.getSyncVersion();
            }
            if (weMustSyncInstallationsGeometry(syncInstallationsMode)) {
                syncInstallationsGeometryDAO = dbHelper.getSyncInstallationsGeometryDAO();
                currentInstallationsGeometrySyncVersion = syncInstallationsGeometryDAO.getSyncVersion();
            }

            // Formatting %d with a null argument prints null, so a part left out by the mode shows
            // as null in this log line.
            Log.d(TAG, String.format("Detected local sync versions. Installations: %d Installations Geometry: %d", currentInstallationsSyncVersion, currentInstallationsGeometrySyncVersion));
        } catch (Exception e) {
            // Local data can't be trusted: clear it and request it without a version
            currentInstallationsGeometrySyncVersion = null;
            // The installations version is dropped only when its DAO was obtained and cleared; the
            // geometry version is dropped whatever happened.
            if (syncInstallationsDAO != null) {
                syncInstallationsDAO.clear();
                currentInstallationsSyncVersion = null;
            }
            if (syncInstallationsGeometryDAO != null)
                syncInstallationsGeometryDAO.clear();
        }

        Log.d(TAG, "Calling the server for new data...");
        IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
        // The callback either saves the batch through saveInstallationsData, which decides whether
        // this URL is asked again, or marks the URL as finished.
        integraApiClient.getInstallationsDataMovements(currentInstallationsSyncVersion, currentInstallationsGeometrySyncVersion, countryId, new IntegraBaseApiClient.ApiCallback<GetInstallationsDataMovementsResponse>() {
            @Override
            public void callback(final GetInstallationsDataMovementsResponse response) {
                if (response.result == 1) {
                    Log.d(TAG, "Server OK.");
                    saveInstallationsData(response, syncInstallationsMode);
                } else {
                    Log.d(TAG, "Server is NOT OK.");
                    // A failed response or an error finishes this URL without a retry, and
                    // processInstallationsSync moves on to the next URL.
                    urlInstallationsLoaded = true;
                }
            }

            @Override
            public void error() {
                Log.d(TAG, "Server ERROR.");
                urlInstallationsLoaded = true;
            }
        });
    }

    /**
     * Stores a literal batch only when the response carries at least one movement. A stored batch
     * resets currentRetries to 0 and a failure increments it. An empty batch changes neither,
     * leaving the next pass to compare versions again and count the retry in the loop condition.
     */
    private void saveLiteralData(GetLiteralSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncLiteralDAO syncLiteralDAO = dbHelper.getSyncLiteralDAO();
            if (syncLiteralDAO != null && response.literalsSync != null && response.literalsSync.movements != null && response.literalsSync.movements.size() > 0) {
                Log.d(TAG, "Saving new literals data...");
                syncLiteralDAO.setSyncLiteral(response.literalsSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for the literal-language movements, which its DAO stores
     * through setSyncLiteral.
     */
    private void saveLiteralLanguageData(GetLiteralLanguagesSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncLiteralLanguageDAO syncLiteralLanguageDAO = dbHelper.getSyncLiteralLanguageDAO();
            if (syncLiteralLanguageDAO != null && response.literalsLanguageSync != null && response.literalsLanguageSync.movements != null && response.literalsLanguageSync.movements.size() > 0) {
                Log.d(TAG, "Saving new literals language data...");
                syncLiteralLanguageDAO.setSyncLiteral(response.literalsLanguageSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for vehicle country movements.
     */
    private void saveVehicleCountryData(GetCountrySyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncVehicleCountryDAO syncVehicleCountryDAO = dbHelper.getSyncVehicleCountryDAO();
            if (syncVehicleCountryDAO != null && response.countrySync != null && response.countrySync.movements != null && response.countrySync.movements.size() > 0) {
                Log.d(TAG, "Saving new vehicle countries data...");
                syncVehicleCountryDAO.setSyncVehicleCountry(response.countrySync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for vehicle type movements.
     */
    private void saveVehicleTypeData(GetVehicleTypeSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncVehicleTypeDAO syncVehicleTypeDAO = dbHelper.getSyncVehicleTypeDAO();
            if (syncVehicleTypeDAO != null && response.vehicleTypesSync != null && response.vehicleTypesSync.movements != null && response.vehicleTypesSync.movements.size() > 0) {
                Log.d(TAG, "Saving new vehicle types data...");
                syncVehicleTypeDAO.setSyncVehicleType(response.vehicleTypesSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for vehicle color movements.
     */
    private void saveVehicleColorData(GetColorSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncVehicleColorDAO syncVehicleColorDAO = dbHelper.getSyncVehicleColorDAO();
            if (syncVehicleColorDAO != null && response.colorsSync != null && response.colorsSync.movements != null && response.colorsSync.movements.size() > 0) {
                Log.d(TAG, "Saving new vehicle colors data...");
                syncVehicleColorDAO.setSyncVehicleColor(response.colorsSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for vehicle model movements.
     */
    private void saveVehicleModelData(GetModelSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncVehicleModelDAO syncVehicleModelDAO = dbHelper.getSyncVehicleModelDAO();
            if (syncVehicleModelDAO != null && response.modelsSync != null && response.modelsSync.movements != null && response.modelsSync.movements.size() > 0) {
                Log.d(TAG, "Saving new vehicle models data...");
                syncVehicleModelDAO.setSyncVehicleModel(response.modelsSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Same rule as saveLiteralData, for vehicle brand movements from the make registries response.
     */
    private void saveVehicleBrandData(GetMakeSyncRegistriesResponse response, String countryId) {
        try {
            final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
            SyncVehicleBrandDAO syncVehicleBrandDAO = dbHelper.getSyncVehicleBrandDAO();
            if (syncVehicleBrandDAO != null && response.brandsSync != null && response.brandsSync.movements != null && response.brandsSync.movements.size() > 0) {
                Log.d(TAG, "Saving new vehicle brands data...");
                syncVehicleBrandDAO.setSyncVehicleBrand(response.brandsSync, countryId);
                currentRetries = 0;
                Log.d(TAG, "Saving completed.");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }
    }

    /**
     * Saves each part of the response that the mode includes, then decides whether this URL is
     * finished. A part is done when the mode excludes it or the response has no movements for it.
     * A part that just stored movements is not done yet, so the next request starts from its new
     * version.
     */
    private void saveInstallationsData(GetInstallationsDataMovementsResponse response, eSyncInstallationsMode syncInstallationsMode) {
        boolean syncInstallationsOk = false;
        boolean syncInstallationsGeometryOk = false;

        try {
            Log.d(TAG, "Verifying data to be saved...");

            if (!weMustSyncInstallations(syncInstallationsMode)) {
                syncInstallationsOk = true;
            } else {
                final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
                SyncInstallationsDAO syncInstallationsDAO = dbHelper.getSyncInstallationsDAO();
                if (syncInstallationsDAO != null)
                    try {
                        // An empty or missing batch means the server returned nothing after the
                        // stored version, so this part is finished.
                        if (response.installationSync == null || response.installationSync.movements == null || response.installationSync.movements.size() <= 0) {
                            syncInstallationsOk = true;
                        } else {
                            Log.d(TAG, "Saving new installations data...");
                            syncInstallationsDAO.setSyncInstallation(response.installationSync);
                            currentRetries = 0;
                            Log.d(TAG, "Saving completed.");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error Sync Installations: " + e.getMessage());
                        // A failed save clears the installations table and counts one retry; the
                        // next request starts from whatever version getSyncVersion then reports.
                        syncInstallationsDAO.clear();
                        currentRetries++;
                    }
                else {
                    // Without a DAO the count is pushed past the limit, so the decision below
                    // finishes this URL on this call.
                    currentRetries = MAX_SERVER_RETRIES + 1;
                }
            }

            if (!weMustSyncInstallationsGeometry(syncInstallationsMode)) {
                syncInstallationsGeometryOk = true;
            } else {
                final OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getApplicationContext());
                SyncInstallationsGeometryDAO syncInstallationsGeometryDAO = dbHelper.getSyncInstallationsGeometryDAO();
                if (syncInstallationsGeometryDAO != null)
                    try {
                        // Same rule as the installations part: an empty or missing geometry batch
                        // finishes the geometry part.
                        if (response.installationGeometrySync == null || response.installationGeometrySync.movements == null || response.installationGeometrySync.movements.size() <= 0) {
                            syncInstallationsGeometryOk = true;
                        } else {
                            Log.d(TAG, "Saving new installations geometry data...");
                            syncInstallationsGeometryDAO.setSyncInstallationGeometry(response.installationGeometrySync);
                            currentRetries = 0;
                            Log.d(TAG, "Saving completed.");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error Sync Installations Geometry: " + e.getMessage());
                        // A failed geometry save clears that table and counts one retry, so two
                        // failing parts in one call add two.
                        syncInstallationsGeometryDAO.clear();
                        currentRetries++;
                    }
                else {
                    // As with the installations DAO, a missing geometry DAO forces this URL to
                    // finish.
                    currentRetries = MAX_SERVER_RETRIES + 1;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error Saving: " + e.getMessage());
            currentRetries++;
        }

        // Example: a response with installation movements but no geometry movements leaves
        // installations not done, so another request follows. If the next response has neither
        // kind, both parts are done and the URL finishes. Under repeated failed saves the URL
        // finishes once currentRetries reaches 11.
        if (syncInstallationsOk && syncInstallationsGeometryOk) {
            Log.d(TAG, "Sync data finished successfully.");
            urlInstallationsLoaded = true;
        } else if (currentRetries > MAX_SERVER_RETRIES) {
            Log.d(TAG, "Sync data FAILED. MAX RETRIES REACHED.");
            urlInstallationsLoaded = true;
        } else {
            // Neither done nor out of retries: the loop in processInstallationsSync sends another
            // request to the same URL.
            urlInstallationsLoaded = false;
        }
    }
}
