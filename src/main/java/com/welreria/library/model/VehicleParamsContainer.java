/*
 * Keeps one shared draft of a vehicle's plate and attributes that a chain of screens fills in step
 * by step, then writes it through PlateNumbersManager and the plate-image table. Callers start a
 * draft through a getNewInstance overload, which clears the old singleton, and each later
 * getInstance call returns that same object. getNextFragment maps the current screen name to an
 * eVehicleScreen and picks the next step from the creation mode, the fields mode and the
 * configuration flags, then builds that screen by reflection. saveData turns the draft's objects
 * and tri-state Booleans into a UserLicencePlate record, replacing the previous record when the id
 * changed.
 */
package com.welreria.library.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.control.BaseFragment;
import com.welreria.library.control.UserSettingsVehiclesFragment;
import com.welreria.library.control.VehicleSummaryFragment;
import com.welreria.library.db.DBModelPlateImage;
import com.welreria.library.db.DatabaseCommonHelper;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncVehicleBrand;
import com.welreria.library.db.SyncVehicleColor;
import com.welreria.library.db.SyncVehicleCountry;
import com.welreria.library.db.SyncVehicleModel;
import com.welreria.library.db.SyncVehicleType;
import com.welreria.library.utils.ImageUtils;

/**
 * State lives in the instance fields, but screens reach it through the static _instance, so one
 * draft exists at a time.
 */
public class VehicleParamsContainer {

    /**
     * Taken once when the container is built; every is...Mandatory and is...Enabled getter reads
     * this reference instead of asking the manager again.
     */
    private final AppConfigurationManager.AppConfiguration appConfiguration = AppConfigurationManager.getInstance().getConfiguration();

    /**
     * The declaration order is part of the flow logic, because the next-screen helpers compare
     * ordinals. For example, PLATE is 3, VEHICLE_TYPE 5, NICKNAME 7, BRAND 9, MODEL 11, COLOR 13,
     * STATE 15, PICTURE 17 and SUMMARY 19, so reordering constants changes which screens follow
     * which.
     */
    public enum eVehicleScreen {
        UNKNOWN("UNKNOWN"),
        PLATE_SELECTION("UserParkSelectPlateFragment"),
        USER_VEHICLES(UserSettingsVehiclesFragment.TAG),
        PLATE("VehiclePlateFragment"),
        PLATE_SUMMARY("VehiclePlateSummaryFragment"),
        VEHICLE_TYPE("VehicleTypeFragment"),
        VEHICLE_TYPE_SUMMARY("VehicleTypeSummaryFragment"),
        NICKNAME("VehicleNicknameFragment"),
        NICKNAME_SUMMARY("VehicleNicknameSummaryFragment"),
        BRAND("VehicleBrandFragment"),
        BRAND_SUMMARY("VehicleBrandSummaryFragment"),
        MODEL("VehicleModelFragment"),
        MODEL_SUMMARY("VehicleModelSummaryFragment"),
        COLOR("VehicleColorFragment"),
        COLOR_SUMMARY("VehicleColorSummaryFragment"),
        STATE("VehicleStateFragment"),
        STATE_SUMMARY("VehicleStateSummaryFragment"),
        PICTURE("VehiclePictureFragment"),
        PICTURE_SUMMARY("VehiclePictureSummaryFragment"),
        SUMMARY("VehicleSummaryFragment");

        private String value;
        public String getValue() {
            return value;
        }

        private eVehicleScreen(String val) {
            value = val;
        }

        /**
         * Matches exact, case-sensitive strings; null, "UNKNOWN" and any unmatched name all give
         * UNKNOWN, which getNextFragment treats as having no next step.
         */
        public static eVehicleScreen fromString(String value) {
            if (value != null) {
                if (value.equals("UserParkSelectPlateFragment")){
                    return PLATE_SELECTION;
                }
                if (value.equals(UserSettingsVehiclesFragment.TAG)){
                    return USER_VEHICLES;
                }
                if (value.equals("VehiclePlateFragment")){
                    return PLATE;
                }
                if (value.equals("VehiclePlateSummaryFragment")){
                    return PLATE_SUMMARY;
                }
                if (value.equals("VehicleTypeFragment")){
                    return VEHICLE_TYPE;
                }
                if (value.equals("VehicleTypeSummaryFragment")){
                    return VEHICLE_TYPE_SUMMARY;
                }
                if (value.equals("VehicleBrandFragment")){
                    return BRAND;
                }
                if (value.equals("VehicleBrandSummaryFragment")){
                    return BRAND_SUMMARY;
                }
                if (value.equals("VehicleModelFragment")){
                    return MODEL;
                }
                if (value.equals("VehicleModelSummaryFragment")){
                    return MODEL_SUMMARY;
                }
                if (value.equals("VehicleColorFragment")){
                    return COLOR;
                }
                if (value.equals("VehicleColorSummaryFragment")){
                    return COLOR_SUMMARY;
                }
                if (value.equals("VehicleNicknameFragment")){
                    return NICKNAME;
                }
                if (value.equals("VehicleNicknameSummaryFragment")){
                    return NICKNAME_SUMMARY;
                }
                if (value.equals("VehicleStateFragment")){
                    return STATE;
                }
                if (value.equals("VehicleStateSummaryFragment")){
                    return STATE_SUMMARY;
                }
                if (value.equals("VehiclePictureFragment")){
                    return PICTURE;
                }
                if (value.equals("VehiclePictureSummaryFragment")){
                    return PICTURE_SUMMARY;
                }
                if (value.equals("VehicleSummaryFragment")){
                    return SUMMARY;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Set to NEW by getInstance and to EDITION by the plate-based getNewInstance. getNextFragment
     * switches on it, and a switch on a null enum throws NullPointerException.
     */
    private Enums.eVehicleCreationMode vehicleCreationMode;
    public Enums.eVehicleCreationMode getVehicleCreationMode() {
        return vehicleCreationMode;
    }

    /**
     * Stays null for drafts made without a plate. saveData then writes Normal's value, while
     * isVehiclePlateEditable returns false because null is not Normal.
     */
    private Enums.eTypeOfServiceType serviceType;

    /**
     * Chooses between the all-fields and mandatory-only step sequences. A null value passed to
     * getNewInstance(fieldsMode) would make the switch in getNextFragmentFrom throw.
     */
    private Enums.eVehicleFieldsMode vehicleFieldsMode;

    /**
     * Null until a record exists; saveData overwrites it with the id it was given.
     */
    @SerializedName("licensePlateId")
    public String licensePlateId;
    /**
     * True only while no id is set, so it flips to false after saveData or after loading an
     * existing plate.
     */
    public boolean plateIsNew() {
        return licensePlateId == null;
    }

    public void setLicensePlateId(String licensePlateId) {
        this.licensePlateId = licensePlateId;
    }
    public String getLicensePlateId() {
        return this.licensePlateId;
    }

    @SerializedName("plate")
    public String plate;
    public void setPlate(String plate) {
        this.plate = plate;
    }
    public String getPlate() {
        return this.plate;
    }

    @SerializedName("nickname")
    public String nickname;
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getNickname() {
        return this.nickname;
    }

    @SerializedName("brand")
    public SyncVehicleBrand vehicleBrand;
    public void setBrand(SyncVehicleBrand vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }
    /**
     * The id and description getters return "" rather than null when no object is chosen, and
     * saveData copies those values straight into the record.
     */
    public String getBrandId() {
        if(vehicleBrand != null) {
            return vehicleBrand.brandId;
        }
        return "";
    }
    public String getBrandDescription() {
        if(vehicleBrand != null) {
            return vehicleBrand.toString();
        }
        return "";
    }

    @SerializedName("model")
    public SyncVehicleModel vehicleModel;
    public void setModel(SyncVehicleModel vehicleModel) {
        this.vehicleModel = vehicleModel;
    }
    public String getModelId() {
        if(vehicleModel != null) {
            return vehicleModel.modelId;
        }
        return "";
    }
    public String getModelDescription() {
        if(vehicleModel != null) {
            return vehicleModel.toString();
        }
        return "";
    }

    @SerializedName("color")
    public SyncVehicleColor vehicleColor;
    public void setColor(SyncVehicleColor vehicleColor) {
        this.vehicleColor = vehicleColor;
    }
    public String getColorId() {
        if(vehicleColor != null) {
            return vehicleColor.colorId;
        }
        return "";
    }
    public String getColorDescription() {
        if(vehicleColor != null) {
            return vehicleColor.toString();
        }
        return "";
    }

    @SerializedName("vehicleType")
    public SyncVehicleType vehicleType;
    public void setVehicleType(SyncVehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }
    public String getVehicleTypeId() {
        if(vehicleType != null) {
            return vehicleType.vehicleTypeId;
        }
        return "";
    }
    /**
     * Gives the numeric typeId as text, for example "3", or "" when no type is set; saveData
     * parses this back into an int.
     */
    public String getVehicleType() {
        if(vehicleType != null) {
            return String.valueOf(vehicleType.typeId);
        }
        return "";
    }
    public Enums.eVehicleType getVehicleTypeAsEnum() {
        if(vehicleType != null) {
            return Enums.eVehicleType.fromInteger(vehicleType.typeId);
        }
        return Enums.eVehicleType.UNKNOWN;
    }
    public String getVehicleTypeDescription() {
        if(vehicleType != null) {
            return vehicleType.toString();
        }
        return "";
    }

    @SerializedName("country")
    public SyncVehicleCountry vehicleCountry;
    public void setCountry(SyncVehicleCountry vehicleCountry) {
        this.vehicleCountry = vehicleCountry;
    }
    public String getCountryId() {
        if(vehicleCountry != null) {
            return vehicleCountry.vehicleCountryId;
        }
        return "";
    }
    public String getCountryDescription() {
        if(vehicleCountry != null) {
            return vehicleCountry.toString();
        }
        return "";
    }

    @SerializedName("isVanityPlate")
    public Boolean isVanityPlate;
    public void setIsVanityPlate(Boolean isVanityPlate) {
        this.isVanityPlate = isVanityPlate;
    }
    public Boolean getIsVanityPlate() {
        return this.isVanityPlate;
    }

    /**
     * Gson reads and writes this field under the key "autoPlayEnabled", not under the field's own
     * name.
     */
    @SerializedName("autoPlayEnabled")
    public Boolean autoPayEnabled;
    public void setAutoPayEnabled(Boolean autoPayEnabled) {
        this.autoPayEnabled = autoPayEnabled;
    }
    public Boolean getAutoPayEnabled() {
        return this.autoPayEnabled;
    }

    @SerializedName("favourite")
    public Boolean isFavourite;
    public Boolean getIsFavourite()  {
        return this.isFavourite;
    }
    public void setFavourite(Boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    @SerializedName("pictureData")
    public String pictureData;
    /**
     * Stores the bitmap as the string from ImageUtils.getBitmapImageData; passing null clears the
     * picture, so hasPicture then reports false.
     */
    public void setPicture(Bitmap image) {
        if(image != null) {
            setPictureData(ImageUtils.getBitmapImageData(image));
        } else {
            setPictureData((String)null);
        }
    }
    public void setPictureData(String image) {
        this.pictureData = image;
    }
    public String getPictureData() {
        return this.pictureData;
    }
    /**
     * Both null and "" count as no picture. saveData uses this result for the hasPicture flag and
     * also to decide whether to write the image row.
     */
    public boolean hasPicture() {
        return !TextUtils.isEmpty(getPictureData());
    }

    /**
     * Each mandatory flag only matters in MANDATORY_FIELDS_ONLY mode, and only together with the
     * matching enabled flag.
     */
    public boolean isVehicleTypeMandatory() {
        return appConfiguration.isPlateManagementVehicleTypeMandatory;
    }
    public boolean isNicknameMandatory() {
        return appConfiguration.isPlateManagementNicknameMandatory;
    }
    public boolean isBrandMandatory() {
        return appConfiguration.isPlateManagementBrandMandatory;
    }
    public boolean isModelMandatory() {
        return appConfiguration.isPlateManagementModelMandatory;
    }
    public boolean isColorMandatory() {
        return appConfiguration.isPlateManagementColorMandatory;
    }
    public boolean isStateMandatory() {
        return appConfiguration.isPlateManagementStateMandatory;
    }
    public boolean isAutoPayMandatory() {
        return appConfiguration.isPlateManagementAutopayMandatory;
    }
    public boolean isPictureMandatory() {
        return appConfiguration.isPlateManagementPictureMandatory;
    }
    public boolean isVanityPlateIsMandatory() {
        return appConfiguration.isPlateManagementVanityMandatory;
    }

    /**
     * These flags decide which edit screens ALL_FIELDS mode visits.
     */
    public boolean isVehicleTypeEnabled() {
        return appConfiguration.isPlateManagementVehicleTypeEnabled;
    }
    public boolean isVehicleNicknameEnabled() {
        return appConfiguration.isPlateManagementNicknameEnabled;
    }
    public boolean isVehicleBrandEnabled() {
        return appConfiguration.isPlateManagementBrandEnabled;
    }
    public boolean isVehicleModelEnabled() {
        return appConfiguration.isPlateManagementModelEnabled;
    }
    public boolean isVehicleColorEnabled() {
        return appConfiguration.isPlateManagementColorEnabled;
    }
    /**
     * The STATE screen and its country lookup depend on the configuration's State flag.
     */
    public boolean isVehicleCountryEnabled() {
        return appConfiguration.isPlateManagementStateEnabled;
    }
    public boolean isVehiclePictureEnabled() {
        return appConfiguration.isPlateManagementPictureEnabled;
    }
    public boolean isVehicleAutoPayEnabled() {
        return appConfiguration.isPlateManagementAutopayEnabled;
    }
    public boolean isVanityPlateEnabled() {
        return appConfiguration.isPlateManagementVanityEnabled;
    }
    public boolean isVehicleFavouriteEnabled() {
        return appConfiguration.isPlateManagementFavouriteEnabled;
    }
    /**
     * True only when serviceType is exactly Normal.
     */
    public boolean isVehiclePlateEditable() {
        return  ( (serviceType == Enums.eTypeOfServiceType.Normal));
    }

    /**
     * Deletes the record for prevPlateLicenseId when it is non-null and differs from the new id. A
     * null previous id (a first save) or an equal id just saves over the same id. Returns true
     * when it gets to the end: exceptions from the picture write are swallowed, while exceptions
     * from the manager calls propagate.
     */
    public boolean saveData(String newPlateLicenseId, String prevPlateLicenseId, String plateSection, int plateEditionMode, Context context) {
        PlateNumbersManager manager = PlateNumbersManager.getInstance(context);

        // if plateLicenseId has changed, delete previous one
        if(prevPlateLicenseId != null && !prevPlateLicenseId.equals(newPlateLicenseId)) {
            UserDataCommon.UserLicencePlate deletedPlate = new UserDataCommon.UserLicencePlate();
            deletedPlate.id =prevPlateLicenseId;
            manager.removePlate(deletedPlate);
        }

        // Must come before the picture write below, which stores the image under
        // getLicensePlateId().
        setLicensePlateId(newPlateLicenseId);

        UserDataCommon.UserLicencePlate newPlate = new UserDataCommon.UserLicencePlate();
        newPlate.id = newPlateLicenseId;
        newPlate.plate = this.getPlate();
        // An unset type gives "", which maps to UNKNOWN's value; otherwise the typeId text, for
        // example "3", is parsed back to 3.
        newPlate.vehicleTypeId = (TextUtils.isEmpty(this.getVehicleType()) ? Enums.eVehicleType.UNKNOWN.getValue() : Integer.parseInt(this.getVehicleType()));
        newPlate.nickname = this.getNickname();
        newPlate.brandId = this.getBrandId();
        newPlate.modelId = this.getModelId();
        newPlate.colorId = this.getColorId();
        newPlate.stateId = this.getCountryId();
        newPlate.hasPicture = (this.hasPicture() ? 1 :0);
        // These Booleans stay tri-state in the record: TRUE becomes 1, FALSE becomes 0, and null
        // stays null, so "not set" is kept apart from "off".
        newPlate.isAutopay = ( getAutoPayEnabled() != null ? ( getAutoPayEnabled() ? 1 : 0 ) : null );
        newPlate.isFavourite = ( getIsFavourite() != null ? ( getIsFavourite() ? 1 : 0 ) : null );
        newPlate.isVanity = ( getIsVanityPlate() != null ? ( getIsVanityPlate() ? 1 : 0 ) : null );
        // The service type is sent as text of its enum value and falls back to Normal when no
        // service type was given.
        newPlate.typeOfServiceType = ( serviceType == null) ? String.valueOf(Enums.eTypeOfServiceType.Normal.getValue()) : String.valueOf(serviceType.getValue());

        // plateEditionMode is passed through unchanged; this method does not read it.
        manager.savePlateNumber(newPlate, plateEditionMode);

		// The image is written only when picture data exists, so clearing the picture does not
		// remove an image row already stored. A null plateSection is stored as "". Any failure
		// here is ignored after the plate record is already saved.
		try {
			String pictureData = this.getPictureData();
			if(!TextUtils.isEmpty(pictureData)) {
				DatabaseCommonHelper helper = OpenDatabaseHelper.getHelper(context);
				helper.getDAOPlateImage().setPlateImage(this.getLicensePlateId(), (plateSection == null ? "" : plateSection), pictureData);
			}
		} catch(Exception ignored) {
		}
        return true;
    }


    /**
     * Finds where the flow goes after the screen named by currentVehicleFragment. Summary screens,
     * SUMMARY, UNKNOWN and unknown names all fall to UNKNOWN, which getFragment then resolves.
     */
    public BaseFragment getNextFragment(String currentVehicleFragment) {
        eVehicleScreen currentScreen   = eVehicleScreen.fromString(currentVehicleFragment);
        eVehicleScreen nextScreen      = eVehicleScreen.UNKNOWN;

        switch(currentScreen) {
            case PLATE_SELECTION:
            case USER_VEHICLES:
                // Starting from plate selection, an edited vehicle goes straight to SUMMARY. NEW
                // and any other mode start at PLATE.
                switch(vehicleCreationMode) {
                    case EDITION:
                        nextScreen = eVehicleScreen.SUMMARY;
                        break;
                    default:
                        nextScreen = eVehicleScreen.PLATE;
                        break;
                }
                break;

            // Every edit screen, the first PLATE screen included, advances through the fields-mode
            // rules.
            case PLATE:
            case VEHICLE_TYPE:
            case NICKNAME:
            case BRAND:
            case MODEL:
            case COLOR:
            case STATE:
            case PICTURE:
                nextScreen = getNextFragmentFrom(currentScreen);
                break;

            default:
                break;
        }

        // UNKNOWN is still handed to getFragment. Its value "UNKNOWN" is not empty, so the
        // reflective newInstance call is tried with it.
        return getFragment(nextScreen);
    }

    /**
     * Any fields mode other than the two handled below ends the flow at SUMMARY.
     */
    private eVehicleScreen getNextFragmentFrom(eVehicleScreen currentScreen) {
        eVehicleScreen nextScreen = eVehicleScreen.SUMMARY;

        switch(vehicleFieldsMode) {
            case ALL_FIELDS:
                nextScreen = getNextFragmentAllFieldsFrom(currentScreen);
                break;
            case MANDATORY_FIELDS_ONLY:
                nextScreen = getNextFragmentMandatoryFieldsFrom(currentScreen);
                break;
            default:
                break;
        }

        return nextScreen;
    }

    /**
     * Returns the first enabled screen whose ordinal is above the current one, and SUMMARY when
     * there is none. Example from BRAND (9) with model disabled and color enabled: the type,
     * nickname and brand checks fail on ordinal, MODEL fails on its flag, so COLOR is returned.
     */
    private eVehicleScreen getNextFragmentAllFieldsFrom(eVehicleScreen currentScreen) {
        eVehicleScreen nextScreen = eVehicleScreen.SUMMARY;

        // From PLATE (3), every field screen is still ahead, so the first enabled one wins.
        if(currentScreen.ordinal() < eVehicleScreen.VEHICLE_TYPE.ordinal() && isVehicleTypeEnabled()) {
            nextScreen = eVehicleScreen.VEHICLE_TYPE;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.NICKNAME.ordinal() && isVehicleNicknameEnabled()) {
            nextScreen = eVehicleScreen.NICKNAME;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.BRAND.ordinal() && isVehicleBrandEnabled()) {
            nextScreen = eVehicleScreen.BRAND;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.MODEL.ordinal() && isVehicleModelEnabled()) {
            nextScreen = eVehicleScreen.MODEL;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.COLOR.ordinal() && isVehicleColorEnabled()) {
            nextScreen = eVehicleScreen.COLOR;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.STATE.ordinal() && isVehicleCountryEnabled()) {
            nextScreen = eVehicleScreen.STATE;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.PICTURE.ordinal() && (isVehiclePictureEnabled() || isVehicleAutoPayEnabled() )) {
            nextScreen = eVehicleScreen.PICTURE;
        }

        return nextScreen;
    }

    /**
     * Same ordinal walk as the all-fields version, but a screen is chosen only when it is both
     * enabled and mandatory. From PLATE with no field mandatory, the result is SUMMARY.
     */
    private eVehicleScreen getNextFragmentMandatoryFieldsFrom(eVehicleScreen currentScreen) {
        eVehicleScreen nextScreen = eVehicleScreen.SUMMARY;

        if(currentScreen.ordinal() < eVehicleScreen.VEHICLE_TYPE.ordinal() && isVehicleTypeEnabled() && isVehicleTypeMandatory()) {
            nextScreen = eVehicleScreen.VEHICLE_TYPE;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.NICKNAME.ordinal() && isVehicleNicknameEnabled() && isNicknameMandatory()) {
            nextScreen = eVehicleScreen.NICKNAME;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.BRAND.ordinal() && isVehicleBrandEnabled() && isBrandMandatory()) {
            nextScreen = eVehicleScreen.BRAND;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.MODEL.ordinal() && isVehicleModelEnabled() && isModelMandatory()) {
            nextScreen = eVehicleScreen.MODEL;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.COLOR.ordinal() && isVehicleColorEnabled() && isColorMandatory()) {
            nextScreen = eVehicleScreen.COLOR;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.STATE.ordinal() && isVehicleCountryEnabled() && isStateMandatory()) {
            nextScreen = eVehicleScreen.STATE;
        }
        else if(currentScreen.ordinal() < eVehicleScreen.PICTURE.ordinal() && ( (isVehiclePictureEnabled() && isPictureMandatory()) || (isVehicleAutoPayEnabled() && isAutoPayMandatory()) )) {
            nextScreen = eVehicleScreen.PICTURE;
        }

        return nextScreen;
    }

    /**
     * Builds the screen by calling a static newInstance on the type named by the enum value. Any
     * result that is not a BaseFragment, the string itself included, falls back to
     * VehicleSummaryFragment.
     */
    private BaseFragment getFragment(eVehicleScreen nextFragment) {
        Object oFragment = nextFragment.getValue();
        // The enum values are all non-empty, so this check always passes for the values defined
        // above.
        if (TextUtils.isEmpty((String)oFragment) == false) {
            try {
                // The no-argument factory is tried first. If it throws, oFragment has not been
                // reassigned and still holds the name used in the catch.
                oFragment = ClassUtils.executeStaticMethod((String) oFragment, "newInstance", null, null);
            } catch (Exception e1) {
                // The fallback passes this container as the single argument; an exception from
                // this second call is not caught here.
                oFragment = ClassUtils.executeStaticMethod((String) oFragment, "newInstance", new Class[] { VehicleParamsContainer.class }, new VehicleParamsContainer[] { this });
            }
        }

        // If the second call returns a non-fragment object, the default summary screen is used.
        if (oFragment instanceof BaseFragment)
            return (BaseFragment) oFragment;
        else
            return VehicleSummaryFragment.newInstance();
    }

    /**
     * The one shared draft; clear() drops it, and the next getInstance builds a fresh one.
     */
    private static VehicleParamsContainer _instance = null;

    /**
     * A lazily created instance starts in NEW creation mode with ALL_FIELDS; repeated calls return
     * the same object until clear() is called.
     */
    public static VehicleParamsContainer getInstance() {
        if(_instance == null) {
            _instance = new VehicleParamsContainer();

            _instance.vehicleCreationMode = Enums.eVehicleCreationMode.NEW;
            _instance.vehicleFieldsMode   = Enums.eVehicleFieldsMode.ALL_FIELDS;
        }
        return _instance;
    }

    /**
     * Starts a new-vehicle draft that visits every enabled screen.
     */
    public static VehicleParamsContainer getNewInstance() {
        return getNewInstance(Enums.eVehicleFieldsMode.ALL_FIELDS);
    }

    /**
     * clear() runs first, so getInstance returns a fresh object with NEW mode, and only its fields
     * mode is then replaced.
     */
    public static VehicleParamsContainer getNewInstance(Enums.eVehicleFieldsMode fieldsMode) {
        clear();

        VehicleParamsContainer instance = getInstance();
        instance.vehicleFieldsMode = fieldsMode;

        return instance;
    }

    /**
     * Discards any current draft and loads an existing plate for editing, so getNextFragment sends
     * plate selection straight to SUMMARY.
     */
    public static VehicleParamsContainer getNewInstance(UserDataCommon.UserLicencePlate plate, Enums.eTypeOfServiceType serviceType,final Context context) {
        clear();

        VehicleParamsContainer instance = getInstance();

        // The user country from CommonDataSaver goes in as the language argument of every lookup
        // below, together with the system language id.
        String language = CommonDataSaver.getInstance().getUserCountry();
        int languageId = LangUtils.getSystemLanguageId();

        // EDITION mode and the given service type replace what getInstance set.
        instance.vehicleCreationMode = Enums.eVehicleCreationMode.EDITION;
        instance.serviceType = serviceType;

        instance.setLicensePlateId(plate.id);
        instance.setPlate(plate.plate);
        instance.setNickname(plate.nickname);
        instance.setFavourite(plate.isFavourite());
        instance.setIsVanityPlate(plate.isVanity());
        instance.setAutoPayEnabled(plate.isAutopay());
        // Lookups run in a fixed order (type, brand, model, color, country, image). An exception
        // stops the rest silently, so fields after the failing lookup stay null while those before
        // it keep their values.
        try {
            DatabaseCommonHelper helper  = OpenDatabaseHelper.getHelper(context);
            instance.setVehicleType(helper.getSyncVehicleTypeDAO().getByTypeId(plate.vehicleTypeId, language, languageId));
            // Null ids become "" before the lookup; what each DAO returns for "" or an id it
            // cannot find is what gets stored.
            instance.setBrand(helper.getSyncVehicleBrandDAO().getByBrandId((plate.brandId == null ? "" : plate.brandId), language, languageId));
            instance.setModel(helper.getSyncVehicleModelDAO().getByModelId((plate.modelId == null ? "" : plate.modelId), language, languageId));
            instance.setColor(helper.getSyncVehicleColorDAO().getByColorId((plate.colorId == null ? "" :plate.colorId), language, languageId));
            instance.setCountry(helper.getSyncVehicleCountryDAO().getByVehicleCountryId((plate.stateId == null ? "" :plate.stateId), language, languageId));
			// Picture data is loaded only when an image row exists for this plate id; otherwise
			// pictureData stays null and hasPicture is false.
			DBModelPlateImage plateImageData = helper.getDAOPlateImage().getByPlateId(plate.id);
			if(plateImageData != null) {
				instance.setPictureData(plateImageData.image);
			}
        } catch(Exception ignored) {
        }

        return instance;
    }

    /**
     * Dropping the reference is the only reset; the next getInstance or getNewInstance call builds
     * a new draft.
     */
    public static void clear() {
        _instance = null;
    }
}
