/*
 * Keeps the app's city configuration and a few user settings in one SecurePreferences store,
 * reached through a single lazily created manager. The nested AppConfiguration is built from a
 * QueryLoginCityResponse.CityOpt: it turns numeric flags into booleans and missing value groups
 * into empty lists, and it is stored as a single Gson JSON string. getConfiguration parses that
 * string on first use and caches the result. saveAppConfiguration replaces the cached object at
 * once and writes it on a background thread. MainMenu, MainMenuConfig and MenuOption describe a
 * menu layout that is parsed from a JSON string inside the city options.
 */
package com.telvero.privatelib.api.manager;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state lives in the one instance returned by getInstance, because the constructor is private.
 */
public class AppConfigurationManager {

    /**
     * Public and mutable. Assigning null here makes the next getInstance build a new manager and
     * open the store again, and the cached configuration is lost with the old instance.
     */
    public static AppConfigurationManager instance;

    /**
     * Backs every value in this class. The full configuration JSON and the small settings share
     * this store, so their keys must not collide.
     */
    public SharedPreferences prefs;
    /**
     * Null until getConfiguration or saveAppConfiguration fills it. AppConfiguration's constructor
     * also reads it to carry the GPS and splash values of the current configuration into a newly
     * built one.
     */
    public AppConfiguration configuration;
    /**
     * Has one worker thread, so queued JSON writes run one after another in the order they were
     * submitted, and a later save always lands after an earlier one.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * invokeNativeGet needs the library that the static initializer loads. The third argument is
     * the same text that parseConfig and the String overload of saveAppConfiguration use as the
     * preference key for the configuration JSON.
     */
    private AppConfigurationManager() {
        prefs = new SecurePreferences(IntegraApp.getContext(), invokeNativeGet(), "app configuration preferences");
    }


    /**
     * Creates the manager on the first call, which opens the store. Later calls return that same
     * object until instance is reassigned.
     */
    public static AppConfigurationManager getInstance() {
        if (instance == null) {
            instance = new AppConfigurationManager();
        }
        return instance;
    }

    /**
     * Reads the stored JSON only while nothing is cached; after that it returns the cached object.
     * Calling the String overload of saveAppConfiguration directly changes the store but not this
     * cache.
     */
    public AppConfiguration getConfiguration() {
        if (configuration == null) configuration = parseConfig();
        return configuration;
    }

    /**
     * Later getConfiguration calls return this exact instance. Changes the caller makes to it
     * after this call are therefore visible at once, but they reach the stored JSON only if the
     * background write serializes the object after those changes.
     */
    public void saveAppConfiguration(final AppConfiguration appConfiguration) {
        configuration = appConfiguration;
        // The in-memory configuration is replaced at once, so getConfiguration() returns the new
        // value before the disk write finishes. The lambda calls the String overload, whose
        // commit() blocks, so it runs on a single background thread that writes in call order.
        saveExecutor.execute(() -> saveAppConfiguration(new Gson().toJson(appConfiguration)));
    }

    /**
     * Stored under "urlConfiguration" with apply(), which writes asynchronously. getSavedAPIURL
     * reads the same key.
     */
    public void saveAPIURL(String url) {
        prefs.edit().putString("urlConfiguration", url).apply();
    }

    /**
     * Stored under "urlChangedManually". getAPIURLChangedManually returns false until a value has
     * been saved.
     */
    public void saveAPIURLChangedManually(boolean url) {
        prefs.edit().putBoolean("urlChangedManually", url).apply();
    }

    /**
     * Pairs with getPermissionsAsked through the key "permissions_asked".
     */
    public void savePermissionsAsked(boolean askedPermissions) {
        prefs.edit().putBoolean("permissions_asked", askedPermissions).apply();
    }

    /**
     * The caller's key goes straight into the same store as the fixed keys in this class. It must
     * differ from them, for example from "urlConfiguration"; otherwise it replaces that entry with
     * a boolean.
     */
    public void saveDoNotShowAgain(String key, boolean doNotShowAgain) {
        prefs.edit().putBoolean(key, doNotShowAgain).apply();
    }

    /**
     * Returns null when no URL has been saved, so callers must supply their own default.
     */
    public String getSavedAPIURL() {
        return prefs.getString("urlConfiguration", null);
    }

    public boolean getAPIURLChangedManually() {
        return prefs.getBoolean("urlChangedManually", false);
    }

    /**
     * Keeps one entry per city under "splashCarrouselVersion_" plus the city number; city 12, for
     * example, uses "splashCarrouselVersion_12". The version is stored as text and parsed back by
     * getSavedSplashCarrouselVersion.
     */
    public void saveSplashCarrouselVersion(int city, int version) {
        prefs.edit().putString("splashCarrouselVersion_" + city, String.valueOf(version)).apply();
    }

    /**
     * Returns 0 when the city has no saved entry or when the text does not parse as an int. For
     * example, "7" gives 7 and "7a" gives 0.
     */
    public int getSavedSplashCarrouselVersion(int city) {
        String savedVersion = prefs.getString("splashCarrouselVersion_" + city, null);
        if (savedVersion != null)
            try {
                return Integer.parseInt(savedVersion);
            } catch (Exception e) {
                // Invalid saved value, fall back to 0
            }
        return 0;
    }

    public boolean getPermissionsAsked() {
        return prefs.getBoolean("permissions_asked", false);
    }

    /**
     * Returns false for any key that was never saved.
     */
    public boolean getDoNotShowAgain(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Falls back to a configuration built from the QueryLoginCityResponse defaults in two cases:
     * nothing is stored, or Gson throws on the stored text. The stored entry is left unchanged in
     * both cases, so a malformed value is parsed again and fails again on the next call.
     */
    public final AppConfiguration parseConfig() {
        String configJSON = prefs.getString("app configuration preferences", null);
        if (configJSON != null) {
            Gson gson = new Gson();
            AppConfiguration savedConfig;
            try {
                // AppConfiguration has no no-argument constructor, so Gson creates it without
                // running the constructor or the field initializers. Fields missing from the JSON
                // come back as false, 0 or null, not as initializer values such as true or 5.
                savedConfig = gson.fromJson(configJSON, AppConfiguration.class);
            } catch (Exception e) {
                // When getConfiguration is the caller, configuration is still null at this point.
                // The constructor therefore finds no previous GPS or splash values to copy.
                savedConfig = new AppConfiguration(new QueryLoginCityResponse().getCityOptsDefaults());
            }
            return savedConfig;
        } else {
            return new AppConfiguration(new QueryLoginCityResponse().getCityOptsDefaults());
        }
    }

    /**
     * commit() blocks until the store reports the result, and that boolean result is discarded.
     * The cached configuration is not touched here.
     */
    public final void saveAppConfiguration(String jsonAppConfig) {
        prefs.edit().putString("app configuration preferences", jsonAppConfig).commit();
    }

    /**
     * Bound to code in the library that the static initializer loads. Calling it before that
     * library is loaded fails with UnsatisfiedLinkError.
     */
    private native static String invokeNativeGet();

    static {
        // Runs once when the class is initialized, which happens before the private constructor
        // can call invokeNativeGet.
        System.loadLibrary("ndk");
    }

    /**
     * Can be built in two ways, by the constructor from CityOpt or by Gson from the stored JSON.
     * Fields the constructor does not assign can therefore hold different values depending on
     * which way the object was made.
     */
    public static class AppConfiguration {

        /**
         * The constructor assigns neither this field nor the other initialized fields down to
         * isInviteEnabled. A constructor-built object keeps their initializer values, and only a
         * restored JSON can change them.
         */
        @SerializedName("CheckForSavedInfo")
        private boolean checkForSavedInfo = true;

        @SerializedName("IsNewUserEnabled")
        private boolean isNewUserEnabled = true;

        /**
         * Flag para mostrar la entrada de registro de nuevo usuario
         */
        @SerializedName("IsRegisterUserEnabled")
        private boolean isRegisterUserEnabled = true;
        @SerializedName("IsAnonymousUserEnabled")
        private boolean isAnonymousUserEnabled = true;
        /**
         * An int, not a boolean. The initializer value 1 applies only to objects built by the
         * constructor.
         */
        @SerializedName("CitySelectionEnabled")
        private int citySelectionEnabled = 1;
        @SerializedName("IsInviteEnabled")
        private boolean isInviteEnabled = true;

        /**
         * Flag de bar def
         */
        @SerializedName("IsBarEnabled")
        private boolean isBarEnabled = true;

        /**
         * Flag de incButton def
         */
        @SerializedName("IsIncButtonEnabled")
        private boolean isIncButtonEnabled = true;

        /**
         * Flag de Wheel def
         */
        @SerializedName("IsWheelEnabled")
        private boolean isWheelEnabled = true;

        /**
         * Tiempo en minutos antes de actualizar
         */
        public int minutesBeforeUpdate = 5;

        /**
         * Habilitar seleccion global de tarifas
         */
        public boolean isFastTariffSelectionEnabled = false;

        /***
         * Tiempo en minutos antes de la expiracion de un estacionamiento
         */
        public int localParkingExpireNotificationMinutes = 5;

        /** Indica si el uso de telepeaje está o no hablitado para esta ciudad */
        public boolean tollEnabled = false;

        /**
         * The constructor sets this from CityOpt, and only the value 1 counts as enabled. A parken
         * of 2, for example, leaves it false.
         */
        @SerializedName("IsParkOperEnabled")
        private boolean isParkOperEnabled;
        @SerializedName("IsLeaveOperEnabled")
        private boolean isLeaveOperEnabled;
        @SerializedName("IsTicketOperEnabled")
        private boolean isTicketOperEnabled;
        @SerializedName("IsRechOperEnabled")
        private boolean isRechOperEnabled;
        @SerializedName("IsMoreEnabled")
        private boolean isMoreEnabled;

        /**
         * These four JSON keys start with a lowercase letter, unlike most keys above. The stored
         * name must match exactly for Gson to read the value back.
         */
        @SerializedName("isCurrentOperationsEnabled")
        private boolean isCurrentOperationsEnabled;
        @SerializedName("isHistoryOperationsEnabled")
        private boolean isHistoryOperationsEnabled;
        @SerializedName("isOcuppationEnabled")
        private boolean isOcuppationEnabled;
        @SerializedName("isBackEnabled")
        private boolean isBackEnabled;

        @SerializedName("IsPayByPlateEnabled")
        private boolean isPayByPlateEnabled;
        /**
         * Copied from parkpblist as a raw number, with no conversion.
         */
        @SerializedName("ST_USER_PARK_PlateListCriteria")
        private int ST_USER_PARK_PlateListCriteria;
        @SerializedName("IsZoneBySpaceEnabled")
        private boolean isZoneBySpaceEnabled;

        /**
         * Flags
         * - Z&S
         * - MAP
         * - QR
         */
        @SerializedName("IsZoneByZAndSEnabled")
        private boolean isZoneByZAndSEnabled;
        @SerializedName("IsZoneByQREnabled")
        private boolean isZoneByQREnabled;
        @SerializedName("IsZoneByMAPEnabled")
        private boolean isZoneByMAPEnabled;

        @SerializedName("IsSpaceFormatEnabled")
        private boolean isSpaceFormatEnabled;
        /**
         * Text copied from parkbyspform. It may be null if CityOpt has no value for it.
         */
        @SerializedName("RequiredFormat")
        private String requiredFormat;

        @SerializedName("IsZoneRequiered")
        private boolean isZoneRequiered;

        @SerializedName("IsSectorRequiered")
        private boolean isSectorRequiered;
        @SerializedName("ParkByZaScriterion")
        private int parkByZaScriterion;
        @SerializedName("IsQRFormatEnabled")
        private boolean isQRFormatEnabled;
        @SerializedName("QRFormat")
        private String QRFormat;

        /**
         * The constructor does not assign appBranding or the fields down to defaultSector. They
         * keep false, 0 or null unless they are restored from JSON.
         */
        @SerializedName("AppBranding")
        private int appBranding;

        @SerializedName("BarFormat")
        private String barFormat;

        @SerializedName("ButtonIncrements")
        private String buttonIncrements;

        @SerializedName("IsDefaultZAndS")
        private boolean isDefaultZAndS;

        @SerializedName("DefaultZone")
        private int defaultZone;

        @SerializedName("DefaultSector")
        private int defaultSector;

        /**
         * The constructor assigns neither this field nor MAPFormat.
         */
        @SerializedName("IsMapLayerEnabled")
        private boolean isMapLayerEnabled;
        @SerializedName("MAPFormat")
        private String MAPFormat;

        /**
         * Copied from parkmultarifnum as a plain int.
         */
        @SerializedName("MaxNumTariffPerPage")
        private int maxNumTariffPerPage;

        @SerializedName("IsTickNumEnabled")
        private boolean isTickNumEnabled;
        @SerializedName("IsTickQREnabled")
        private boolean isTickQREnabled;

        /**
         * The constructor does not assign this, so it stays 0 unless it is restored from JSON.
         */
        @SerializedName("NumberOfPlates")
        private int numberOfPlates;

        @SerializedName("IsRechQREnabled")
        private boolean isRechQREnabled;
        @SerializedName("IsRechCodeEnabled")
        private boolean isRechCodeEnabled;
        @SerializedName("IsRechDefEnabled")
        private boolean isRechDefEnabled;
        @SerializedName("IsFundTransferEnabled")
        private boolean isFundTransferEnabled;
        @SerializedName("IsCardModificationEnabled")
        private boolean isCardModificationEnabled;
        @SerializedName("IsRechPagateliaEnabled")
        private boolean isRechPagateliaEnabled;
        /**
         * The constructor does not assign this, so it stays null unless it is restored from JSON.
         */
        @SerializedName("RechDefMeanOfPayment")
        private String rechDefMeanOfPayment;
        @SerializedName("IsRechSpotycoinEnabled")
        private boolean isRechSpotycoinEnabled;
        @SerializedName("IsRechSpotycoinMainMenuEnabled")
        private boolean isRechSpotycoinMainMenuEnabled;


        @SerializedName("IsRechPaypalEnabled")
        private boolean isRechPaypalEnabled;

        /**
         * Public, unlike the neighbouring recharge flags, so callers read it directly rather than
         * through a getter.
         */
        @SerializedName("allownopaymethod")
        public boolean allowNoPayMethod;

        @SerializedName("IsRechOxxoEnabled")
        private boolean isRechOxxoEnabled;

        @SerializedName("IsRechFarmaciasAhorroEnabled")
        private boolean isRechFarmaciasAhorroEnabled;

        @SerializedName("IsRechFarmaciasBenavidesEnabled")
        private boolean isRechFarmaciasBenavidesEnabled;

        @SerializedName("IsRechSevenElevenEnabled")
        private boolean isRechSevenElevenEnabled;

        @SerializedName("IsAddNewCardEnabled")
        private boolean isAddNewCardEnabled;

        @SerializedName("IsUpdateBalanceEnabled")
        private boolean isUpdateBalanceEnabled;

        /**
         * For each list field from here on, the constructor stores either the values list of the
         * matching CityOpt group or a new empty ArrayList when that group is null. After a Gson
         * restore, a key missing from the JSON leaves the field null.
         */
        @SerializedName("RechargeDefValues")
        private List<Integer> rechargeDefValues;


        @SerializedName("rechdefvalues_amounttobeaddedtobalance")
        private List<Integer> rechargeAmountToBeAddedToBalanceValues;

        @SerializedName("rechdefvalues_bonification")
        private List<Integer> rechargeBonificationValues;

        @SerializedName("CardReplacementValuesBase")
        private List<Integer> cardReplacementValuesBase;

        @SerializedName("CardReplacementValues")
        private List<Integer> cardReplacementValues;

        @SerializedName("CardReplacementValuesFee")
        private List<Integer> cardReplacementValuesFee;

        @SerializedName("CardReplacementValuesVat")
        private List<Integer> cardReplacementValuesVat;

        @SerializedName("rechchangepay_amounttobeaddedtobalance")
        private List<Integer> cardReplacementAmountToBeAddedToBalanceValues;

        @SerializedName("rechchangepay_bonification")
        private List<Integer> cardReplacementBonificationValues;

        @SerializedName("PaypalRechargeBaseValues")
        private List<Integer> paypalRechargeBaseValues;

        @SerializedName("PaypalRechargeValues")
        private List<Integer> paypalRechargeValues;

        @SerializedName("PaypalRechargeValuesFee")
        private List<Integer> paypalRechargeFeeValues;

        @SerializedName("PaypalRechargeValuesVat")
        private List<Integer> paypalRechargeVatValues;

        @SerializedName("rechPayPal_amounttobeaddedtobalance")
        private List<Integer> paypalAmountToBeAddedToBalanceValues;

        @SerializedName("rechPayPal_bonification")
        private List<Integer> paypalBonificationValues;

        @SerializedName("OxxoRechargeBaseValues")
        private List<Integer> oxxoRechargeBaseValues;

        @SerializedName("OxxoRechargeValuesFee")
        private List<Integer> oxxoRechargeFeeValues;

        @SerializedName("OxxoRechargeValues")
        private List<Integer> oxxoRechargeValues;

        @SerializedName("OxxoRechargeValuesVat")
        private List<Integer> oxxoRechargeVatValues;

        @SerializedName("FarmaciasAhorroRechargeBaseValues")
        private List<Integer> farmaciasAhorroRechargeBaseValues;

        @SerializedName("FarmaciasAhorroRechargeValuesFee")
        private List<Integer> farmaciasAhorroRechargeFeeValues;

        @SerializedName("FarmaciasAhorroRechargeValues")
        private List<Integer> farmaciasAhorroRechargeValues;

        @SerializedName("FarmaciasAhorroRechargeValuesVat")
        private List<Integer> farmaciasAhorroRechargeVatValues;

        @SerializedName("FarmaciasBenavidesRechargeBaseValues")
        private List<Integer> farmaciasBenavidesRechargeBaseValues;

        @SerializedName("FarmaciasBenavidesRechargeValuesFee")
        private List<Integer> farmaciasBenavidesRechargeFeeValues;

        @SerializedName("FarmaciasBenavidesRechargeValues")
        private List<Integer> farmaciasBenavidesRechargeValues;

        @SerializedName("FarmaciasBenavidesRechargeValuesVat")
        private List<Integer> farmaciasBenavidesRechargeVatValues;

        @SerializedName("SevenElevenRechargeBaseValues")
        private List<Integer> sevenElevenRechargeBaseValues;

        @SerializedName("SevenElevenRechargeValuesFee")
        private List<Integer> sevenElevenRechargeFeeValues;

        @SerializedName("SevenElevenRechargeValues")
        private List<Integer> sevenElevenRechargeValues;

        @SerializedName("SevenElevenRechargeValuesVat")
        private List<Integer> sevenElevenRechargeVatValues;

        /**
         * The three shopkeeper lists are public and also have getters. All three are filled
         * together by the constructor.
         */
        @SerializedName("shopkeepertransferbalancevalues")
        public List<Integer> shopKeeperTransferBalanceValues;

        @SerializedName("shopkeepertransferbalancevalues_profit")
        public List<Integer> shopKeeperTransferBalanceValuesProfit;

        @SerializedName("shopkeepertransferbalancevalues_totransfer")
        public List<Integer> shopKeeperTransferBalanceValuesToTransfer;

        /**
         * Both commission values are copied from CityOpt as plain ints, with no range check.
         */
        @SerializedName("shopKeeperBalanceTransComissionPercentatge")
        public int shopKeeperBalanceTransComissionPercentatge;

        @SerializedName("shopKeeperParkComissionPercentatge")
        public int shopKeeperParkComissionPercentatge;

        @SerializedName("transferbalancevalues")
        public List<Integer> transferMoneyValues;

        public MainMenu mainMenu;

        @SerializedName("rechDefValuePayByTransaction")
        public int rechDefValuePayByTransaction;

        @SerializedName("allowchangesubscriptiontype")
        public boolean allowChangeSubscriptionType;

        @SerializedName("perTransactionMinimumChargeAmount")
        public int perTransactionMinimumChargeAmount;

        @SerializedName("perTransactionMinimumChargeCurrency")
        public String perTransactionMinimumChargeCurrency;

        @SerializedName("IsParkByCurrentLocationEnabled")
        private boolean isParkByCurrentLocationEnabled;

        @SerializedName("IsParkByFavoriteLocationEnabled")
        private boolean isParkByFavoriteLocationEnabled;

        /**
         * The three accuracy thresholds are copied as ints, with no check on how green, orange and
         * red relate to each other.
         */
        @SerializedName("ParkByCurrentLocationAccuracyGreen")
        public int parkByCurrentLocationAccuracyGreen;

        @SerializedName("ParkByCurrentLocationAccuracyOrange")
        public int parkByCurrentLocationAccuracyOrange;

        @SerializedName("ParkByCurrentLocationAccuracyRed")
        public int parkByCurrentLocationAccuracyRed;

        @SerializedName("ParkByCurrentLocationAntiguity")
        public int parkByCurrentLocationAntiguity;

        public int tollPayMode;

        /** Para que el modulo de telepeaje compare la cantidad de facturas con los postes a pagar */
        public int tollCompareQuantity;

        /** Indica si el GPS es obligatorio en estacionamiento */
        @SerializedName("isGPSParkingMandatory")
        public boolean isGPSParkingMandatory;

        /**
         * Filled from mapScreenType through fromInteger. isParkingWithStreetSections tests it.
         */
        @SerializedName("parkingMapMode")
        public Enums.eParkingMapMode parkingMapMode;

        /**
         * An int, not a boolean, copied from CityOpt as is.
         */
        @SerializedName("overridegpsposition")
        public int overrideGPSPosition;

        @SerializedName("overrideGPSPositionPrecisionMinMeter")
        public int overrideGPSPositionPrecisionMinMeter;

        /**
         * Cuando esté activada la ciudad, se usará el modo OnAir de comunicación del servidor al usuario
         */
        @SerializedName("onAir")
        public boolean onAir;

        /**
         * Indica si mostramos el campo de teléfono al usuario para que lo capture
         */
        @SerializedName("warnNoPhone")
        public boolean warnNoPhone;

        /**
         * Indica si mostramos el aviso de que se va a mandar un OFS cuando se va a parar un estacionamiento
         */
        @SerializedName("warnBeforeStopParking")
        public boolean warnBeforeStopParking;

        @SerializedName("cityFineNumberLit")
        public String cityFineNumberLit;
        @SerializedName("shopKeeperParkingEnabled")
        public boolean shopKeeperParkingEnabled;
        @SerializedName("shopKeeperBalanceTransferEnabled")
        public boolean shopKeeperBalanceTransferEnabled;
        @SerializedName("isTicketByPlateEnabled")
        public boolean isTicketByPlateEnabled;

        /**
         * All the plate management pairs stay false when CityOpt has no plateManagement block.
         * Otherwise each one is true only for a value of 1.
         */
        @SerializedName("isPlateManagementVanityEnabled")
        public boolean isPlateManagementVanityEnabled;
        @SerializedName("isPlateManagementVanityMandatory")
        public boolean isPlateManagementVanityMandatory;
        @SerializedName("isPlateManagementNicknameEnabled")
        public boolean isPlateManagementNicknameEnabled;
        @SerializedName("isPlateManagementNicknameMandatory")
        public boolean isPlateManagementNicknameMandatory;
        @SerializedName("isPlateManagementBrandEnabled")
        public boolean isPlateManagementBrandEnabled;
        @SerializedName("isPlateManagementBrandMandatory")
        public boolean isPlateManagementBrandMandatory;
        @SerializedName("isPlateManagementModelEnabled")
        public boolean isPlateManagementModelEnabled;
        @SerializedName("isPlateManagementModelMandatory")
        public boolean isPlateManagementModelMandatory;
        @SerializedName("isPlateManagementColorEnabled")
        public boolean isPlateManagementColorEnabled;
        @SerializedName("isPlateManagementColorMandatory")
        public boolean isPlateManagementColorMandatory;
        @SerializedName("isPlateManagementStateEnabled")
        public boolean isPlateManagementStateEnabled;
        @SerializedName("isPlateManagementStateMandatory")
        public boolean isPlateManagementStateMandatory;
        @SerializedName("isPlateManagementVehicleTypeEnabled")
        public boolean isPlateManagementVehicleTypeEnabled;
        @SerializedName("isPlateManagementVehicleTypeMandatory")
        public boolean isPlateManagementVehicleTypeMandatory;
        @SerializedName("isPlateManagementAutopayEnabled")
        public boolean isPlateManagementAutopayEnabled;
        @SerializedName("isPlateManagementAutopayMandatory")
        public boolean isPlateManagementAutopayMandatory;
        @SerializedName("isPlateManagementPictureEnabled")
        public boolean isPlateManagementPictureEnabled;
        @SerializedName("isPlateManagementPictureMandatory")
        public boolean isPlateManagementPictureMandatory;
        @SerializedName("isPlateManagementFavouriteEnabled")
        public boolean isPlateManagementFavouriteEnabled;
        @SerializedName("isPlateManagementFavouriteMandatory")
        public boolean isPlateManagementFavouriteMandatory;

        /**
         * isGPSMandatory, GPSLoginTimeout, GPSParkingTimeout and splashCarouselTime get no value
         * from CityOpt. The constructor copies them from the cached configuration when one exists;
         * otherwise they stay false or 0. GPSCity is not assigned by the constructor at all.
         */
        @SerializedName("isGPSMandatory")
        public boolean isGPSMandatory;
        @SerializedName("GPSLoginTimeout")
        public int GPSLoginTimeout;
        /**
         * The JSON key differs from the field name. Changing the key stops configurations already
         * stored under it from being read.
         */
        @SerializedName("GPSParktimeout")
        public int GPSParkingTimeout;
        @SerializedName("GPSCity")
        public int GPSCity;
        @SerializedName("splashCarouselTime")
        public int splashCarouselTime;

        /**
         * Kept as text. getParkingWarningMinutesDefault parses it and falls back when parsing
         * fails.
         */
        @SerializedName("parkingWarningMinutesDefault")
        public String parkingWarningMinutesDefault;

        @SerializedName("parkingWarningMinutesValues")
        public List<String> parkingWarningMinutesValues;

        /**
         * Step order matters in two places. The GPS values copied from the cached configuration
         * overwrite isGPSParkingMandatory, which was set earlier from CityOpt. The warning-minutes
         * fallback reads localParkingExpireNotificationMinutes, whose initializer has already run
         * by then.
         */
        public AppConfiguration(QueryLoginCityResponse.CityOpt cityOpt) {
            super();

            // Every later read uses the object returned here, not the argument that was passed in.
            cityOpt = QueryLoginCityResponse.getCityOptsDefaults(cityOpt);

            // Flags arrive as ints. Most checks use == 1, so 0, 2 or -1 all mean disabled. The few
            // later checks written as != 0 treat any non-zero value, such as 2, as enabled.
            isParkOperEnabled = cityOpt.parken == 1;
            isLeaveOperEnabled = cityOpt.leaven == 1;
            isTicketOperEnabled = cityOpt.ticken == 1;
            isRechOperEnabled = cityOpt.rechen == 1;
            isMoreEnabled = cityOpt.moren == 1;

            isCurrentOperationsEnabled = cityOpt.curopen == 1;
            isHistoryOperationsEnabled = cityOpt.hisopen == 1;
            isOcuppationEnabled = cityOpt.ocupen == 1;
            isBackEnabled = cityOpt.backen == 1;

            isPayByPlateEnabled = cityOpt.parkpbpen == 1;
            ST_USER_PARK_PlateListCriteria = cityOpt.parkpblist;

            isZoneBySpaceEnabled = cityOpt.parkbyspaceen == 1;
            isZoneByZAndSEnabled = cityOpt.parkbyzasen == 1;
            isZoneByQREnabled = cityOpt.parkbyqren == 1;
            isZoneByMAPEnabled = cityOpt.parkbymapen == 1;

            isSpaceFormatEnabled = cityOpt.parkbyspformen == 1;
            requiredFormat = cityOpt.parkbyspform;

            isZoneRequiered = cityOpt.parkbyzaszoneman == 1;
            isSectorRequiered = cityOpt.parkbyzassectorman == 1;
            parkByZaScriterion = cityOpt.parkbyzascrit;

            isQRFormatEnabled = cityOpt.parkbyqrforman == 1;
            QRFormat = cityOpt.parkbyqrform;

            maxNumTariffPerPage = cityOpt.parkmultarifnum;

            isTickNumEnabled = cityOpt.ticknumen == 1;
            isTickQREnabled = cityOpt.tickqren == 1;

            isRechQREnabled = cityOpt.rechqren == 1;
            isRechCodeEnabled = cityOpt.rechcoen == 1;
            isRechDefEnabled = cityOpt.rechdefen == 1;
            isFundTransferEnabled = cityOpt.rechtransf == 1;
            isCardModificationEnabled = cityOpt.rechmodif == 1;
            isRechPagateliaEnabled = cityOpt.rechpagen == 1;
            isRechSpotycoinEnabled = cityOpt.rechspoten == 1;

            isRechSpotycoinMainMenuEnabled = cityOpt.rechsponen == 1;

            isRechPaypalEnabled = cityOpt.rechpaypal == 1;
            allowNoPayMethod = cityOpt.allownopaymethod == 1;
            isRechOxxoEnabled = cityOpt.rechoxxoen == 1;
            isRechFarmaciasAhorroEnabled = cityOpt.rechoxxoen == 1;
            isRechFarmaciasBenavidesEnabled = cityOpt.rechoxxoen == 1;
            isRechSevenElevenEnabled = cityOpt.rechoxxoen == 1;
            // Follows the default-recharge flag rather than a CityOpt value of its own, so the two
            // always match in a constructor-built object.
            isAddNewCardEnabled = isRechDefEnabled;
            // Set unconditionally, because no CityOpt value feeds it.
            isUpdateBalanceEnabled = true;
            // This variable is reused for each value group below. A null group becomes a new empty
            // ArrayList; otherwise its values list is taken as is and is shared with CityOpt
            // rather than copied.
            QueryLoginCityResponse.CityOpt.RechargeDefaultValues rechargeDefaultValues = cityOpt.rechdefvalues_base;
            if (rechargeDefaultValues != null) {
                rechargeDefValues = rechargeDefaultValues.values;
            } else {
                rechargeDefValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechdefvalues_amounttobeaddedtobalance;
            if (rechargeDefaultValues != null) {
                rechargeAmountToBeAddedToBalanceValues = rechargeDefaultValues.values;
            } else {
                rechargeAmountToBeAddedToBalanceValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechdefvalues_bonification;
            if (rechargeDefaultValues != null) {
                rechargeBonificationValues = rechargeDefaultValues.values;
            } else {
                rechargeBonificationValues = new ArrayList<>();
            }

            // The base group decides for all four card replacement lists. When the base group is
            // present, the other three groups are read directly, so CityOpt must then carry all
            // four; when it is absent, all four lists become empty.
            rechargeDefaultValues = cityOpt.rechchangepay_base;
            if (rechargeDefaultValues != null) {
                cardReplacementValuesBase = rechargeDefaultValues.values;
                cardReplacementValues = cityOpt.rechchangepay.values;
                cardReplacementValuesFee = cityOpt.rechchangepay_fee.values;
                cardReplacementValuesVat = cityOpt.rechchangepay_vat.values;
            } else {
                cardReplacementValuesBase = new ArrayList<>();
                cardReplacementValues = new ArrayList<>();
                cardReplacementValuesFee = new ArrayList<>();
                cardReplacementValuesVat = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechchangepay_amounttobeaddedtobalance;
            if (rechargeDefaultValues != null) {
                cardReplacementAmountToBeAddedToBalanceValues = rechargeDefaultValues.values;
            } else {
                cardReplacementAmountToBeAddedToBalanceValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechchangepay_bonification;
            if (rechargeDefaultValues != null) {
                cardReplacementBonificationValues = rechargeDefaultValues.values;
            } else {
                cardReplacementBonificationValues = new ArrayList<>();
            }

            // The following four provider blocks use the same four-list rule, each keyed on its
            // own _base group. The order of the assignments inside each block does not matter.
            rechargeDefaultValues = cityOpt.rechPaypal_base;
            if (rechargeDefaultValues != null) {
                paypalRechargeBaseValues = rechargeDefaultValues.values;
                paypalRechargeValues = cityOpt.rechPayPal.values;
                paypalRechargeFeeValues = cityOpt.rechPayPal_fee.values;
                paypalRechargeVatValues = cityOpt.rechPayPal_vat.values;
            } else {
                paypalRechargeBaseValues = new ArrayList<>();
                paypalRechargeValues = new ArrayList<>();
                paypalRechargeFeeValues = new ArrayList<>();
                paypalRechargeVatValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechPayPal_amounttobeaddedtobalance;
            if (rechargeDefaultValues != null) {
                paypalAmountToBeAddedToBalanceValues = rechargeDefaultValues.values;
            } else {
                paypalAmountToBeAddedToBalanceValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechPayPal_bonification;
            if (rechargeDefaultValues != null) {
                paypalBonificationValues = rechargeDefaultValues.values;
            } else {
                paypalBonificationValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechOxxo_base;
            if (rechargeDefaultValues != null) {
                oxxoRechargeBaseValues = rechargeDefaultValues.values;
                oxxoRechargeFeeValues = cityOpt.rechOxxo_fee.values;
                oxxoRechargeValues = cityOpt.rechOxxo.values;
                oxxoRechargeVatValues = cityOpt.rechOxxo_vat.values;
            } else {
                oxxoRechargeBaseValues = new ArrayList<>();
                oxxoRechargeFeeValues = new ArrayList<>();
                oxxoRechargeValues = new ArrayList<>();
                oxxoRechargeVatValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechFarm_Ahorro_base;
            if (rechargeDefaultValues != null) {
                farmaciasAhorroRechargeBaseValues = rechargeDefaultValues.values;
                farmaciasAhorroRechargeFeeValues = cityOpt.rechFarm_Ahorro_fee.values;
                farmaciasAhorroRechargeValues = cityOpt.rechFarm_Ahorro.values;
                farmaciasAhorroRechargeVatValues = cityOpt.rechFarm_Ahorro_vat.values;
            } else {
                farmaciasAhorroRechargeBaseValues = new ArrayList<>();
                farmaciasAhorroRechargeFeeValues = new ArrayList<>();
                farmaciasAhorroRechargeValues = new ArrayList<>();
                farmaciasAhorroRechargeVatValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechFarm_Benavides_base;
            if (rechargeDefaultValues != null) {
                farmaciasBenavidesRechargeBaseValues = rechargeDefaultValues.values;
                farmaciasBenavidesRechargeFeeValues = cityOpt.rechFarm_Benavides_fee.values;
                farmaciasBenavidesRechargeValues = cityOpt.rechFarm_Benavides.values;
                farmaciasBenavidesRechargeVatValues = cityOpt.rechFarm_Benavides_vat.values;
            } else {
                farmaciasBenavidesRechargeBaseValues = new ArrayList<>();
                farmaciasBenavidesRechargeFeeValues = new ArrayList<>();
                farmaciasBenavidesRechargeValues = new ArrayList<>();
                farmaciasBenavidesRechargeVatValues = new ArrayList<>();
            }

            rechargeDefaultValues = cityOpt.rechSeven_Eleven_base;
            if (rechargeDefaultValues != null) {
                sevenElevenRechargeBaseValues = rechargeDefaultValues.values;
                sevenElevenRechargeFeeValues = cityOpt.rechSeven_Eleven_fee.values;
                sevenElevenRechargeValues = cityOpt.rechSeven_Eleven.values;
                sevenElevenRechargeVatValues = cityOpt.rechSeven_Eleven_vat.values;
            } else {
                sevenElevenRechargeBaseValues = new ArrayList<>();
                sevenElevenRechargeFeeValues = new ArrayList<>();
                sevenElevenRechargeValues = new ArrayList<>();
                sevenElevenRechargeVatValues = new ArrayList<>();
            }

            // Same rule with three lists, keyed on shopKeeperTransferBalanceValues. When that
            // group is present, the profit and to-transfer groups must be present too.
            rechargeDefaultValues = cityOpt.shopKeeperTransferBalanceValues;
            if (rechargeDefaultValues != null) {
                shopKeeperTransferBalanceValues = rechargeDefaultValues.values;
                shopKeeperTransferBalanceValuesProfit = cityOpt.shopKeeperTransferBalanceValuesProfit.values;
                shopKeeperTransferBalanceValuesToTransfer = cityOpt.shopGeeperTransferBalanceValuesToTransfer.values;
            } else {
                shopKeeperTransferBalanceValues = new ArrayList<>();
                shopKeeperTransferBalanceValuesProfit = new ArrayList<>();
                shopKeeperTransferBalanceValuesToTransfer = new ArrayList<>();
            }
            shopKeeperBalanceTransComissionPercentatge = cityOpt.shopkeeperbaltranscomissionperc;
            shopKeeperParkComissionPercentatge = cityOpt.shopkeeperparkcomissionperc;

            /**
             * TransferBalanceValues
             */
            rechargeDefaultValues = cityOpt.transferMoneyValues;
            // A null group gives an empty list, so getTransferMoneyValues does not return null for
            // a constructor-built object.
            if (rechargeDefaultValues != null) {
                transferMoneyValues = rechargeDefaultValues.values;
            } else {
                transferMoneyValues = new ArrayList<>();
            }

            /**
             * MainMenu
             */
            String mainMenuAsJSON = cityOpt.mainMenuAsJson;
            // Empty text is treated like null and never reaches Gson. A parse failure is swallowed
            // and leaves mainMenu null for the check that follows.
            if (mainMenuAsJSON != null && !mainMenuAsJSON.equals("")) {
                try {
                    Gson gson = new Gson();
                    mainMenu = gson.fromJson(cityOpt.mainMenuAsJson, MainMenu.class);
                } catch (Exception e) {
                    //Do nothing
                }
            }
            // Guarantees a menu with an empty option list when mainMenuAsJson is null, empty,
            // malformed or parses to null.
            if (mainMenu == null) mainMenu = new MainMenu();

            rechDefValuePayByTransaction = cityOpt.rechDefValuePayByTransaction;

            allowChangeSubscriptionType = cityOpt.allowChangeSubscriptionType == 1;

            perTransactionMinimumChargeAmount = cityOpt.perTransactionMinimumChargeAmount;
            perTransactionMinimumChargeCurrency = cityOpt.perTransactionMinimumChargeCurrency;

            // Uses != 0, so a value of 2 enables this feature, unlike the == 1 flags above. The
            // same holds for the favorite-location, toll and GPS parking flags below.
            isParkByCurrentLocationEnabled = cityOpt.parkByCurrentLocationEnabled != 0;

            isParkByFavoriteLocationEnabled = cityOpt.parkByFavoriteLocationEnabled != 0;

            parkByCurrentLocationAccuracyGreen = cityOpt.parkByCurrentLocationAccuracyGreen;
            parkByCurrentLocationAccuracyOrange = cityOpt.parkByCurrentLocationAccuracyOrange;
            parkByCurrentLocationAccuracyRed = cityOpt.parkByCurrentLocationAccuracyRed;
            parkByCurrentLocationAntiguity = cityOpt.parkByCurrentLocationAntiguity;

            tollEnabled = cityOpt.tollEnabled != 0;
            tollPayMode = cityOpt.tollPayMode;
            tollCompareQuantity = cityOpt.tollCompareQuantity;

            isGPSParkingMandatory = cityOpt.isGPSForParkingMandatory != 0;

            // mapScreenType feeds two fields: parkingMapMode through fromInteger, and onAir, which
            // is true only when the raw number equals the value of OnAir.
            parkingMapMode = Enums.eParkingMapMode.fromInteger(cityOpt.mapScreenType);
            overrideGPSPosition = cityOpt.overrideGPSPosition;
            overrideGPSPositionPrecisionMinMeter = cityOpt.overrideGPSPositionPrecisionMinMeter;
            onAir = cityOpt.mapScreenType == Enums.eParkingMapMode.OnAir.getValue();
            warnNoPhone = cityOpt.warn_no_phone == 1;
            warnBeforeStopParking = cityOpt.show_stop_warning_msg == 1;
            cityFineNumberLit = cityOpt.city_fine_number_lit;
            shopKeeperParkingEnabled = cityOpt.shopkeeperpark == 1;
            shopKeeperBalanceTransferEnabled = cityOpt.shopkeeperbaltrans == 1;
            isTicketByPlateEnabled = cityOpt.tickbyplateen == 1;

            // Without a plateManagement block, all twenty plate fields keep false.
            if (cityOpt.plateManagement != null) {
                isPlateManagementVanityEnabled = cityOpt.plateManagement.vanityEnabled == 1;
                isPlateManagementVanityMandatory = cityOpt.plateManagement.vanityPlateMandatory == 1;
                isPlateManagementNicknameEnabled = cityOpt.plateManagement.nicknameEnabled == 1;
                isPlateManagementNicknameMandatory = cityOpt.plateManagement.nicknameMandatory == 1;
                isPlateManagementBrandEnabled = cityOpt.plateManagement.brandEnabled == 1;
                isPlateManagementBrandMandatory = cityOpt.plateManagement.brandMandatory == 1;
                isPlateManagementModelEnabled = cityOpt.plateManagement.modelEnabled == 1;
                isPlateManagementModelMandatory = cityOpt.plateManagement.modelMandatory == 1;
                isPlateManagementColorEnabled = cityOpt.plateManagement.colourEnabled == 1;
                isPlateManagementColorMandatory = cityOpt.plateManagement.colourMandatory == 1;
                isPlateManagementStateEnabled = cityOpt.plateManagement.stateEnabled == 1;
                isPlateManagementStateMandatory = cityOpt.plateManagement.stateMandatory == 1;
                isPlateManagementVehicleTypeEnabled = cityOpt.plateManagement.vehicleTypeEnabled == 1;
                isPlateManagementVehicleTypeMandatory = cityOpt.plateManagement.vehicleTypeMandatory == 1;
                isPlateManagementAutopayEnabled = cityOpt.plateManagement.autopayEnabled == 1;
                isPlateManagementAutopayMandatory = cityOpt.plateManagement.autopayMandatory == 1;
                isPlateManagementPictureEnabled = cityOpt.plateManagement.pictureEnabled == 1;
                isPlateManagementPictureMandatory = cityOpt.plateManagement.pictureMandatory == 1;
                isPlateManagementFavouriteEnabled = cityOpt.plateManagement.favouriteEnabled == 1;
                isPlateManagementFavouriteMandatory = cityOpt.plateManagement.favouriteMandatory == 1;
            }

            // Coger los valores de configuración previos, si existen
            if (AppConfigurationManager.getInstance() != null && AppConfigurationManager.getInstance().configuration != null) {
                // Calling getInstance here creates the manager, and opens the store, if it does
                // not exist yet. When a configuration is cached, its isGPSParkingMandatory
                // replaces the value just taken from isGPSForParkingMandatory. The other four GPS
                // and splash values also carry over, so rebuilding from CityOpt keeps them.
                AppConfiguration currentConfig = AppConfigurationManager.getInstance().configuration;
                isGPSMandatory = currentConfig.isGPSMandatory;
                GPSLoginTimeout = currentConfig.GPSLoginTimeout;
                isGPSParkingMandatory = currentConfig.isGPSParkingMandatory;
                GPSParkingTimeout = currentConfig.GPSParkingTimeout;
                splashCarouselTime = currentConfig.splashCarouselTime;
            }

            /**
             * ParkingWarningMinutes
             */
            QueryLoginCityResponse.CityOpt.ParkingWarningMinutes parkingWarningMinutes = cityOpt.parkingWarningMinutes;
            // The city's values are used only when all three levels are non-null. If values.values
            // is null, for example, the default becomes "5" and the list is empty. defaultValue
            // itself may still be null, which the getter handles.
            if (parkingWarningMinutes != null && parkingWarningMinutes.values != null && parkingWarningMinutes.values.values != null) {
                parkingWarningMinutesDefault = parkingWarningMinutes.defaultValue;
                parkingWarningMinutesValues = parkingWarningMinutes.values.values;
            } else {
                // The field initializer has already run, so a constructor-built object gets "5"
                // here.
                parkingWarningMinutesDefault = String.valueOf(localParkingExpireNotificationMinutes);
                parkingWarningMinutesValues = new ArrayList<>();
            }
        }

        public boolean isLeaveOperEnabled() {
            return isLeaveOperEnabled;
        }

        public boolean isTicketOperEnabled() {
            return isTicketOperEnabled;
        }

        public boolean isPayByPlateEnabled() {
            return isPayByPlateEnabled;
        }

        public boolean isZoneBySpaceEnabled() {
            return isZoneBySpaceEnabled;
        }

        public boolean isZoneByZAndSEnabled() {
            return isZoneByZAndSEnabled;
        }

        public boolean isSpaceFormatEnabled() {
            return isSpaceFormatEnabled;
        }

        public String getRequiredFormat() {
            return requiredFormat;
        }

        public boolean isBarEnabled() {
            return isBarEnabled;
        }

        public boolean isIncButtonEnabled() {
            return isIncButtonEnabled;
        }

        public boolean isWheelEnabled() {
            return isWheelEnabled;
        }

        public boolean isTickNumEnabled() {
            return isTickNumEnabled;
        }

        public boolean isTickQREnabled() {
            return isTickQREnabled;
        }

        public boolean isRechQREnabled() {
            return isRechQREnabled;
        }

        public boolean isRechDefEnabled() {
            return isRechDefEnabled;
        }

        public boolean isRechCodeEnabled() {
            return isRechCodeEnabled;
        }

        public boolean isFundTransferEnabled() {
            return isFundTransferEnabled;
        }

        public boolean isRechPaypalEnabled() {
            return isRechPaypalEnabled;
        }

        public boolean isAddNewCardEnabled() {
            return isAddNewCardEnabled;
        }

        /**
         * Like the other list getters, returns the stored list itself. A caller's changes to it
         * show up in this configuration and in the next save.
         */
        public List<Integer> getRechargeDefValues() {
            return rechargeDefValues;
        }

        public List<Integer> getTransferMoneyValues() {
            return transferMoneyValues;
        }

        public List<Integer> getPaypalRechargeBaseValues() {
            return paypalRechargeBaseValues;
        }

        public List<Integer> getPaypalRechargeVatValues() {
            return paypalRechargeVatValues;
        }

        public List<Integer> getPaypalRechargeFeeValues() {
            return paypalRechargeFeeValues;
        }

        public List<Integer> getPaypalRechargeValues() {
            return paypalRechargeValues;
        }

        public List<Integer> getPaypalAmountToBeAddedToBalanceValues() {
            return paypalAmountToBeAddedToBalanceValues;
        }

        public List<Integer> getPaypalBonificationValues() {
            return paypalBonificationValues;
        }

        public List<Integer> getOxxoRechargeBaseValues() {
            return oxxoRechargeBaseValues;
        }

        public List<Integer> getOxxoRechargeValues() {
            return oxxoRechargeValues;
        }

        public List<Integer> getOxxoRechargeFeeValues() {
            return oxxoRechargeFeeValues;
        }

        public List<Integer> getOxxoRechargeVatValues() {
            return oxxoRechargeVatValues;
        }

        public List<Integer> getFarmaciasAhorroRechargeBaseValues() {
            return farmaciasAhorroRechargeBaseValues;
        }

        public List<Integer> getFarmaciasAhorroRechargeValues() {
            return farmaciasAhorroRechargeValues;
        }

        public List<Integer> getFarmaciasAhorroRechargeFeeValues() {
            return farmaciasAhorroRechargeFeeValues;
        }

        public List<Integer> getFarmaciasAhorroRechargeVatValues() {
            return farmaciasAhorroRechargeVatValues;
        }

        public List<Integer> getFarmaciasBenavidesRechargeBaseValues() {
            return farmaciasBenavidesRechargeBaseValues;
        }

        public List<Integer> getFarmaciasBenavidesRechargeValues() {
            return farmaciasBenavidesRechargeValues;
        }

        public List<Integer> getFarmaciasBenavidesRechargeFeeValues() {
            return farmaciasBenavidesRechargeFeeValues;
        }

        public List<Integer> getFarmaciasBenavidesRechargeVatValues() {
            return farmaciasBenavidesRechargeVatValues;
        }

        public List<Integer> getSevenElevenRechargeBaseValues() {
            return sevenElevenRechargeBaseValues;
        }

        public List<Integer> getSevenElevenRechargeValues() {
            return sevenElevenRechargeValues;
        }

        public List<Integer> getSevenElevenRechargeFeeValues() {
            return sevenElevenRechargeFeeValues;
        }

        public List<Integer> getSevenElevenRechargeVatValues() {
            return sevenElevenRechargeVatValues;
        }

        public List<Integer> getShopKeeperTransferBalanceValues() { return shopKeeperTransferBalanceValues; }

        public List<Integer> getShopKeeperTransferBalanceValuesProfit() { return shopKeeperTransferBalanceValuesProfit; }

        public List<Integer> getShopKeeperTransferBalanceValuesToTransfer() { return shopKeeperTransferBalanceValuesToTransfer; }

        public boolean isRechOxxoEnabled() {
            return isRechOxxoEnabled;
        }

        public boolean isRechFarmaciasAhorroEnabled() {
            return isRechFarmaciasAhorroEnabled;
        }

        public boolean isRechFarmaciasBenavidesEnabled() {
            return isRechFarmaciasBenavidesEnabled;
        }

        public boolean isRechSevenElevenEnabled() {
            return isRechSevenElevenEnabled;
        }

        public List<Integer> getCardReplacementValuesBase() {
            return cardReplacementValuesBase;
        }

        public List<Integer> getCardReplacementValues() {
            return cardReplacementValues;
        }

        public List<Integer> getCardReplacementValuesFee() {
            return cardReplacementValuesFee;
        }

        public List<Integer> getCardReplacementValuesVat() {
            return cardReplacementValuesVat;
        }

        public List<Integer> getCardReplacementAmountToBeAddedToBalanceValues() {
            return cardReplacementAmountToBeAddedToBalanceValues;
        }

        public List<Integer> getCardReplacementBonificationValues() {
            return cardReplacementBonificationValues;
        }

        /**
         * The constructor does not assign this field, so a newly built object returns 5.
         */
        public int getMinutesBeforeUpdate() {
            return minutesBeforeUpdate;
        }

        public int getLocalParkingExpireNotificationMinutes() {
            return localParkingExpireNotificationMinutes;
        }

        /**
         * null or non-numeric text throws and is caught, and the method then returns
         * localParkingExpireNotificationMinutes. For example, "10" gives 10, while "" gives 5 for
         * a constructor-built object, or 0 after a Gson restore that lacked that field.
         */
        public int getParkingWarningMinutesDefault() {
            try {
                return Integer.parseInt(parkingWarningMinutesDefault);
            } catch (Exception e) {
                // Invalid or missing value, fall back to the local default
            }
            return getLocalParkingExpireNotificationMinutes();
        }

        public boolean isShopKeeperParkingEnabled() { return shopKeeperParkingEnabled; }

        public boolean isShopKeeperBalanceTransferEnabled() { return shopKeeperBalanceTransferEnabled; }

        /**
         * True when either shopkeeper feature is enabled.
         */
        public boolean isShopKeeperEnabled() { return isShopKeeperParkingEnabled() || isShopKeeperBalanceTransferEnabled(); }

        public int getTollPayMode() {
            return tollPayMode;
        }

        /**
         * Changes only this object in memory. The new delay is stored only when the object is
         * passed to saveAppConfiguration.
         */
        public void setSplashCarouselDelay(int delay) {
            this.splashCarouselTime = delay;
        }

        public int getSplashCarouselTime() {
            return this.splashCarouselTime;
        }

        /**
         * True for both street-section modes. It is false for every other mode and when
         * parkingMapMode is null, for example after a Gson restore without that key.
         */
        public boolean isParkingWithStreetSections() {
            return this.parkingMapMode == Enums.eParkingMapMode.StreetSections || this.parkingMapMode == Enums.eParkingMapMode.StreetSectionsMandatory;
        }
    }

    /**
     * Has an implicit no-argument constructor, so Gson runs the initializer. JSON without "menu"
     * therefore still yields an empty MainMenuConfig.
     */
    public static class MainMenu {
        @SerializedName("menu")
        public MainMenuConfig mainMenuConfig = new MainMenuConfig();
    }

    /**
     * version is null unless the JSON has "vers". The option list starts empty, and Gson replaces
     * it when "opt" is present.
     */
    public static class MainMenuConfig {
        @SerializedName("vers")
        public String version;

        @SerializedName("opt")
        public ArrayList<MenuOption> mainMenuOptions = new ArrayList<>();
    }

    /**
     * Has only a one-argument constructor, so Gson builds options without running it. function,
     * order and the four layout values come straight from the JSON and are 0 when absent.
     */
    public static class MenuOption {
        @SerializedName("func")
        public int function;

        @SerializedName("order")
        public int order;

        @SerializedName("left")
        public float left;

        @SerializedName("top")
        public float top;

        @SerializedName("width")
        public float width;

        @SerializedName("height")
        public float height;

        /**
         * Sets only function. order and the four layout values stay 0.
         */
        public MenuOption(int function) {
            this.function = function;
        }

        @Override
        public boolean equals(Object obj) {
            // Two options are equal when their function matches, whatever their order or position.
            // List lookups such as contains or indexOf therefore find an option by function alone.
            // For any other kind of object, the result falls back to identity.
            if (obj instanceof MenuOption) {
                return function == ((MenuOption) obj).function;
            }
            return super.equals(obj);
        }
    }
}
