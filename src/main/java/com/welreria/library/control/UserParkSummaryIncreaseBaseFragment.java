/*
 * Shows a parking summary built from the fragment's arguments or the last saved time-step query,
 * then confirms the parking operation or starts an extension. onCreateView picks the layout and
 * mode and fills the protected fields from one of three sources: a JSON ParkingDetails, separate
 * bundle extras, or a ParkingParamsContainer with the saved response. fillView then draws those
 * fields for the chosen LayoutType and sets the pay button text. The confirm button either sends
 * confirmParkingOperation, guarded by a static flag and possibly repeated after 3DS validation in
 * onActivityResult, or, in EXTENDABLE mode, queries new time steps and moves to the time selection
 * fragment.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.text.NumberFormat;

import org.joda.time.DateTime;

/**
 * Base logic of the fragment where user can proceed with payment
 */
public class UserParkSummaryIncreaseBaseFragment extends BaseFragment {

    /**
     * Keys for the arguments bundle read in onCreateView when no JSON ParkingDetails is present;
     * fillArgs writes only the city id, the show-increase flag, the JSON details and the
     * notification id.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PLATE = "plate";
    public static final String EXTRA_TARIFF_TYPE = "tariffType";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_TARIFF_DESC = "tariffDesc";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_REFUND = "refund";
    public static final String EXTRA_POSTPAY = "postpay";
    public static final String EXTRA_TIME_BALANCE_USED = "time_balance_used";
    public static final String EXTRA_REALQ = "realq";
    public static final String EXTRA_SHOP_KEEPER_QUANTITY_PROFIT = "quantity_shopkeeper_profit";
    public static final String EXTRA_SHOP_KEEPER_QUANTITY = "quantity_shopkeeper";
    public static final String EXTRA_SUBTOTAL = "subtotal";
    public static final String EXTRA_FEE = "fee";
    public static final String EXTRA_VAT = "vat";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_USER_TOTAL = "userTotal";
    public static final String EXTRA_STOP = "stop";
    public static final String EXTRA_EXTENSION = "extension";
    public static final String EXTRA_CANCEL = "cancel";
    public static final String EXTRA_CITY_CURRENCY = "cityCurrency";
    public static final String EXTRA_PARKING_SECTOR = "parkingSector";
    public static final String EXTRA_PARKING_SECTOR_DESCR = "parkingSectorDescr";
    public static final String EXTRA_SPACE = "space";
    public static final String EXTRA_PARKING_SPACE = "parkingSpace";
    public static final String EXTRA_PARKING_SPACE_DESCRIPTION = "parkingSpaceDescription";
    public static final String EXTRA_START_DATE_TIME = "startDateTime";
    public static final String EXTRA_END_DATE_TIME = "endDateTime";
    public static final String EXTRA_END_TIME = "endTime";
    public static final String EXTRA_END_TIME_MILLIS = "endTimeMillis";
    public static final String EXTRA_INITIAL_DATE = "initialDate";
    public static final String EXTRA_CITY_AMOUNT = "cityAmount";
    public static final String EXTRA_CITY_ID = "cityId";
    public static final String EXTRA_STEP_END_DATE = "stepEndDate";
    public static final String EXTRA_QUANTITY_PLUS_VAT = "quantity_plus_vat";
    public static final String EXTRA_QUANTITY_FEE_PLUS_VAT = "quantity_fee_plus_vat";
    public static final String EXTRA_QUANTITY_WITHOUT_BONIFICATION = "quantity_without_bonification";
    public static final String EXTRA_QUANTITY_USER_WITHOUT_BONIFICATION = "quantity_user_without_bonification";
    public static final String EXTRA_PERCENTAGE_BONIFICATION = "percentage_bonification";
    public static final String EXTRA_VEHICLE_TYPE = "vehicle_type";
    public static final String EXTRA_TARIFF_AUTO_START = "tariff_auto_start";
    public static final String EXTRA_RESTART_TARIFF = "restart_tariff";
    public static final String EXTRA_ID_SERVICE_TYPE = "id_service_type";
    public static final String EXTRA_TYPE_OF_SERVICE_TYPE = "type_of_service_type";
    public static final String EXTRA_END_PARKING_LITERAL = "end_parking_literal";
    public static final String EXTRA_UNDER_WHEEL_LITERAL = "under_wheel_literal";
    public static final String EXTRA_BUTTON_STOP_LITERAL = "button_stop_literal";
    public static final String EXTRA_BUTTON_END_PARKING_LITERAL = "button_end_parking_literal";
    public static final String EXTRA_GPS_LATITUDE = "gps_latitude";
    public static final String EXTRA_GPS_LONGITUDE = "gps_longitude";
    public static final String EXTRA_SERVICE_PARKING_VARIABLE_LABEL = "service_parking_variable_label";
    public static final String EXTRA_SERVICE_PARKING_BASE_LABEL = "service_parking_base_label";
    public static final String EXTRA_SERVICE_PARKING_VARIABLE_QUANTITY_LABEL = "service_parking_variable_quantity_label";
    public static final String EXTRA_SERVICE_PARKING_BASE_QUANTITY_LABEL = "service_parking_base_quantity_label";
    public static final String EXTRA_CREDIT_CARD_PAN = "credit_card_pan";
    public static final String EXTRA_CREDIT_CARD_TYPE = "credit_card_type";
    public static final String EXTRA_HEADER_LABEL = "header_label";
    public static final String EXTRA_USER_CAN_EDIT_PLATE = "user_can_edit_plate";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_OPERATION_ID = "operation_id";
    public static final String EXTRA_MESSAGE_BODY = "text1";
    public static final String EXTRA_STREET_SECTION = "streetSection";
    public static final String EXTRA_STREET_SECTION_ID = "streetSectionId";
    public static final String EXTRA_PARKING_WARNING = "parking_warning";
    public static final String EXTRA_IS_MERCHANT_OPERATION = "is_merchant_operation";
    public static final String EXTRA_SHOW_RECEIPT = "showReceipt";
    public static final String EXTRA_SHOW_INCREASE = "showIncrease";
    public static final String EXTRA_JSON_PARKING_DETAILS = "parkingDetailsJson";
    public static final String EXTRA_CLOCATION = "locationspark";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    /**
     * SUMMARY sends the confirmation, or hands off to goToMerchantSummary for merchant operations.
     * EXTENDABLE instead queries time steps again so the user can extend, and its button shows the
     * increase text.
     */
    public enum Mode {
        SUMMARY, EXTENDABLE
    }

    private static final String TAG = "UserParkSummaryIncreaseBaseFragment";

    public static final String INTENT_ACTION_PARKING_EXPIRATION = "ParkingExpirationAction";

    /**
     * Bound to the inflated view in onCreateView; every text update, visibility change and
     * progress-dialog dismissal goes through it, so fillView and the callbacks need onCreateView
     * to have run first.
     */
    private AQuery aq;

    /**
     * Initial values stay only when no source in onCreateView overwrites them; for example the
     * container path leaves tariffId at "1" when the container has no tariff.
     */
    protected String plate = "1111AAA";

    protected String parkingSector = "3";
    protected String parkingSectorDescr = "";
    protected String tariffId = "1";

    /**
     * Default 60 for both amount and time; the container path keeps them when it has no time step.
     */
    protected int amount = 60;
    /**
     * Set only by the extras and container paths; the JSON path leaves it at 0. It feeds the total
     * text on layouts outside the fee group.
     */
    protected int userAmount;
    protected int time = 60;
    protected int postpay;
    protected int timeBalanceUsed;
    protected int realq;
    protected int quantityShopkeeperProfit;
    protected int quantityShopkeeper;
    protected int fee;
    protected int vat;
    /**
     * The JSON path sets -1 so the button falls back to the continue text; any value of zero or
     * more shows the pay text with userTotal and total.
     */
    protected int total;
    protected int userTotal;
    protected int subtotal;
    protected DateTime startDateTime;
    protected DateTime endDateTime;
    protected String startDateTimeString;
    /**
     * Sent with stepEndDate in confirmParkingOperation. The JSON path never sets either one, so
     * both stay null there.
     */
    protected String initialDate;
    protected String stepEndDate;
    protected int cityId;
    protected String cityCurrency;
    protected int quantityPlusVat;
    protected int quantityFeePlusVat;
    protected String quantityWithoutBonification;
    protected String quantityUserWithoutBonification;
    protected String percentageBonification;
    /**
     * Assigned only in the container path from the saved response; in the non-fee branch of
     * fillView it decides whether the pollution row is shown.
     */
    protected String coefficient;
    protected String vehicleType;
    protected int bonus;
    protected String bonificationName;
    /**
     * Carries the physical position and an optional selected position, split apart in
     * detectCoordinatesAndDoRequest before confirming.
     */
    protected CLocation location;
    protected String tariffAutoStart;
    protected String restartTariff;
    protected String idServiceType;
    protected String typeOfServiceType;
    protected String endParkingLiteral;
    protected String underWheelLiteral;
    protected String buttonStopLiteral;
    protected String buttonEndParkingLiteral;
    protected String gpsLatitude;
    protected String gpsLongitude;
    protected String feeName;
    protected String vatName;
    protected String feeVatName;
    protected String totalName;
    protected String subtotalName;
    protected String parkingName;
    protected String serviceParkingBaseLabel;
    protected String serviceParkingVariableLabel;
    protected String serviceParkingBaseQuantityLabel;
    protected String serviceParkingVariableQuantityLabel;
    protected String creditCardPan;
    protected String creditCardType;
    protected String receiptHeaderLabel;
    protected String parkingWarningLabel;
    protected int stop;
    protected int refund;
    protected int extension;
    protected int cancel;
    /**
     * Sent to the server as iInfoVisibleForUser. onCreateView sets it to 1, and it drops to 0 once
     * the account says tariff info is not visible; nothing in this class sets it back to 1
     * afterwards.
     */
    private int iDismissInfo;
    /**
     * Created in onCreateView and used by confirmParkingOperation; the EXTENDABLE branch builds
     * its own client.
     */
    private IntegraApiClient client;
    protected int userCanEditPlate;
    protected String streetSection;
    protected String streetSectionId;
    protected String tariffDescription;
    protected String parkingSpaceId;
    protected String space;
    protected String parkingSpaceDescription;
    protected boolean isMerchantOperation;
    protected String operationId;
    /**
     * Copy of the static savedResponse taken when the view is created; its labels and coefficient
     * are read in onCreateView and fillView.
     */
    protected QueryParkingOperationWithTimeStepsResponse response;
    /**
     * Both set at the start of onCreateView. When there is no notification id and no saved
     * response, neither is assigned, so type stays null and the extended layout is inflated.
     */
    protected Mode mode;
    protected LayoutType type;
    /**
     * Its presence in the arguments is what selects EXTENDABLE mode and the NO_FEE layout.
     */
    protected Integer notificationId;
    protected ParkingDetails parkingDetails;

    /**
     * Static, so it is shared by every instance of this class and its subclasses. It stops a
     * second confirmation from being sent while one is in flight. onCreateView and every
     * non-success reply set it back to true; after a success it stays false until a view is
     * created again.
     */
    private static Boolean isParkingConfirmationEnabled = Boolean.TRUE;

    /**
     * Builds arguments for the JSON path: cityId, the show-increase flag and parkingDetails
     * serialized with Gson. Without a notification id, onCreateView takes its mode and layout from
     * the saved response, and goes to the main menu if there is none.
     */
    public static Bundle fillArgs(final ParkingDetails parkingDetails, final int cityId) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_CITY_ID, cityId);
        args.putBoolean(EXTRA_SHOW_INCREASE, true);
        final Gson gson = new Gson();
        args.putString(EXTRA_JSON_PARKING_DETAILS, gson.toJson(parkingDetails));
        return args;
    }

    /**
     * Adds the notification id to the arguments, which makes onCreateView use EXTENDABLE mode and
     * the NO_FEE layout whatever the saved response holds.
     */
    public static Bundle fillArgs(final ParkingDetails parkingDetails, final int cityId, final int notificationId) {
        final Bundle args = fillArgs(parkingDetails, cityId);
        args.putInt(EXTRA_NOTIFICATION_ID, notificationId);
        return args;
    }

    /**
     * Picks mode and layout, inflates, fills the fields from one source, copies the row labels
     * from the saved response and calls fillView. The sources are tried in this order: JSON
     * details in the arguments, plain extras when the arguments have no JSON, and the container
     * plus saved response when there are no arguments at all. The JSON path leaves fee, vat,
     * userTotal, subtotal, initialDate and stepEndDate unset.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        View view;
        // savedResponse is static and written by the EXTENDABLE callback; reading it here picks up
        // the reply from the most recent time-step query.
        response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        final Bundle savedArg = getArguments();
        // A notification id takes priority over a saved response. For example, arguments from the
        // three-argument fillArgs give NO_FEE and EXTENDABLE even if a response is saved.
        if (savedArg != null && savedArg.containsKey(EXTRA_NOTIFICATION_ID)) {
            notificationId = savedArg.getInt(EXTRA_NOTIFICATION_ID);
            type = LayoutType.NO_FEE;
            mode = Mode.EXTENDABLE;
        } else if (response != null) {
            type = response.getLayoutType();
            mode = Mode.SUMMARY;
        } else {
            backToMainMenu();
        }
        // Only NO_FEE uses the short layout; every other type, including null, uses the extended
        // layout, which holds the fee, VAT and bonification rows that fillView addresses.
        if (type == LayoutType.NO_FEE) {
            view = inflater.inflate(R.layout.fr_user_park_summary, null);
        } else {
            view = inflater.inflate(R.layout.fr_user_park_summary_extended, null);
        }
        // Re-enables confirmation for this new screen, since a success on an earlier screen leaves
        // the shared flag false.
        isParkingConfirmationEnabled = true;
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        // The client needs a context, taken from the AQuery bound to the inflated view.
        client = new IntegraApiClient(aq.getContext());

        BaseBundle args = getArguments();
        if (args != null) {

            // An empty or missing JSON string sends control to the extras branch rather than the
            // container branch, because arguments exist.
            String parkingDetailsJson = args.getString(EXTRA_JSON_PARKING_DETAILS);
            if (!TextUtils.isEmpty(parkingDetailsJson)) {
                Gson gson = new Gson();
                parkingDetails = gson.fromJson(parkingDetailsJson, ParkingDetails.class);
                plate = parkingDetails.plate;
                parkingSector = parkingDetails.parkingSector;
                space = parkingDetails.space;
                parkingSpaceId = parkingDetails.parkingSpace;
                parkingSpaceDescription = parkingDetails.parkingSpaceDescription;
                streetSection = parkingDetails.streetSection;
                streetSectionId = parkingDetails.streetSectionId;
                // try to find zone description from city data
                QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                // The zone description comes from the cached city data, looked up by the numeric
                // sector id. Without city data, or with a null sector, the description stays at
                // its previous value.
                if (cityData != null && parkingSector != null) {
                    try {
                        // For example, a sector of "3" looks up zone or subzone 3. A non-numeric
                        // sector throws NumberFormatException, which is only logged, so the
                        // description stays at its previous value.
                        QueryLoginCityResponse.Zone zone = cityData.getZoneOrSubzoneById(Integer.parseInt(parkingSector));
                        if (zone != null) {
                            parkingSectorDescr = zone.getZoneDescription();
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Failed to get the zone description: invalid number format");
                    }
                }
                tariffId = parkingDetails.tariffType;
                tariffDescription = parkingDetails.tariffDesc;
                // Here amount takes the details' quantity, and userAmount is not set at all.
                amount = parkingDetails.quantity;
                cityCurrency = parkingDetails.currency;
                time = parkingDetails.payedTime;
                postpay = parkingDetails.postpay;
                timeBalanceUsed = parkingDetails.timeBlanaceUsed;
                realq = parkingDetails.realQ;
                isMerchantOperation = parkingDetails.isMerchantOperation;
                quantityShopkeeperProfit = parkingDetails.quantiShopKeeperProfit;
                quantityShopkeeper = parkingDetails.quantityShopKeeper;
                startDateTimeString = parkingDetails.beginningDate;
                // Both dates are parsed from strings in the details. The start string is kept as
                // received, unlike the extras path, which rewrites it in normalized form.
                startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
                endDateTime = UiUtils.getDateTimeFromString(parkingDetails.endDate);
                // cityId always comes from the bundle, not from the JSON, since fillArgs stores it
                // separately.
                cityId = args.getInt(EXTRA_CITY_ID);
                quantityPlusVat = parkingDetails.quantityPlusVat;
                quantityFeePlusVat = parkingDetails.quantityFeePlusVat;
                quantityWithoutBonification = parkingDetails.quantityWithoutBonification;
                quantityUserWithoutBonification = parkingDetails.quantityUserWithoutBonification;
                percentageBonification = parkingDetails.percetageBonification;
                vehicleType = parkingDetails.vehicleType;
                tariffAutoStart = parkingDetails.tariffAutoStart;
                restartTariff = parkingDetails.restartTariff;
                idServiceType = parkingDetails.idServiceType;
                typeOfServiceType = parkingDetails.typeOfServiceType;
                endParkingLiteral = parkingDetails.endParkingLiteral;
                underWheelLiteral = parkingDetails.underWheelLiteral;
                buttonStopLiteral = parkingDetails.buttonStopLiteral;
                buttonEndParkingLiteral = parkingDetails.buttonEndParkingLiteral;
                gpsLatitude = parkingDetails.gpsLatitude;
                gpsLongitude = parkingDetails.gpsLongitude;
                serviceParkingBaseLabel = parkingDetails.serviceParkingBaseName;
                serviceParkingVariableLabel = parkingDetails.serviceParkingVariableName;
                serviceParkingBaseQuantityLabel = parkingDetails.serviceParkingBaseQuantityLbl;
                serviceParkingVariableQuantityLabel = parkingDetails.serviceParkingVariableQuantityLbl;
                creditCardPan = parkingDetails.creditCardPan;
                creditCardType = parkingDetails.creditCardType;
                receiptHeaderLabel = parkingDetails.receiptHeaderLabel;
                parkingWarningLabel = parkingDetails.parkingWarking;
                stop = parkingDetails.stop;
                refund = parkingDetails.refund;
                extension = parkingDetails.extension;
                cancel = parkingDetails.cancel;
                userCanEditPlate = parkingDetails.userCanEditPlate;
                operationId = parkingDetails.operationId;
                total = -1; // flag: no total to show on the pay button

            } else {
                // Each getString or getInt returns null or 0 for a missing key, so a key that is
                // absent leaves its field null or 0 rather than at its initial value.
                plate = args.getString(EXTRA_PLATE);
                parkingSector = args.getString(EXTRA_PARKING_SECTOR);
                parkingSectorDescr = args.getString(EXTRA_PARKING_SECTOR_DESCR);
                tariffId = args.getString(EXTRA_TARIFF_TYPE);
                tariffDescription = args.getString(EXTRA_TARIFF_DESC);
                // EXTRA_AMOUNT feeds userAmount, while amount comes from EXTRA_CITY_AMOUNT further
                // down; the two are shown together in the non-fee total row.
                userAmount = args.getInt(EXTRA_AMOUNT);
                time = args.getInt(EXTRA_TIME);
                postpay = args.getInt(EXTRA_POSTPAY);
                timeBalanceUsed = args.getInt(EXTRA_TIME_BALANCE_USED);
                realq = args.getInt(EXTRA_REALQ);
                space = args.getString(EXTRA_SPACE);
                parkingSpaceId = args.getString(EXTRA_PARKING_SPACE);
                parkingSpaceDescription = args.getString(EXTRA_PARKING_SPACE_DESCRIPTION);
                streetSection = args.getString(EXTRA_STREET_SECTION);
                streetSectionId = args.getString(EXTRA_STREET_SECTION_ID);
                stepEndDate = args.getString(EXTRA_END_TIME);

                isMerchantOperation = args.getBoolean(EXTRA_IS_MERCHANT_OPERATION);
                quantityShopkeeperProfit = args.getInt(EXTRA_SHOP_KEEPER_QUANTITY_PROFIT);
                quantityShopkeeper = args.getInt(EXTRA_SHOP_KEEPER_QUANTITY);

                startDateTimeString = args.getString(EXTRA_START_DATE_TIME);
                startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
                // The parsed start time is formatted back to a normalized string, so
                // startDateTimeString no longer holds the raw extra.
                startDateTimeString = UiUtils.formatNormalizedDate(startDateTime);
                endDateTime = UiUtils.getDateTimeFromString(args.getString(EXTRA_END_DATE_TIME));
                initialDate = args.getString(EXTRA_INITIAL_DATE);
                stepEndDate = args.getString(EXTRA_STEP_END_DATE);
                amount = args.getInt(EXTRA_CITY_AMOUNT);
                fee = args.getInt(EXTRA_FEE);
                vat = args.getInt(EXTRA_VAT);
                total = args.getInt(EXTRA_TOTAL);
                subtotal = args.getInt(EXTRA_SUBTOTAL);
                userTotal = args.getInt(EXTRA_USER_TOTAL);
                cityCurrency = args.getString(EXTRA_CITY_CURRENCY);
                quantityPlusVat = args.getInt(EXTRA_QUANTITY_PLUS_VAT);
                quantityFeePlusVat = args.getInt(EXTRA_QUANTITY_FEE_PLUS_VAT);
                quantityWithoutBonification = args.getString(EXTRA_QUANTITY_WITHOUT_BONIFICATION);
                quantityUserWithoutBonification = args.getString(EXTRA_QUANTITY_USER_WITHOUT_BONIFICATION);
                percentageBonification = args.getString(EXTRA_PERCENTAGE_BONIFICATION);
                vehicleType = args.getString(EXTRA_VEHICLE_TYPE);
                tariffAutoStart = args.getString(EXTRA_TARIFF_AUTO_START);
                restartTariff = args.getString(EXTRA_RESTART_TARIFF);
                idServiceType = args.getString(EXTRA_ID_SERVICE_TYPE);
                typeOfServiceType = args.getString(EXTRA_TYPE_OF_SERVICE_TYPE);
                endParkingLiteral = args.getString(EXTRA_END_PARKING_LITERAL);
                underWheelLiteral = args.getString(EXTRA_UNDER_WHEEL_LITERAL);
                buttonStopLiteral = args.getString(EXTRA_BUTTON_STOP_LITERAL);
                buttonEndParkingLiteral = args.getString(EXTRA_BUTTON_END_PARKING_LITERAL);
                gpsLatitude = args.getString(EXTRA_GPS_LATITUDE);
                gpsLongitude = args.getString(EXTRA_GPS_LONGITUDE);
                serviceParkingVariableLabel = args.getString(EXTRA_SERVICE_PARKING_VARIABLE_LABEL);
                serviceParkingBaseLabel = args.getString(EXTRA_SERVICE_PARKING_BASE_LABEL);
                serviceParkingVariableQuantityLabel = args.getString(EXTRA_SERVICE_PARKING_VARIABLE_QUANTITY_LABEL);
                serviceParkingBaseQuantityLabel = args.getString(EXTRA_SERVICE_PARKING_BASE_QUANTITY_LABEL);
                creditCardPan = args.getString(EXTRA_CREDIT_CARD_PAN);
                creditCardType = args.getString(EXTRA_CREDIT_CARD_TYPE);
                receiptHeaderLabel = args.getString(EXTRA_HEADER_LABEL);
                parkingWarningLabel = args.getString(EXTRA_PARKING_WARNING);
                stop = args.getInt(EXTRA_STOP);
                refund = args.getInt(EXTRA_REFUND);
                extension = args.getInt(EXTRA_EXTENSION);
                cancel = args.getInt(EXTRA_CANCEL);
                userCanEditPlate = args.getInt(EXTRA_USER_CAN_EDIT_PLATE);
                operationId = args.getString(EXTRA_OPERATION_ID);
                // These two rows are written here and again at the start of fillView with the same
                // values.
                aq.id(R.id.zone_description).text(parkingSectorDescr);
                aq.id(R.id.tariff_description).text(tariffDescription);

                Gson gson = new Gson();
                // Gson returns null for a null JSON string, so a missing location extra leaves
                // location null, and the confirmation then goes out with no physical or selected
                // position.
                this.location = gson.fromJson(args.getString(EXTRA_CLOCATION), CLocation.class);
            }

        } else {
            // With no arguments the container path depends on the saved response, so without one
            // the screen goes back to the main menu and returns the view unfilled.
            if (response == null) {
                backToMainMenu();
                return view;
            }

            // The container supplies the user's current choices (plate, zone, tariff, time step,
            // space, street section and merchant mode), which are combined with the saved response
            // below.
            final ParkingParamsContainer container = new ParkingParamsContainer();

            plate = container.getPlateNumber();
            final QueryLoginCityResponse.Zone zone = container.getZone();
            // A null zone or tariff keeps the sector "3" or tariff "1" initial values and their
            // empty or null descriptions.
            if (zone != null) {
                parkingSector = String.valueOf(zone.getId());
                parkingSectorDescr = zone.getZoneDescription();
            }
            final QueryParkingTariffsResponse.Tariff tariff = container.getTariff();
            if (tariff != null) {
                tariffId = tariff.getId().toString();
                tariffDescription = tariff.getTariffDescription();
            }

            final QueryParkingOperationWithTimeStepsResponse.Step timeStep = container.getParkingTimeStep();
            vehicleType = container.getVehicleType();

            // Every money and time field comes from the chosen step; with no step, amount and time
            // keep 60 and the rest keep 0 or null.
            if (timeStep != null) {
                time = timeStep.getTime();
                quantityShopkeeperProfit = timeStep.quantityShopkeeperProfit;
                quantityShopkeeper = timeStep.quantityShopKeeper;
                timeBalanceUsed = timeStep.timeBalanceUsed;
                endDateTime = UiUtils.getDateTimeFromString(timeStep.getTariffDate());
                // The step's tariff date is used both as the displayed end time and as
                // stepEndDate, which is sent on confirmation.
                stepEndDate = timeStep.getTariffDate();
                amount = timeStep.getQuantity();
                userAmount = timeStep.getQuantityUser();
                fee = timeStep.getFee();
                vat = timeStep.getVat();
                total = timeStep.getTotal();
                subtotal = timeStep.getSubtotal();
                userTotal = timeStep.userTotal;
                quantityPlusVat = timeStep.getQuantityPlusVat();
                quantityFeePlusVat  = timeStep.getQuantityFeePlusVat();
                realq = timeStep.realQ;
                quantityWithoutBonification = timeStep.quantityWithoutBonification;
                quantityUserWithoutBonification = timeStep.quantityUserWithoutBonification;
                percentageBonification = timeStep.percentageBonification;
            }
            space = container.getSpaceCleanFullName();
            parkingSpaceId = container.getParkingSpace();
            parkingSpaceDescription = container.getParkingSpaceDescription();
            streetSection = container.getStreetSectionDescription();
            streetSectionId = container.getStreetSectionId();
            isMerchantOperation = container.isMerchantMode();
            postpay = container.getPostpay();
            // The start time comes from the response's initialDate, which is also kept as the raw
            // initialDate sent on confirmation.
            startDateTimeString = response.initialDate;
            startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
            initialDate = response.initialDate;
            coefficient = response.coefficient;
            cityCurrency = container.getCityCurrency();
            location = container.getLocation();
        }
        // Row labels come only from a saved response; in EXTENDABLE mode with no saved response
        // they stay null, and NO_FEE rendering does not use them.
        if (response != null) {
            feeName = response.serviceCostLbl;
            vatName = response.serviceVATLbl;
            feeVatName = response.serviceFeeVATLbl;
            totalName = response.totalAmountLabel;
            subtotalName = response.subtotalLabel;
            parkingName = response.serviceParkingLbl;
        }
        // Reset to 1 for every new view, before the tariff-visibility check in
        // detectCoordinatesAndDoRequest can lower it.
        iDismissInfo = 1;
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingSummaryInfoScreen.getName());
        // Must run after all fields and aq are set, since it only reads them.
        fillView();

        return view;
    }

    /**
     * Reports the summary screen each time the fragment resumes, in addition to the report made in
     * onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingSummaryInfoScreen.getName());
    }

    /**
     * Handles the return from 3DS card validation. Only RESULT_OK for the validation request code
     * repeats the confirmation, now with the 3DS details taken from the returned intent. A
     * cancelled validation does nothing here, and the confirmation flag was already set back to
     * true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {
            detectCoordinatesAndDoRequest(plate, parkingSector, parkingSpaceId, tariffId, amount,
                    time, postpay, timeBalanceUsed, realq, quantityWithoutBonification, location,
                    CreditCard3DSUtils.getThreeDSDetails(data));
        }
    }

    /**
     * Draws the common rows, then the rows for the layout type, then the total row and the button
     * text, and finally registers the click listener. The order matters: later writes to
     * zone_description and button_text replace earlier ones.
     */
    private void fillView() {
        aq.id(R.id.zone_description).text(parkingSectorDescr);
        aq.id(R.id.tariff_description).text(tariffDescription);
        aq.id(R.id.license_plate).text(plate);
        aq.id(R.id.start_time).text(UiUtils.formatTimeDate(startDateTime));
        aq.id(R.id.end_date_time).text(UiUtils.formatDateWithDayName(endDateTime));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDateTime));

        // EXTENDABLE changes the button to the increase text; the button-text block further down
        // keeps it.
        if (mode == Mode.EXTENDABLE) {
            aq.id(R.id.button_text).text(R.string.upsr_increase);
        }

        // DETAIL_FEE shows fee and VAT as separate rows, each with its server label, and hides
        // both bonification rows.
        if (type == LayoutType.DETAIL_FEE) {

            aq.id(R.id.service_amount_name).text(feeName);
            aq.id(R.id.service_amount).text(UiUtils.formatMoney(fee, cityCurrency));

            aq.id(R.id.vat_amount_name).text(vatName);
            aq.id(R.id.vat_amount).text(UiUtils.formatMoney(vat, cityCurrency));

            // Parking row in the form money/minutes; for example amount 60 and time 60 give the
            // formatted money of 60, a slash, and 60 minutes as formatted by UiUtils.
            String parkingTotalString = String.format("%s/%s", UiUtils.formatMoney(amount, cityCurrency),
                    UiUtils.formatMinutes(time));
            aq.id(R.id.time_amount).text(parkingTotalString);

            aq.id(R.id.linear_layout_tariff_bonification_base).gone();
            aq.id(R.id.linear_layout_tariff_bonification).gone();

        } else if (type == LayoutType.SUMMARY_FEE) {
            // SUMMARY_FEE shows no separate fee or VAT rows here; only the parking row, relabelled
            // with the subtotal name.
            aq.id(R.id.time_amount_name).text(subtotalName);

            String parkingTotalString = String.format("%s/%s", UiUtils.formatMoney(amount, cityCurrency),
                    UiUtils.formatMinutes(time));
            aq.id(R.id.time_amount).text(parkingTotalString);

            aq.id(R.id.linear_layout_tariff_bonification_base).gone();
            aq.id(R.id.linear_layout_tariff_bonification).gone();

        } else if (type == LayoutType.FEEWITHVAT) {
            // FEEWITHVAT merges fee and VAT into one row and hides the service row; for example
            // vat 21 and fee 100 are shown as the formatted money of 121.
            aq.id(R.id.time_amount_name).text(parkingName);

            String parkingTotalString = String.format("%s/%s", UiUtils.formatMoney(amount, cityCurrency),
                    UiUtils.formatMinutes(time));
            aq.id(R.id.time_amount).text(parkingTotalString);
            aq.id(R.id.vat_amount_name).text(feeVatName);
            aq.id(R.id.vat_amount).text(UiUtils.formatMoney(vat + fee, cityCurrency));
            aq.id(R.id.service_block).gone();

            aq.id(R.id.linear_layout_tariff_bonification_base).gone();
            aq.id(R.id.linear_layout_tariff_bonification).gone();

        } else if (type == LayoutType.VATFEEPLUS) {

            // VATFEEPLUS shows the amounts the server already combined (quantityPlusVat and
            // quantityFeePlusVat) instead of adding the parts here.
            aq.id(R.id.time_amount_name).text(parkingName);
            aq.id(R.id.vat_amount_name).text(feeVatName);

            String parkingTotalString = String.format("%s/%s", UiUtils.formatMoney(quantityPlusVat, cityCurrency),
                    UiUtils.formatMinutes(time));
            aq.id(R.id.time_amount).text(parkingTotalString);
            aq.id(R.id.vat_amount).text(UiUtils.formatMoney(quantityFeePlusVat, cityCurrency));
            aq.id(R.id.service_block).gone();

            aq.id(R.id.linear_layout_tariff_bonification_base).gone();
            aq.id(R.id.linear_layout_tariff_bonification).gone();

        } else if (type == LayoutType.BONIFICATION) {

            // BONIFICATION hides the VAT block but fills the service row with the fee-plus-VAT
            // amount, and shows base price, bonus and percentage rows.
            aq.id(R.id.vat_block).gone();

            aq.id(R.id.time_amount_name).text(parkingName);
            aq.id(R.id.vat_amount_name).text(vatName);
            aq.id(R.id.vat_amount).text(UiUtils.formatMoney(vat, cityCurrency));

            aq.id(R.id.service_amount_name).text(feeVatName);
            aq.id(R.id.service_amount).text(UiUtils.formatMoney(quantityFeePlusVat, cityCurrency));

            String strParkingTotal = UiUtils.formatMoney(amount, cityCurrency);

            aq.id(R.id.time_amount).text(strParkingTotal);

            // An empty base quantity counts as 0, so the whole amount is shown as bonus. For
            // example amount 120 and base "100" give a bonus of 20, while base "150" gives -30. A
            // non-numeric base throws NumberFormatException.
            int parkingBaseTotal = 0;
            if (!TextUtils.isEmpty(quantityWithoutBonification))
                parkingBaseTotal = Integer.parseInt(quantityWithoutBonification);

            bonus = amount - parkingBaseTotal;

            aq.id(R.id.tariff_bonification_base_amount).text(UiUtils.formatMoney(parkingBaseTotal, cityCurrency));
            aq.id(R.id.tariff_bonification_amount).text(UiUtils.formatMoney(bonus, cityCurrency));


            // The percentage is read as a factor. "1.2" gives 1.2 × 100 − 100 = 20, a surcharge;
            // "0.8" gives −20, a reduction. An empty value gives 0 × 100 − 100 = −100.
            float percentage = !TextUtils.isEmpty(percentageBonification) ? Float.parseFloat(percentageBonification) : 0;
            float bonusPercentage = (percentage * 100) - 100;

            String bonusString = "";

            // Zero counts as a reduction, so a factor of exactly 1 gives the reduction text with
            // 0%.
            if (bonusPercentage <= 0) {
                bonusString = getString(R.string.upps_bonification_reduction);
            } else {
                bonusString = getString(R.string.upps_bonification_surcharge);
            }

            // Formats in the user's locale with at most two decimals and no forced decimals, so
            // 20.0 prints as 20 and 12.345 as 12.35 (the decimal separator depends on the locale).
            NumberFormat nf = NumberFormat.getInstance(UserLoginInformationSaver.getInstance().getUserLocale());
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(0);

            // The vehicle type goes into the text only when present; the two string resources take
            // two and three format arguments respectively.
            if (TextUtils.isEmpty(vehicleType))
                bonificationName = String.format(getString(R.string.upps_bonification_without_vehicle), bonusString, nf.format(bonusPercentage) + "%");
            else
                bonificationName = String.format(getString(R.string.upps_bonification), bonusString, nf.format(bonusPercentage) + "%", vehicleType);

            aq.id(R.id.textView_percentage_bonification).text(bonificationName);

        } else {
            // NO_FEE and any other type only hide the bonification rows.
            aq.id(R.id.linear_layout_tariff_bonification_base).gone();
            aq.id(R.id.linear_layout_tariff_bonification).gone();
        }

        // For the five fee layouts the total row uses the server's total label and both totals,
        // and the coefficient row depends on the saved response's coefficient. These layouts are
        // reached only in SUMMARY mode, where a saved response was present.
        if (type == LayoutType.DETAIL_FEE || type == LayoutType.SUMMARY_FEE || type == LayoutType.FEEWITHVAT
                || type == LayoutType.VATFEEPLUS || type == LayoutType.BONIFICATION) {

            // With a coefficient, the tariff amount row shows it as text; without one, the whole
            // coefficient row is hidden.
            if (response.coefficient != null) {
                aq.id(R.id.tariff_description).text(tariffDescription);

                aq.id(R.id.tariff_amount).text(response.coefficient);
            } else {
                aq.id(R.id.coefficient_info).gone();
            }

            aq.id(R.id.total_amount_name).text(totalName);

            // Passes both userTotal and total to the money formatter, which decides how the pair
            // is shown.
            aq.id(R.id.total_amount).text(UiUtils.formatMoney(userTotal, total, cityCurrency));

        } else {
            // Whether the pollution row is shown depends on the coefficient field, which only the
            // container path sets; its text comes from the saved response.
            if (coefficient != null) {
                aq.id(R.id.pollution_description).text(response.coefficient);
            } else {
                aq.id(R.id.pollution_layout).gone();
            }

            // Total row in the form money/minutes built from userAmount and amount; for example
            // the JSON path gives userAmount 0 with the details' quantity.
            String parkingTotalString = String.format("%s/%s", UiUtils.formatMoney(userAmount, amount, cityCurrency),
                    UiUtils.formatMinutes(time));
            aq.id(R.id.total_amount).text(parkingTotalString);
        }

        // A non-null space replaces the zone description drawn at the top of this method.
        if (space != null) {
            aq.id(R.id.zone_description).text(space);
        }

        // Merchant operations show continue; the button-text block below keeps this over the pay
        // text.
        if (isMerchantOperation) {
            aq.id(R.id.button_text).text(R.string.continu);
        }

        // This runs after the EXTENDABLE and merchant button texts and keeps them when either one
        // applies. Otherwise a total of -1 or below shows continue, while zero or more shows the
        // pay text with both totals.
        if (mode == Mode.EXTENDABLE || isMerchantOperation) {
            // keep the increase or merchant label set above
        } else if (total > -1) {
            aq.id(R.id.button_text).text(String.format(getString(R.string.upps_pay),
                    UiUtils.formatMoneyWithSlash(userTotal, total, cityCurrency)));
        } else {
            aq.id(R.id.button_text).text(getString(R.string.continu));
        }

        // All clickable views share one listener, which branches on the view id.
        aq.id(R.id.btn_back).clicked(buttonsListener);
        aq.id(R.id.btn_confirm).clicked(buttonsListener);
        aq.id(R.id.btn_exit).clicked(buttonsListener);
        aq.id(R.id.btn_menu).clicked(buttonsListener);
        aq.id(R.id.coefficient_info).clicked(buttonsListener);
    }

    /**
     * Routes taps by view id. Each branch casts the host activity to FragmentsSwitcher, so the
     * fragment must be hosted by an activity that implements it.
     */
    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (viewId == R.id.btn_confirm) {
                // The action depends on mode, not on the layout type.
                switch (mode) {
                    case SUMMARY:
                        // Merchant operations skip the server confirmation and call the
                        // goToMerchantSummary hook instead.
                        if (isMerchantOperation)
                            goToMerchantSummary();
                        else {
                            // Sends the current fields without 3DS details; the static guard there
                            // stops repeated taps while a request is pending.
                            detectCoordinatesAndDoRequest(plate, parkingSector, parkingSpaceId,
                                    tariffId, amount, time, postpay, timeBalanceUsed, realq,
                                    quantityWithoutBonification, location);
                        }
                        break;
                    case EXTENDABLE:
                        // Extension flow: it queries the time steps again, starting from now, and
                        // on success moves to time selection with the same details.
                        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query),
                                getActivity());
                        // A local initialDate hides the field; the same timestamp is sent in the
                        // query and passed to the next fragment's arguments.
                        final DateTime initialDate = DateTime.now();
                        IntegraCommonApiClient client = new IntegraApiClient(getActivity());
                        // Sector, tariff, street section and space identify the existing parking;
                        // the null arguments are left to the client.
                        client.queryParkingOperationWithTimeSteps(initialDate, plate, parkingSector, tariffId,
                                streetSectionId, parkingSpaceId, null, null, null, null, isMerchantOperation,
                                null, null, null, null,
                                new IntegraBaseApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
                                    @Override
                                    public void callback(QueryParkingOperationWithTimeStepsResponse response) {
                                        // Skips all UI work if the fragment was detached while the
                                        // request was in flight, since getString and getActivity
                                        // need an attached fragment.
                                        if (isAdded()) {
                                            // The server message takes precedence; the error text
                                            // mapped from the result code is used only when the
                                            // message is empty.
                                            String message = response.message;
                                            String errorMsg = getString(UiUtils.getErrorMessageId(response.result));
                                            if (TextUtils.isEmpty(message)) {
                                                message = errorMsg;
                                            }

                                            aq.dismiss(pd);
                                            // Only result 1 moves on; -85 and every other code
                                            // show the message as a toast and stay on this screen.
                                            switch (response.result) {
                                                case 1:
                                                    if (!TextUtils.isEmpty(response.messageDetail)) {
                                                        Toast.showToast(getActivity(), response.messageDetail);
                                                    }
                                                    // Stored in the static field so the next fragment,
                                                    // and any later onCreateView here, can read the
                                                    // reply.
                                                    QueryParkingOperationWithTimeStepsResponse.savedResponse = response;

                                                    // When the reply asks for its charges notice before
                                                    // confirmation and has text for it, that text is
                                                    // shown as a toast before the screen switches.
                                                    if (
                                                            (response.NoticeChargesNow == (Enums.eNoticeChargesNowBehaviour.ShowBeforeConfirm).getValue())
                                                                    && (!TextUtils.isEmpty(response.NoticeChargesNowLiteral))
                                                            ) {
                                                        reportError(response.NoticeChargesNowLiteral);
                                                    }

                                                    // The time selection fragment gets the parking
                                                    // details, the city and the query start time through
                                                    // its own fillArgs.
                                                    UserParkSelectTimeFragment fragment = new UserParkSelectTimeFragment();
                                                    fragment.setArguments(UserParkSelectTimeBaseFragment.fillArgs(
                                                            parkingDetails, cityId, initialDate));
                                                    ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
                                                    break;
                                                case -85:
                                                    reportError(message);
                                                    break;
                                                default:
                                                    reportError(message);
                                                    break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void error() {
                                        if (isAdded()) {
                                            aq.dismiss(pd);
                                            reportError(R.string.error_server);
                                        }
                                    }
                                });
                        break;
                }
            } else if (viewId == R.id.btn_exit) {
                // Exit closes the host activity rather than moving between fragments.
                getActivity().finish();
            } else if (viewId == R.id.btn_menu) {
                backToMainMenu();
            }
        }
    };

    /**
     * Replaces this screen with the success message fragment; the operation id it receives is not
     * used to build the screen.
     */
    private void fillReceipt(String operationId) {
        ((FragmentsSwitcher) getActivity()).switchFragment(
                CustomMessageFragment.getFragment(null, R.string.parking_success, R.drawable.ic_success), false);
    }

    /**
     * Shown for result -35 with a fixed expired-operation message and the retry-or-menu choice.
     */
    private void showExpiredOperationDialog() {
        String message = getString(R.string.error_operation_expired);
        showRetryOperationDialog(message);
    }

    /**
     * Shown for result -104. An empty server message is replaced by the text mapped from the
     * result code.
     */
    private void showParkingWithTicketOpenDialog(String message, int responseResult) {
        if (TextUtils.isEmpty(message)) {
            message = getString(UiUtils.getErrorMessageId(responseResult));
        }
        showRetryOperationDialog(message);
    }

    /**
     * Not cancelable, so the user must pick retry or menu. Retry returns to the back-stack marker
     * "parkingContainer"; menu goes home.
     */
    private void showRetryOperationDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setCancelable(false);

        builder.setPositiveButton(R.string.repeat_last_operation, (dialog, id) -> {
            dialog.cancel();
            FragmentActivity activity = getActivity();
            // The dialog can outlive the fragment's attachment, so a button tap with no activity
            // does nothing.
            if (activity != null) {
                ((FragmentsSwitcher) activity).backToMarker("parkingContainer");
            }
        });

        builder.setNegativeButton(R.string.menu, (dialog, id) -> {
            dialog.cancel();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((FragmentsSwitcher) activity).gotoHome();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Like the retry dialog, but retry pops one step back and the retry button is optional; the
     * menu button always goes home.
     */
    private void showDialog(int message, boolean showRetry) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setCancelable(false);

        if (showRetry)
            builder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    ((FragmentsSwitcher) getActivity()).back();
                }

            });
        builder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                backToMainMenu();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Goes home through the host's FragmentsSwitcher. It is called from onCreateView when there is
     * nothing to show, and from the menu button and confirmation errors.
     */
    private void backToMainMenu() {
        ((FragmentsSwitcher) getActivity()).gotoHome();
    }

    /**
     * Implement this in subclasses
     */
    public void goToMerchantSummary() {

    }

    /**
     * Hook for subclasses, called after a successful confirmation once the plate and balance are
     * saved and before the receipt is shown; empty here.
     */
    public void doWorkAfterConfirmParkingOperation() {

    }

    /**
     * Overloads: this one shows a string resource, the next one a ready-made message.
     */
    private void reportError(final int message) {
        Toast.showToast(getActivity(), message);
    }

    private void reportError(final String message) {
        Toast.showToast(getActivity(), message);
    }

    /**
     * Entry point without 3DS details. It passes the tariffId and realq fields on, together with
     * the other arguments, and null for the 3DS details.
     */
    private void detectCoordinatesAndDoRequest(final String plate, final String parkingSector, final String parkingSpace,
                                               final String tariffType, final int amount,
                                               final int time, final int postpay, final int timeBalanceUsed,
                                               final int realq, final String quantityWithoutBonification,
                                               final CLocation location) {
        detectCoordinatesAndDoRequest(plate, parkingSector, parkingSpace,
                tariffId, amount, time, postpay, timeBalanceUsed, this.realq, quantityWithoutBonification,
                location, null);
    }

    /**
     * Turns the CLocation into physical and selected positions and sends the confirmation, doing
     * nothing while the static guard is false.
     */
    private void detectCoordinatesAndDoRequest(final String plate, final String parkingSector, final String parkingSpace,
                                               final String tariffType, final int amount,
                                               final int time, final int postpay, final int timeBalanceUsed,
                                               final int realq, final String quantityWithoutBonification,
                                               final CLocation location, ThreeDSDetails threeDSDetails) {
        if (isParkingConfirmationEnabled) {
            // The guard is cleared before the request starts; the reply callback sets it back to
            // true for every non-success result.
            isParkingConfirmationEnabled = false;
            // If the account does not show tariff info, the server is told the info was not seen
            // by the user.
            if (!UserAccountSaver.getInstance().getTariffInfoIsVisible()) {
                iDismissInfo = 0;
            }
            Location physicalLocation = null;
            Location selLocation = null;
            boolean selLocationSet = false;
            // The selected position is passed only when the user set one, and the flag is sent
            // along so the server can tell the two cases apart. A null CLocation sends no
            // positions and false.
            if (location != null) {
                physicalLocation = location.getPhyLocation();
                selLocationSet = location.getIsselPositionSet();
                if (location.getIsselPositionSet()) {
                    selLocation = location.getSelLocation();
                }
            }
            // fee, vat, total, space and streetSectionId come from the fields, not from
            // parameters.
            confirmParkingOperation(plate, parkingSector, tariffType, space, parkingSpace, streetSectionId,
                    amount, fee, vat, total, time, postpay, timeBalanceUsed, realq, physicalLocation,
                    selLocation, selLocationSet, iDismissInfo, quantityWithoutBonification, threeDSDetails);
        }
    }

    /**
     * Sends the confirmation with the amounts, dates, positions and 3DS details, then handles the
     * reply by result code. Result 1 saves the plate and balance and shows the receipt; result 3
     * starts card validation; -35 and -104 offer a retry; any other code shows a toast.
     */
    private void confirmParkingOperation(final String plate, final String parkingSector, final String tariffType,
                                         final String space, final String parkingSpace, final String streetSectionId,
                                         final int amount, final int fee, final int vat, final int total, final int time,
                                         final int postpay, final int timeBalanceUsed,
                                         final int realq, final Location physicalLocation, final Location selLocation,
                                         final boolean selLocationSet,
                                         final int iInfoVisibleForUser, final String quantityWithoutBonification,
                                         final ThreeDSDetails threeDSDetails) {
        // The activity is captured now so the callbacks use the same host even when they run
        // later.
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
        // A third position, the app's current location fix, is read when confirming and sent
        // alongside the physical and selected ones.
        final Location applicationLocation = LocationSmartManager.getInstance().getLocation();

        client.confirmParkingOperation(plate, parkingSector, tariffType, space, parkingSpace, streetSectionId, amount,
                fee, vat, total, time, postpay, timeBalanceUsed, realq, initialDate, stepEndDate, physicalLocation,
                selLocation, applicationLocation, selLocationSet, iInfoVisibleForUser, isMerchantOperation, quantityWithoutBonification, threeDSDetails, null,
                new IntegraBaseApiClient.ApiCallback<ConfirmParkingOperationResponse>() {
                    public void callback(ConfirmParkingOperationResponse response) {
                        if (isAdded()) {
                            // On success the plate is remembered and the balances are updated
                            // before the subclass hook and the receipt screen.
                            if (response.result == 1) {
                                PlateNumbersManager.getInstance(getActivity()).saveLastPlateNumber(plate);
                                UserModel.single().adjustBalance(response.newBalance, response.newTimeBalance);
                                doWorkAfterConfirmParkingOperation();
                                fillReceipt(response.operationId);
                            } else if (response.result == 3) {
                                // Validation is started with this fragment as the result target,
                                // so its outcome arrives in onActivityResult.
                                CreditCard3DSUtils.doThreeDSValidationCall(response.ThreeDSURL,
                                        response.ccProvider, UserParkSummaryIncreaseBaseFragment.this);
                                // the confirmation is repeated with the 3DS details once the validation returns
                                isParkingConfirmationEnabled = true;
                            } else if (response.result == -35) {
                                // Expired operation: it offers to return to the parking container
                                // or go home.
                                showExpiredOperationDialog();
                                isParkingConfirmationEnabled = true;
                            } else if (response.result == -104) {
                                // Passes the result code so an empty message can fall back to its
                                // mapped text.
                                showParkingWithTicketOpenDialog(response.message, response.result);
                                isParkingConfirmationEnabled = true;
                            } else {
                                // Any other code shows the server message, or the text mapped from
                                // the code when the message is empty.
                                String message = response.message;
                                if (TextUtils.isEmpty(message)) {
                                    message = activity.getString(UiUtils.getErrorMessageId(response.result));
                                }
                                Toast.showToast(activity, message);
                                isParkingConfirmationEnabled = true;
                            }
                            // Dismissed after every result branch, including the one that starts
                            // card validation.
                            aq.dismiss(pd);
                            // Warnings attached to the reply are shown whatever the result code
                            // was.
                            if (response.userWarnings != null) {
                                UserLoginBaseFragment.showUserWarnings(response.userWarnings, activity);
                            }
                        }
                    }

                    // A transport failure shows the server error and returns to the main menu
                    // instead of staying on the summary.
                    public void error() {
                        if (isAdded()) {
                            Toast.showToast(activity, R.string.error_server);
                            aq.dismiss(pd);
                            backToMainMenu();
                        }
                    }
                });
    }
}
