/*
 * Shows the time-selection screen for a parking operation and sends the chosen time step to the
 * server. One of the fillArgs overloads builds the arguments, onCreateView reads them, and
 * onActivityCreated calls doRequest. doRequest takes the tariff steps from the shared
 * QueryParkingOperationWithTimeStepsResponse.savedResponse, sets up the seek bar and the increment
 * buttons, and picks a starting step. Moving the bar or pressing a button changes selectedStep,
 * and the seek bar listener redraws the end time, the receipt and the confirm button. Confirming
 * stores the step in the ParkingParamsContainer and then either opens the merchant summary or goes
 * through detectCoordinatesAndDoRequest to confirmParkingOperation, whose success path may poll
 * refreshParkingOperations before saveParkingOperationsAndGoToSuccess.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.ConfirmParkingOperationCommonResponse;
import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryOperationListResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class UserParkSelectTimeBaseFragment extends BaseFragment {

    /**
     * Bundle keys shared by the fillArgs overloads and onCreateView. A value must be read back
     * with the same key and type: EXTRA_CITY_ID, EXTRA_PAYED_TIME and EXTRA_TARIFF_BEHAVIOUR are
     * written as ints, and the other keys used here as strings.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_STREET_SECTION = "streetSection";
    public static final String EXTRA_STREET_SECTION_ID = "streetSectionId";
    public static final String EXTRA_TARIFF_DESC = "tariffDesc";
    public static final String EXTRA_TARIFF_BEHAVIOUR = "tariffBehaviour";
    public static final String EXTRA_TARIFF_TYPE = "tariffType";
    public static final String EXTRA_PARKING_SPACE_DESCRIPTION = "parkingSpaceDescription";
    public static final String EXTRA_PARKING_SPACE = "parkingSpace";
    public static final String EXTRA_PARKING_SECTOR = "parkingSector";
    public static final String EXTRA_PLATE = "plate";
    public static final String EXTRA_MESSAGE_BODY = "text1";
    public static final String EXTRA_CITY_ID = "cityId";
    public static final String EXTRA_PAYED_TIME = "payedTime";
    public static final String EXTRA_END_TIME_MILLIS = "endTimeMillis";
    /**
     * These start as empty strings, but onCreateView replaces them with Bundle.getString results,
     * which are null for any key the chosen fillArgs overload did not write.
     */
    private String plate = "";
    private String parkingSector = "";
    private String parkingSpace = "";
    private String parkingSpaceDescription = "";
    private String tariffType = "";
    private String tariffDesc = "";
    private String streetSectionId = "";
    private String streetSectionDescription = "";
    private int tariffBehaviour = 0;
    /**
     * Number of current-operation queries made after a confirm whose user parks fail
     * receivedUserParksAreOk, before the response is saved anyway.
     */
    private static final int MAX_GET_PARKING_OPERATIONS_REFRESH = 3;

    private static String TAG = "UserParkSelectTimeFragment";

    // View
    private Activity mActivity;
    private AQuery aq;
    /**
     * Span from the selected step's tariff date to the last step's tariff date. It is null when
     * that start falls after the end.
     */
    private Interval interval;
    private SeekBar timeBar;
    private TextView minTime_txt, maxTime_txt, endTime_txt,
            endDate_txt, amount_txt;

    private String bonificationName;

    private ToggleButton button_plus_first;
    private ToggleButton button_plus_second;
    private ToggleButton button_plus_third;
    private ToggleButton button_plus_four;
    private ToggleButton button_plus_five;
    private ToggleButton button_plus_six;

    // Data
    private boolean timeIn24format;

    private String initialDateStr;
    private DateTime initialDate;
    /**
     * Tariff steps of the chosen tariff. When there is more than one step, the seek bar's progress
     * is used directly as an index into this list.
     */
    private List<QueryParkingOperationWithTimeStepsResponse.Step> steps;
    /**
     * Button definitions from the saved response. Each increment button's tag is its index in this
     * list.
     */
    private List<QueryParkingOperationWithTimeStepsResponse.ButtonData> mButtonList;
    private String zoneSectorDescription;
    private String cityCurrency;
    private String mConfirmButtonText;
    /**
     * Time of the selected step, in the same unit as Step.getTime. The plus-button logic adds a
     * button's min to it before searching for a matching step.
     */
    private int selectedAmount = 0;
    /**
     * Index into steps of the step that is shown and that confirm sends.
     */
    private int selectedStep = 0;
    /**
     * False when steps has one entry. In that case the bar is disabled and step 0 is always shown.
     */
    private boolean moreThenOneStep;
    private int cityId = 0;
    private String mEndTime = "";
    /**
     * Rebuilt from the "params_container" JSON in the arguments. It carries the query date,
     * location, tariff and auto-select amount, and confirmStep stores the chosen step in it.
     * doRequest and confirm use it, so arguments for a usable screen must include it.
     */
    private ParkingParamsContainer mParkingParamsContainer = null;

    /**
     * Builds arguments from parking details. The container holds only the query tariff date and is
     * serialized to JSON with Gson so it travels as a string, which onCreateView parses back. No
     * tariff behaviour is written, so onCreateView falls back to SelectTimeWithSlider.
     */
    public static Bundle fillArgs(ParkingDetails parkingDetails, int cityId, DateTime queryTariffDate){
        Bundle arg = new Bundle();

        ParkingParamsContainer container = new ParkingParamsContainer();
        container.setQueryTariffDate(queryTariffDate);
        arg.putString("params_container", new Gson().toJson(container));

        arg.putString(EXTRA_PLATE, parkingDetails.plate);
        arg.putString(EXTRA_PARKING_SECTOR, parkingDetails.parkingSector);
        arg.putString(EXTRA_PARKING_SPACE, parkingDetails.parkingSpace);
        arg.putString(EXTRA_PARKING_SPACE_DESCRIPTION, parkingDetails.parkingSpaceDescription);
        arg.putString(EXTRA_TARIFF_TYPE, parkingDetails.tariffType);
        arg.putString(EXTRA_TARIFF_DESC, parkingDetails.tariffDesc);
        arg.putString(EXTRA_STREET_SECTION, parkingDetails.streetSection);
        arg.putString(EXTRA_STREET_SECTION_ID, parkingDetails.streetSectionId);
        arg.putInt(EXTRA_PAYED_TIME, parkingDetails.payedTime);
        arg.putInt(EXTRA_CITY_ID, cityId);

        return arg;
    }

    /**
     * Builds the same keys from an existing user operation. The operation's tariffId goes under
     * EXTRA_TARIFF_TYPE, which doRequest parses as an integer, and its tariffType goes under
     * EXTRA_TARIFF_DESC.
     */
    public static Bundle fillArgs(QueryOperationListResponse.UserOperation userOperation, int cityId,
                                  DateTime queryTariffDate){
        Bundle arg = new Bundle();

        ParkingParamsContainer container = new ParkingParamsContainer();
        container.setQueryTariffDate(queryTariffDate);
        arg.putString("params_container", new Gson().toJson(container));

        arg.putString(EXTRA_PLATE, userOperation.plate);
        arg.putString(EXTRA_PARKING_SECTOR, userOperation.zoneId);
        arg.putString(EXTRA_PARKING_SPACE, userOperation.getParkingSpaceIds());
        arg.putString(EXTRA_PARKING_SPACE_DESCRIPTION, userOperation.getParkingSpacesDescription());
        arg.putString(EXTRA_TARIFF_TYPE, userOperation.tariffId);
        arg.putString(EXTRA_TARIFF_DESC, userOperation.tariffType);
        arg.putString(EXTRA_STREET_SECTION, userOperation.streetSection);
        arg.putString(EXTRA_STREET_SECTION_ID, userOperation.streetSectionId);
        arg.putInt(EXTRA_PAYED_TIME, userOperation.time);
        arg.putInt(EXTRA_CITY_ID, cityId);

        return arg;
    }

    /**
     * Builds arguments from a complete container, so its location, tariff and auto-select amount
     * reach the screen unchanged. No city id or payed time is written, so onCreateView reads
     * cityId as 0. This is the only overload that sets the tariff behaviour.
     */
    public static Bundle fillArgs(ParkingParamsContainer container, String tariffType, String tariffDesc, int tariffBehaviour){
        Bundle arg = new Bundle();

        arg.putString("params_container", new Gson().toJson(container));

        arg.putString(EXTRA_PLATE, container.getPlateNumber());
        arg.putString(EXTRA_TARIFF_TYPE, tariffType);
        arg.putString(EXTRA_TARIFF_DESC, tariffDesc);
        arg.putString(EXTRA_STREET_SECTION, container.getStreetSectionDescription());
        arg.putString(EXTRA_STREET_SECTION_ID, container.getStreetSectionId());
        arg.putInt(EXTRA_TARIFF_BEHAVIOUR, tariffBehaviour);

        QueryLoginCityResponse.Zone zone = container.getZone();
        // The sector is written only when a zone is set. Otherwise parkingSector is read back as
        // null, and getZoneSectorDescription returns an empty string for it.
        if(zone != null) {
            arg.putString(EXTRA_PARKING_SECTOR, String.valueOf(zone.getId()));
        }

        arg.putString(EXTRA_PARKING_SPACE, container.getParkingSpace());
        arg.putString(EXTRA_PARKING_SPACE_DESCRIPTION, container.getParkingSpaceDescription());

        return arg;
    }


    /**
     * Null modifiers give an empty list rather than null. Each of the three helpers maps one field
     * of ModifierData in list order, so index i of the description, remark and value lists always
     * refers to the same modifier.
     */
    public static ArrayList<String> getModifierListAsStringArray(QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers) {
        if (modifiers != null) {
            return getModifierListAsStringArray(modifiers.modifierList);
        } else {
            return getModifierListAsStringArray(new ArrayList<>());
        }
    }

    /**
     * A null list also gives an empty result. A null description inside a ModifierData is copied
     * through as a null entry.
     */
    public static ArrayList<String> getModifierListAsStringArray(List<QueryParkingOperationWithTimeStepsResponse.ModifierData> modifierList) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (modifierList != null) {
            for (QueryParkingOperationWithTimeStepsResponse.ModifierData modifierData : modifierList) {
                arrayList.add(modifierData.description);
            }
        }
        return arrayList;
    }

    public static ArrayList<String> getModifierRemarkListAsStringArray(QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers) {
        if (modifiers != null) {
            return getModifierRemarkListAsStringArray(modifiers.modifierList);
        } else {
            return getModifierRemarkListAsStringArray(new ArrayList<>());
        }
    }

    /**
     * Like the description helper, but it collects the remark field, keeping the same order and
     * the same null handling.
     */
    public static ArrayList<String> getModifierRemarkListAsStringArray(List<QueryParkingOperationWithTimeStepsResponse.ModifierData> modifierList) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (modifierList != null) {
            for (QueryParkingOperationWithTimeStepsResponse.ModifierData modifierData : modifierList) {
                arrayList.add(modifierData.remark);
            }
        }
        return arrayList;
    }

    public static ArrayList<String> getModifierValueListAsStringArray(QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers) {
        if (modifiers != null) {
            return getModifierValueListAsStringArray(modifiers.modifierList);
        } else {
            return getModifierValueListAsStringArray(new ArrayList<>());
        }
    }

    /**
     * Collects the value field in list order, so it lines up with the description and remark lists
     * built from the same modifiers.
     */
    public static ArrayList<String> getModifierValueListAsStringArray(List<QueryParkingOperationWithTimeStepsResponse.ModifierData> modifierList) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (modifierList != null) {
            for (QueryParkingOperationWithTimeStepsResponse.ModifierData modifierData : modifierList) {
                arrayList.add(modifierData.value);
            }
        }
        return arrayList;
    }

    /**
     * Sends the confirm request under a progress dialog and routes the reply by result code; it
     * returns without any request when activity is null. On 1 it saves the plate, updates the
     * balances and settles the end date. It then either saves and goes to success or, when
     * receivedUserParksAreOk rejects the parks, hands the response and the open dialog to
     * refreshParkingOperations. Codes 3, -35 and -104 lead to 3DS validation, the
     * expired-operation dialog and the retry dialog. Any other code shows the server message, or
     * the text mapped from the code when the message is empty.
     */
    public static void confirmParkingOperation(final String plate, String parkingSector, String tariff, String space, String parkingSpace, String streetSectionId, final int quantity, final int fee, final int vat, final int total, int time, int postpay, int timeBalanceUsed, int realQ, String operationStartDate, String tariffDateEndDate, final Location phyLocation, final Location selLocation, final boolean isSelPositionSet, int tariffInfoVisible, String quantityWithoutBonification, final QueryParkingOperationWithTimeStepsResponse.Step step, ThreeDSDetails threeDSDetails, ParkeaP2CDetails parkeaP2CDetails, final ParkingParamsContainer container, final Fragment fragment, final Activity activity) {
        if (activity == null) {
            return;
        }
        // The dialog is shown before the request starts and is dismissed in the callback, or later
        // along the refresh path.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        pd.setOwnerActivity(activity);

        // The central location is read from the location manager at call time, separately from the
        // physical and selected locations, which come from the container.
        final Location centralLocation = LocationSmartManager.getInstance().getLocation();
        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.confirmParkingOperation(plate, parkingSector, tariff, space, parkingSpace,
                streetSectionId, quantity, fee, vat, total, time, postpay, timeBalanceUsed, realQ,
                operationStartDate, tariffDateEndDate, phyLocation, selLocation,
                centralLocation, isSelPositionSet, tariffInfoVisible, container.isMerchantMode(),
                quantityWithoutBonification, threeDSDetails, parkeaP2CDetails, new IntegraBaseApiClient.ApiCallback<ConfirmParkingOperationResponse>() {
                    @Override
                    public void callback(ConfirmParkingOperationResponse response) {

                        if (response.result == 1) {
                            PlateNumbersManager.getInstance(activity).saveLastPlateNumber(plate);
                            UserModel.single().adjustBalance(response.newBalance, response.newTimeBalance);

                            // A non-empty server end time replaces the step's tariffDate.
                            // Otherwise the response takes the locally known end date, so
                            // goToSuccess receives the server value when there is one and
                            // tariffDateEndDate when there is not.
                            if (!TextUtils.isEmpty(response.newEndDateTime)) {
                                step.tariffDate = response.newEndDateTime;
                            } else {
                                response.newEndDateTime = tariffDateEndDate;
                            }

                            boolean userParksAreOk = UserParkSelectTimeFragment.receivedUserParksAreOk(response.userParks, activity);
                            if (!userParksAreOk) {
                                // The return skips the dismiss below, so the progress dialog stays
                                // up while the operations are polled.
                                refreshParkingOperations(plate, response, pd, fragment, activity);
                                return;
                            } else {
                                saveParkingOperationsAndGoToSuccess(plate, response, pd, activity);
                            }
                        } else if (response.result == 3) {
                            // Result 3 starts card validation for the fragment. A successful
                            // validation comes back through onActivityResult, which confirms again
                            // with the 3DS details.
                            CreditCard3DSUtils.doThreeDSValidationCall(response.ThreeDSURL, response.ccProvider, fragment);
                        } else if (response.result == -35) {
                            showExpiredOperationDialog(activity);
                        } else if (response.result == -104) {
                            showOperationWithTicketOpen(response.message, response.result, activity);
                        } else {
                            String message = response.message;
                            if (TextUtils.isEmpty(message)) {
                                message = activity.getString(UiUtils.getErrorMessageId(response.result));
                            }
                            Toast.showToast(activity, message);
                        }
                        // Reached for every result except the polling case. The dialog is
                        // dismissed only while the activity is alive and the fragment attached.
                        if (pd != null && !activity.isFinishing() && fragment != null && fragment.isAdded()) {
                            pd.dismiss();
                        }
                    }

                    @Override
                    public void error() {
                        if (pd != null && !activity.isFinishing() && fragment != null && fragment.isAdded()) {
                            pd.dismiss();
                        }
                        Toast.showToast(activity, R.string.error_server);
                        backToMainMenu(activity);
                    }
                }
        );
    }

    /**
     * Starts polling with the full budget of MAX_GET_PARKING_OPERATIONS_REFRESH attempts.
     */
    private static void refreshParkingOperations(final String plate, final ConfirmParkingOperationResponse response, ProgressWindowDialog pd, final Fragment fragment, final Activity activity) {
        refreshParkingOperations(plate, response, pd, MAX_GET_PARKING_OPERATIONS_REFRESH, fragment, activity);
    }

    /**
     * Each attempt waits 5 seconds on a Handler, then queries the current operations with a
     * ParkingOperationsRefreshCallback that carries the same numRefresh. That callback calls back
     * here with one less after any rejection or failure. At zero or below, the response is saved
     * with whatever userParks it holds, so a start of 3 gives three queries about 5 s apart before
     * it gives up.
     */
    static void refreshParkingOperations(final String plate, final ConfirmParkingOperationResponse response, final ProgressWindowDialog pd, final int numRefresh, final Fragment fragment, final Activity activity) {
        if (numRefresh <= 0) {
            saveParkingOperationsAndGoToSuccess(plate, response, pd, activity);
        } else {
            final Handler mHandler = new Handler();
            Runnable mRunner = new Runnable() {
                @Override
                public void run() {
                    IntegraApiClient apiClient = new IntegraApiClient(activity);
                    apiClient.queryCurrentParkingOperations(new ParkingOperationsRefreshCallback(response, activity, plate, pd, fragment, numRefresh));
                }
            };
            mHandler.postDelayed(mRunner, 5 * 1000);
        }
    }


    /**
     * Runs the finishing steps in a fixed order: post-confirm work, the charge notice, user
     * warnings when present, then navigation to success with the response's end date.
     */
    static void saveParkingOperationsAndGoToSuccess(String plate, ConfirmParkingOperationResponse response, ProgressWindowDialog pd, Activity activity) {
        UserParkSelectTimeFragment.doWorkAfterConfirmParkingOperation(response, activity);
        showServerWarnings(response, pd, activity);
        if (response.userWarnings != null) {
            UserLoginBaseFragment.showUserWarnings(response.userWarnings, activity);
        }
        UserParkSelectTimeFragment.goToSuccess(plate, response.newEndDateTime, activity);
    }


    /**
     * Only when NoticeChargesNow equals ShowAfterConfirm does this dismiss the dialog and, when
     * the literal is non-empty, show it in a toast that waits. Any other value leaves the dialog
     * as it is.
     */
    public static void showServerWarnings(ConfirmParkingOperationCommonResponse response, ProgressWindowDialog pd, Activity activity) {
        DateTimeUtils.getFromString(response.operationStartDate);
        if (response.NoticeChargesNow == Enums.eNoticeChargesNowBehaviour.ShowAfterConfirm.getValue()) {
            if (pd != null) {
                pd.dismiss();
            }

            if (!TextUtils.isEmpty(response.NoticeChargesNowLiteral)) {
                Toast.showToastWithWait(activity, response.NoticeChargesNowLiteral);
            }
        }
    }



    /**
     * Takes the confirm fields from the saved response and from the step stored in the container.
     * It does nothing when either is null or when no step has been stored yet.
     */
    public static void detectCoordinatesAndDoRequest(QueryParkingOperationWithTimeStepsResponse responseSaver,
                                                     ParkingParamsContainer mParkingParamsContainer,
                                                     ThreeDSDetails threeDSDetails, ParkeaP2CDetails parkeaP2CDetails,
                                                     Fragment fragment, Activity activity) {
        if (responseSaver != null && mParkingParamsContainer != null) {
            QueryParkingOperationWithTimeStepsResponse.Step selectedStep = mParkingParamsContainer.getParkingTimeStep();

            if (selectedStep != null) {
                // An additional tariff picked on UserParkAdditionalTariffSelectionFragment is the
                // container's tariff; the response's own tariff is the one it was offered with.
                int tariffId = responseSaver.numAdditionals > 0 && mParkingParamsContainer.getTariff() != null
                        ? mParkingParamsContainer.getTariff().id : responseSaver.tariffId;
                // The start date is the response's initialDate and the end date is the chosen
                // step's tariffDate. The sector comes from the response, not from the fragment's
                // arguments.
                detectCoordinatesAndDoRequest(mParkingParamsContainer.getPlateNumber(),
                        responseSaver.parkingSector, mParkingParamsContainer.getParkingSpace(),
                        String.valueOf(tariffId), mParkingParamsContainer.getStreetSectionId(),
                        selectedStep.quantity, selectedStep.getTime(), responseSaver.postpay,
                        selectedStep.timeBalanceUsed, selectedStep.realQ, selectedStep.quantityWithoutBonification,
                        mParkingParamsContainer, selectedStep.fee,
                        selectedStep.vat, selectedStep.total,
                        selectedStep, responseSaver.initialDate,
                        selectedStep.tariffDate,
                        threeDSDetails, parkeaP2CDetails,
                        fragment, activity);
            }
        }
    }


    /**
     * Collects the tariff-info flag and the container's location, then confirms. Without a
     * location, both locations are null and the selected-position flag is false. The selected
     * location is passed only when the container marks it as set.
     */
    public static void detectCoordinatesAndDoRequest(String plate, String parkingSector, String parkingSpace, String tariffId,
                                                     String streetSectionId, int quantity, int time,
                                                     int postpay, int timeBalanceUsed, int realQuantity,
                                                     String quantityWithoutBonification,
                                                     ParkingParamsContainer container, int fee, int vat, int total,
                                                     QueryParkingOperationWithTimeStepsResponse.Step step,
                                                     String initialDate, String tariffDateEndDate, ThreeDSDetails threeDSDetails,
                                                     ParkeaP2CDetails parkeaP2CDetails, Fragment fragment, Activity activity) {
        // The boolean preference is sent to the server as 1 or 0.
        int tariffInfoIsVisible = UserAccountSaver.getInstance().getTariffInfoIsVisible() ? 1 : 0;

        CLocation cLocation = container.getLocation();
        boolean selPositionSet = false;
        Location selLocation = null;
        Location phyLocation = null;
        if (cLocation != null) {
            phyLocation = cLocation.getPhyLocation();
            selPositionSet = cLocation.getIsselPositionSet();
            selLocation = cLocation.getIsselPositionSet() ? cLocation.getSelLocation() : null;

        }

        confirmParkingOperation(plate, parkingSector, tariffId, container.getSpace(), parkingSpace,
                streetSectionId, quantity, fee, vat, total, time,
                postpay, timeBalanceUsed, realQuantity, initialDate, tariffDateEndDate,
                phyLocation, selLocation, selPositionSet, tariffInfoIsVisible, quantityWithoutBonification,
                step, threeDSDetails, parkeaP2CDetails, container, fragment, activity);
    }

    /**
     * Uses the step's percentageBonification string, which is a multiplier, as the input.
     */
    public static String getBonificationName(QueryParkingOperationWithTimeStepsResponse.Step step, String vehicleType, Activity activity) {
        return getBonificationName(step.percentageBonification, vehicleType, activity);
    }

    /**
     * Turns a multiplier string into a signed percentage label. The value is scaled by 100 and
     * then 100 is subtracted, so "0.8" gives -20 with the reduction prefix and "1.25" gives 25
     * with the surcharge prefix. An empty string counts as 0, which gives -100 and the reduction
     * prefix. It returns "" when activity is null.
     */
    public static String getBonificationName(String percentageBonification, String vehicleType, Activity activity) {
        if (activity == null) {
            return "";
        }

        float percent = 0;
        if (!TextUtils.isEmpty(percentageBonification)) {
            percent = Float.parseFloat(percentageBonification);
        }


        percent *= 100;
        percent -= 100;

        String prefix = "";
        // A multiplier of exactly 1 ends up at 0 and also takes the reduction prefix.
        if (percent <= 0) {
            prefix = activity.getString(R.string.upps_bonification_reduction);
        }else{
            prefix = activity.getString(R.string.upps_bonification_surcharge);
        }
        NumberFormat nf = null;

        // If reading the user locale throws, the number format of the default locale is used
        // instead.
        try {
            nf = NumberFormat.getInstance(UserLoginInformationSaver.getInstance().getUserLocale());
        } catch (Exception e) {
            e.printStackTrace();
            nf = NumberFormat.getInstance();
        }
        // At most two decimals and none forced, so -20 prints as -20 rather than -20.00, and the
        // sign stays inside the formatted number.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);

        // The vehicle type is added to the text only when it is non-empty; each branch uses its
        // own string resource with a matching number of placeholders.
        if(TextUtils.isEmpty(vehicleType)){
            return String.format(activity.getString(R.string.upps_bonification_without_vehicle), prefix, nf.format(percent) + "%");
        }else {
            return String.format(activity.getString(R.string.upps_bonification), prefix, nf.format(percent) + "%", vehicleType);
        }
    }

    /**
     * Inflates the view, reads the arguments and wires the bar and the bottom buttons. Steps are
     * loaded later by doRequest, so until then the seek bar listener sees null steps and does
     * nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fr_user_park_time, null);
        // Overriding fonts in the view
        FontManager.overrideFonts(view);

        // Query view element
        aq = new AQuery(view);

        // Without arguments every field keeps its default and mParkingParamsContainer stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            plate = bundle.getString(EXTRA_PLATE);
            parkingSector = bundle.getString(EXTRA_PARKING_SECTOR);
            parkingSpace = bundle.getString(EXTRA_PARKING_SPACE);
            parkingSpaceDescription = bundle.getString(EXTRA_PARKING_SPACE_DESCRIPTION);
            tariffDesc = bundle.getString(EXTRA_TARIFF_DESC);
            tariffType = bundle.getString(EXTRA_TARIFF_TYPE);
            streetSectionId = bundle.getString(EXTRA_STREET_SECTION_ID);
            streetSectionDescription = bundle.getString(EXTRA_STREET_SECTION);
            cityId = bundle.getInt(EXTRA_CITY_ID, 0);
            // Only the container overload of fillArgs writes a behaviour; the other overloads fall
            // back to SelectTimeWithSlider.
            tariffBehaviour = bundle.getInt(EXTRA_TARIFF_BEHAVIOUR, Enums.eTariffBehaviour.SelectTimeWithSlider.getValue());

            String paramsJson = bundle.getString("params_container");
            // Gson rebuilds the container that fillArgs wrote, including the query tariff date.
            mParkingParamsContainer = new Gson().fromJson(paramsJson, ParkingParamsContainer.class);

        }


        // Resolved once from the cached city data. It is empty when the sector is missing or
        // unknown.
        zoneSectorDescription = getZoneSectorDescription(parkingSector);


        // Time selection
        minTime_txt = aq.id(R.id.min_time).getTextView();
        maxTime_txt = aq.id(R.id.max_time).getTextView();
        timeBar = (SeekBar) aq.id(R.id.time_bar).getView();
        // The listener is attached before doRequest sets the bar's maximum and progress, so those
        // calls already redraw the screen.
        timeBar.setOnSeekBarChangeListener(seekBarChangeListener);



        timeIn24format = UiUtils.timeIn24format();

        endTime_txt = aq.id(R.id.end_time).getTextView();
        endDate_txt = aq.id(R.id.end_date).getTextView();
        amount_txt = aq.id(R.id.amount).getTextView();

        // The layout's button text is kept as a format pattern, and updateConfirmButton fills its
        // placeholder with the formatted amount.
        mConfirmButtonText = aq.id(R.id.button_text).getText().toString();

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
        aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);

        showCreditCardInfo();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TimeSelectionScreen.getName());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onAttach, so mActivity is already set when doRequest uses it.
        super.onActivityCreated(savedInstanceState);
        // Selecting default time.
        doRequest(tariffType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves mActivity null. Later code casts mActivity to
        // FragmentsSwitcher, so the host activity must implement it.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3: result of the 3DS validation
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {
            // Passing the 3DS details also skips the multi-day prompt in confirm, so the user is
            // not asked a second time after validating.
            confirm(CreditCard3DSUtils.getThreeDSDetails(data));
        }
    }

    /**
     * Clears the shown data when the selected step is not selectable
     */
    private void clearStepData() {

        // Hides the cost block and blanks every amount, duration and end date. The confirm button
        // is hidden and disabled, so a step that cannot be selected cannot be confirmed. Then the
        // receipt matching the saved response's layout is shown.
        aq.id(R.id.cost_information_layout).gone();

        aq.id(R.id.layout_0_total_amount).text("--");

        aq.id(R.id.layout_5_base).text("--");
        aq.id(R.id.layout_5_service).text("--");

        aq.id(R.id.layout_6_base_name).text("--");
        aq.id(R.id.layout_6_base).text("--");
        aq.id(R.id.layout_6_bonification).text("--");
        aq.id(R.id.layout_6_tax).text("--");
        aq.id(R.id.layout_6_service).text("--");

        aq.id(R.id.layout_1_base).text("--");
        aq.id(R.id.layout_1_service).text("--");
        aq.id(R.id.layout_1_tax).text("--");

        aq.id(R.id.time).text("--");
        endDate_txt.setText("--");
        endTime_txt.setText("-:-h");

        aq.id(R.id.hint_information).visible();
        aq.id(R.id.btn_confirm).invisible();
        (aq.id(R.id.btn_confirm)).enabled(false);


        QueryParkingOperationWithTimeStepsResponse data = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_today_name).invisible();

        // Layout values 0, 5 and 6 show their own receipts and any other value shows layout 1.
        // With no saved response all four receipts stay hidden.
        if (data != null) {
            switch (data.getLayoutType().getValue()) {
                case 0: {
                    aq.id(R.id.linear_layout_receipt_layout_0).visible();
                }
                break;

                case 5: {
                    aq.id(R.id.linear_layout_receipt_layout_5).visible();

                }
                break;
                case 6: {
                    aq.id(R.id.linear_layout_receipt_layout_6).visible();
                }
                break;
                default: {
                    aq.id(R.id.linear_layout_receipt_layout_1).visible();

                }
            }
        }

    }

    /**
     * Formats the total in the given currency into mConfirmButtonText, then shows and enables the
     * confirm button, which undoes what clearStepData did.
     */
    private void updateConfirmButton(int total, String currency, int userTotal, int time) {

        UiUtils.formatMinutes(time);
        String amount = "";
        UserInfo inf = UserModel.single().getUserInfo();
        String userCurrency = inf != null ?  inf.getCurrency() : "";
        // Currency check
        if (userCurrency.equals(currency)) {
            amount = UiUtils.formatMoney(total, currency);
        } else {
            amount = UiUtils.formatMoney(total, currency);
        }

        aq.id(R.id.button_text).text(String.format(mConfirmButtonText, amount));
        aq.id(R.id.btn_confirm).visible();
        (aq.id(R.id.btn_confirm)).enabled(true);
    }


    /**
     * Hides all four receipts, then fills and shows the one for the saved response's layout type,
     * and finally shows the day name. With no saved response it returns with every receipt hidden
     * and the day name unchanged.
     */
    private void updateAmounts(QueryParkingOperationWithTimeStepsResponse.Step stepToShow) {


        /*update amount information*/
        QueryParkingOperationWithTimeStepsResponse data = QueryParkingOperationWithTimeStepsResponse.savedResponse;


        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();

        if (data == null) {
            return;
        }
        LayoutType layoutType = data.getLayoutType();
        if (layoutType == LayoutType.NO_FEE) {
            aq.id(R.id.layout_0_total_amount_name).text(data.totalAmountLabel);
            aq.id(R.id.layout_0_total_amount).text(UiUtils.formatMoney(stepToShow.total, cityCurrency));
            aq.id(R.id.linear_layout_receipt_layout_0).visible();
        } else if (layoutType == LayoutType.VATFEEPLUS) {
            aq.id(R.id.layout_5_base_name).text(data.serviceParkingLbl);
            aq.id(R.id.layout_5_base).text(UiUtils.formatMoney(stepToShow.q_plus_vat, cityCurrency));
            aq.id(R.id.layout_5_service_name).text(data.serviceCostLbl);
            aq.id(R.id.layout_5_service).text(UiUtils.formatMoney(stepToShow.q_fee_plus_vat, cityCurrency));
            aq.id(R.id.linear_layout_receipt_layout_5).visible();
        } else if (layoutType == LayoutType.BONIFICATION) {

            // Bonification receipt: the base is quantityWithoutBonification (0 when empty), the
            // bonification line is quantity minus base, and VAT is q_plus_vat minus quantity. For
            // example, base 200, quantity 160 and q_plus_vat 194 pass 200, -40 and 34 to
            // formatMoney.
            int base_qty = 0;
            if (!TextUtils.isEmpty(stepToShow.quantityWithoutBonification)) {
                base_qty = Integer.parseInt(stepToShow.quantityWithoutBonification);
            }

            aq.id(R.id.layout_6_base_name).text(data.serviceParkingLbl);
            aq.id(R.id.layout_6_base).text(UiUtils.formatMoney(base_qty, cityCurrency));

            bonificationName = getBonificationName(stepToShow, data.vehicleType, mActivity);
            aq.id(R.id.layout_6_bonification_name).text(bonificationName);
            aq.id(R.id.layout_6_bonification).text(UiUtils.formatMoney(stepToShow.quantity - base_qty, cityCurrency));

            int vat_amount = stepToShow.q_plus_vat - stepToShow.quantity;
            // Zero VAT hides the VAT row. Otherwise the row is made visible again, because an
            // earlier step may have hidden it.
            if (vat_amount == 0) {
                aq.id(R.id.linear_layout_layout_6_vat).gone();
            }else{
                aq.id(R.id.linear_layout_layout_6_vat).visible();
                aq.id(R.id.layout_6_tax_name).text(data.serviceVATLbl);
                aq.id(R.id.layout_6_tax).text(UiUtils.formatMoney(vat_amount, cityCurrency));

            }

            // The service-cost row follows the same rule, keyed on q_fee_plus_vat.
            if (stepToShow.q_fee_plus_vat == 0) {
                aq.id(R.id.linear_layout_layout_6_service_cost).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_service_cost).visible();
                aq.id(R.id.layout_6_service_name).text(data.serviceFeeVATLbl);
                aq.id(R.id.layout_6_service).text(UiUtils.formatMoney(stepToShow.q_fee_plus_vat, cityCurrency));
            }

            aq.id(R.id.linear_layout_receipt_layout_6).visible();
        } else {
            aq.id(R.id.layout_1_base_name).text(data.serviceParkingLbl);
            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(stepToShow.quantity, cityCurrency));

            // The flavour decides whether the fee row is filled or hidden.
            if (FlavourUtils.showParkingServiceFee()) {
                aq.id(R.id.layout_1_service_name).text(data.serviceCostLbl);
                aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(stepToShow.fee, cityCurrency));
            }else{
                aq.id(R.id.linear_layout_layout_1_service_cost).gone();
            }
            aq.id(R.id.layout_1_tax_name).text(data.serviceVATLbl);
            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(stepToShow.vat, cityCurrency));
            aq.id(R.id.linear_layout_receipt_layout_1).visible();
        }

        /*update day name*/
        showDayName(stepToShow);
    }


    /**
     * Labels 0 days as today, 1 day as tomorrow and n days with the in-n-days text, then tints the
     * icon. numDaysColour must be a string that Color.parseColor accepts, such as #RRGGBB.
     */
    private void showDayName(QueryParkingOperationWithTimeStepsResponse.Step stepToShow) {

        String name = "";
        int days = stepToShow.numDays;
        if (days == 0) {
            name = getString(R.string.today);
        } else if (days == 1) {
            name = getString(R.string.tomorrow);
        } else {
            name = String.format(getString(R.string.in_n_days), String.valueOf(stepToShow.numDays));
        }

        aq.id(R.id.day_name_textview).text(name);
        ImageView imageView = (ImageView) aq.id(R.id.day_name_image).getImageView();
        imageView.setImageTintList(ColorStateList.valueOf(Color.parseColor(stepToShow.numDaysColour)));

        aq.id(R.id.linear_layout_today_name).visible();
    }

    /**
     * Refreshes the duration, end date and confirm button from the step, then its receipt.
     */
    private void updateValues(QueryParkingOperationWithTimeStepsResponse.Step step) {
        updateValues(UiUtils.getDateTimeFromString(step.getTariffDate()), step.getTime(), step.total, step.getTariffDate(), step.userTotal);
        updateAmounts(step);
    }

    /**
     * Updates in this order: duration text, end date and time (also stored in mEndTime), then the
     * confirm button.
     */
    private void updateValues(DateTime dateTime, Integer time, int total, String tariffDate, int userTotal) {

        updateTime(time);
        updateEndDateTime(tariffDate);
        updateConfirmButton(total, cityCurrency, userTotal, time);
    }


    /**
     * Keeps the raw server string in mEndTime next to the formatted date and time.
     */
    private void updateEndDateTime(String endTime) {

        endDate_txt.setText(UiUtils.formatDate(endTime));
        endTime_txt.setText(UiUtils.formatTime(endTime));
        mEndTime = endTime;
    }

    private void updateTime(int time) {
        String timeStr = UiUtils.formatMinutes(time);
        aq.id(R.id.time).text(timeStr);
    }

    private void setTimeBar(int val) {
        timeBar.setProgress(val);
    }

    /**
     * Maps the bar's progress to a step index, clamped to the range 0 to size-1. A selectable step
     * shows the cost block and refreshes the values, while any other step clears the data and
     * hides confirm. Progress changes made by setTimeBar fire this too, not only touches.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (steps != null) {

                selectedStep = progress;
                if (selectedStep >= steps.size()) {
                    selectedStep = steps.size() - 1;
                }
                if (selectedStep < 0) {
                    selectedStep = 0;
                }

                QueryParkingOperationWithTimeStepsResponse.Step stepToShow = null;
                // With one step the bar is set to 1 out of a maximum of 1, so step 0 is forced
                // here.
                if (moreThenOneStep) {
                    stepToShow = steps.get(selectedStep);
                } else {
                    stepToShow = steps.get(0);
                }


                if (stepToShow.isSelectable()) {
                    aq.id(R.id.cost_information_layout).visible();
                    aq.id(R.id.hint_information).gone();
                    updateAmounts(stepToShow);
                    DateTime endTime = UiUtils.getDateTimeFromString(stepToShow.getTariffDate());
                    updateValues(endTime, stepToShow.getTime(), stepToShow.total, stepToShow.getTariffDate(), stepToShow.userTotal);
                } else {
                    clearStepData();
                }

            }
        }


        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * Increment buttons, active only when there are several steps. The tag is the index into
     * mButtonList, which gives min and buttonType; without data the type is 1 and min is 0. Type 1
     * adds min to the current time and moves forward; type 2 jumps to the step whose time equals
     * min; type 3 jumps to the last step. Type 1 unchecks itself, while types 2 and 3 stay checked
     * and uncheck the other buttons.
     */
    private View.OnClickListener plusButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (moreThenOneStep) {

                ToggleButton tb = (ToggleButton) v;

                // The toggle has already flipped when onClick runs, so clicking a checked button
                // unchecks it and nothing moves.
                if (!tb.isChecked()) {
                    return;
                }
                int max_time = steps.get(steps.size() - 1).getTime();
                int type = 1;
                int id = -1;

                if(v.getTag() != null){
                    id = (int) v.getTag();
                }

                QueryParkingOperationWithTimeStepsResponse.ButtonData btn_data = null;

                if (mButtonList != null && mButtonList.size() > id && id!=-1) {
                     btn_data = mButtonList.get(id);

                }
                int min_time = 0;
                if(btn_data != null){
                    if(btn_data.min  != null ){
                        min_time = btn_data.min;
                    }
                    type = btn_data.buttonType;
                }

                Log.d(TAG, "MinValue= " + Integer.toString(min_time));

                int sel_step = timeBar.getProgress();
                if (sel_step >= steps.size()) {
                    sel_step = steps.size() - 1;
                }
                if (sel_step < 0) {
                    sel_step = 0;
                }

                selectedAmount = steps.get(sel_step).getTime();
                selectedStep = sel_step;
                // Example for type 1: step times 30, 60, 90, 120, current index 1 (60) and min 45
                // give 105. The first index from 1 whose time is at least 105 is 3, so the bar
                // moves to 120. Overshooting the maximum is capped at the last step's time.
                if (type == 1) {
                    selectedAmount += min_time;
                    if (selectedAmount > max_time) {
                        selectedAmount = max_time;
                    }
                    for (int index = selectedStep; index < steps.size(); index++) {
                        if (steps.get(index).getTime() >= selectedAmount) {
                            selectedStep = index;
                            break;
                        }
                    }
                    tb.setChecked(false);

                } else if (type == 2) {
                    // Example for type 2: min 90 selects the step whose time is exactly 90. With
                    // no exact match, selectedStep keeps the bar's current index.
                    selectedAmount = min_time;

                    for (int index = 0; index < steps.size(); index++) {
                        if (steps.get(index).getTime() == selectedAmount) {
                            selectedStep = index;
                            break;
                        }
                    }
                    uncheckButtons(tb.getId());

                } else if (type == 3) {
                    selectedStep = steps.size() - 1;
                    uncheckButtons(tb.getId());
                }

                // Moving the bar runs onProgressChanged, which redraws the values. selectedAmount
                // is then snapped to the chosen step's exact time.
                setTimeBar(selectedStep);
                selectedAmount = steps.get(selectedStep).getTime();
            }

        }
    };

    /**
     * Back and menu cast the host activity to FragmentsSwitcher, and confirm runs without 3DS
     * details.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) mActivity).backWithoutFinish();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) mActivity).openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                confirm();
            }

        }
    };

    /**
     * Unchecks every assigned increment button except the one with the given view id. Fields that
     * the current layout did not assign are null and are skipped.
     */
    private void uncheckButtons(int checkedButtonId) {

        if (button_plus_first != null && button_plus_first.getId() != checkedButtonId) {
            button_plus_first.setChecked(false);
        }

        if (button_plus_second != null && button_plus_second.getId() != checkedButtonId) {
            button_plus_second.setChecked(false);
        }

        if (button_plus_third != null && button_plus_third.getId() != checkedButtonId) {
            button_plus_third.setChecked(false);
        }

        if (button_plus_four != null && button_plus_four.getId() != checkedButtonId) {
            button_plus_four.setChecked(false);
        }

        if (button_plus_five != null && button_plus_five.getId() != checkedButtonId) {
            button_plus_five.setChecked(false);
        }

        if (button_plus_six != null && button_plus_six.getId() != checkedButtonId) {
            button_plus_six.setChecked(false);
        }
    }

    /**
     * Writes one step's index, time, both amounts and its parsed tariff date to the debug log.
     */
    private void LogStep(QueryParkingOperationWithTimeStepsResponse.Step step, int index) {
        Log.d(TAG, "index = " + Integer.toString(index) + ", time =" + Integer.toString(step.getTime()) + " ,quantity="
                + Integer.toString(step.getQuantityPlusVat()) + " ,quantityUser = " + Integer.toString(step.getQuantityPlusVatUser()) + " ,TariffDate = " + UiUtils.getDateTimeFromString(step.getTariffDate()));
    }

    /**
     * Looks up a zone or subzone by numeric id in the cached city data. It returns "" when the
     * data, the zones or the id are missing, or when no zone matches. The id must parse as an
     * integer.
     */
    public static String getZoneSectorDescription(String parkingSectorId) {
        QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();
        if (queryLoginCityResponse != null && queryLoginCityResponse.getZones() != null && !TextUtils.isEmpty(parkingSectorId)) {
            QueryLoginCityResponse.Zone zoneSectorData = queryLoginCityResponse.getZoneOrSubzoneById(Integer.parseInt(parkingSectorId));
            if (zoneSectorData != null) {
                return zoneSectorData.getZoneDescription();
            }
        }
        return "";
    }


    /**
     * Shows the card row with the stored card number and a brand icon when the cached city data
     * has a non-empty card number, and hides the row otherwise. It uses the cached city data and
     * its card data without null checks.
     */
    private void showCreditCardInfo() {

        QueryLoginCityResponse loginResponse = CityDataSaver.getInstance().getCityData();
        QueryLoginCityResponse.CreditCardData creditCardData = loginResponse.getUserCreditCardData();

        if (!TextUtils.isEmpty(creditCardData.creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();

            aq.id(R.id.creditcard_textview).text(creditCardData.creditCardPan);
            ImageView imageView = (ImageView) aq.id(R.id.creditCard_imageview).getImageView();
            imageView.setImageResource(UiUtils.getCreditCardImage(creditCardData.creditCardType));
        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    private void confirm() {
        confirm(null);
    }

    /**
     * Confirms the selected step only when it is selectable and steps have been loaded. A step
     * ending two or more days ahead first shows a prompt with the end date, unless 3DS details are
     * present, which means the user has already answered it. Cancel in the prompt does nothing.
     */
    private void confirm(ThreeDSDetails threeDSDetails) {

        if (steps != null) {
            QueryParkingOperationWithTimeStepsResponse.Step selectedStep = steps.get(this.selectedStep);
            int size = steps.size();

            if (selectedStep.isSelectable()) {

                int days = selectedStep.numDays;
                // For example, numDays 2 prompts, while 0 or 1 confirm straight away.
                if (days > 1 && threeDSDetails == null) {
                    final String step_date = selectedStep.tariffDate;

                    final QueryParkingOperationWithTimeStepsResponse.Step st = selectedStep;

                    List<String> btnNames = new ArrayList<String>();
                    btnNames.add(getString(R.string.confirm));
                    btnNames.add(getString(R.string.cancel));

                    List<View.OnClickListener> btnListeners = new ArrayList<>();
                    btnListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accepting the prompt confirms the same step without 3DS details.
                            confirmStep(st);
                        }
                    });
                    btnListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });


                    // The prompt shows the day count, then the short date and the time of the
                    // step's end.
                    String text = String.format(getString(R.string.parking_expire_in_n_days), String.valueOf(days), String.format("%s %s", UiUtils.formatDateShort(step_date), UiUtils.formatTime(step_date)));
                    Toast.showToastVertical(text,
                            null, mActivity, "", btnListeners, btnNames);
                    return;
                } else {

                    confirmStep(selectedStep, threeDSDetails);
                }


            }

        }

    }

    private void confirmStep(QueryParkingOperationWithTimeStepsResponse.Step step) {
        confirmStep(step, null);
    }

    /**
     * Stores the step, currency, postpay, vehicle type and plate in the container, then opens the
     * merchant summary in merchant mode or sends the confirm request otherwise. postpay and
     * vehicleType are read from the saved response, so a response must be saved, and nothing
     * happens without a container.
     */
    private void confirmStep(QueryParkingOperationWithTimeStepsResponse.Step step, ThreeDSDetails threeDSDetails) {

        QueryParkingOperationWithTimeStepsResponse responseSaver = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        if (mParkingParamsContainer != null) {
            mParkingParamsContainer.setParkingTimeStep(step);
            mParkingParamsContainer.setParkingCityCurrency(cityCurrency);
            mParkingParamsContainer.setPostpay(responseSaver.postpay);
            mParkingParamsContainer.setVehicleType(responseSaver.vehicleType);
            mParkingParamsContainer.setPlateNumber(plate);
            if (mParkingParamsContainer.isMerchantMode()) {
                UserParkSelectTimeFragment.goToMerchantSummary(plate, parkingSector, tariffType, initialDateStr, cityCurrency, zoneSectorDescription, tariffDesc, mParkingParamsContainer, mActivity);
            } else {
                detectCoordinatesAndDoRequest(responseSaver, mParkingParamsContainer, threeDSDetails, null,this, mActivity);
            }
        }
    }

    /**
     * Loads steps from the saved response. For result 1 it prefers the additional parking data
     * whose tariffType matches the given tariff, and falls back to the main tariff steps. It then
     * sets the start date, the min and max labels, the bar, the starting step and the buttons, and
     * confirms at once for an autostart tariff. Result -2 shows a dialog; -27 or no response shows
     * an error toast; any other code goes back.
     */
    private void doRequest(String tariffType) {

        final Activity activity = mActivity;
        QueryParkingOperationWithTimeStepsResponse data = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        if (data != null && data.result == 1) {

            cityCurrency = data.getCurrency();
            QueryParkingOperationWithTimeStepsResponse.ParkingData tempData = null;
            if (data.additionals != null && data.additionals.parkingDataList != null) {
                for (QueryParkingOperationWithTimeStepsResponse.ParkingData parkingData : data.additionals.parkingDataList) {
                    if (parkingData.tariffType == Integer.valueOf(tariffType)) {
                        tempData = parkingData;
                        break;
                    }
                }
            }

            if (tempData == null) {
                initialDate = UiUtils.getDateTimeFromString(data.initialDate);
                initialDateStr = data.initialDate;
                steps = data.getTariffSteps().getSteps();
            } else {
                initialDate = UiUtils.getDateTimeFromString(tempData.initialDate);
                initialDateStr = tempData.initialDate;
                steps = tempData.tariffSteps.getSteps();
            }


            aq.id(R.id.start_datetime).text(UiUtils.formatTimeDate(initialDateStr));

            // steps must not be empty, since the first and last step times give the min and max
            // labels.
            String minTime = UiUtils.formatMinutes(steps.get(0).getTime());
            String maxTime = UiUtils.formatMinutes(steps.get(steps.size() - 1).getTime());

            maxTime_txt.setText(maxTime);

            moreThenOneStep = (steps.size() - 1) > 0;
            if (moreThenOneStep) {

                minTime_txt.setText(minTime);

                // Bar positions map one to one onto step indexes 0 to size-1.
                timeBar.setMax(steps.size() - 1);

                int c = 0;

                // The starting step is the first one flagged isDefault, or index 0 when none is.
                selectedStep = 0;
                for (QueryParkingOperationWithTimeStepsResponse.Step step : steps) {
                    if (step.isDefault()) {
                        selectedStep = c;
                        break;
                    }
                    c++;
                }

                // An auto-select amount overrides the default with the first step whose quantity
                // reaches it. If none does, the default stays. For example, quantities 50, 100,
                // 150 with amount 120 select index 2.
                Integer autoSelectAmount = mParkingParamsContainer.getAutoSelectAmount();
                if (autoSelectAmount != null) {
                    c = 0;
                    for (QueryParkingOperationWithTimeStepsResponse.Step step : steps) {

                        if (step.quantity >= autoSelectAmount) {
                            selectedStep = c;
                            break;
                        } else {
                            c++;
                        }
                    }
                }

                selectedAmount = steps.get(selectedStep).getTime();


                // The start is parsed from the selected step's tariff date with the characters at
                // indexes 4 and 5 replaced by "00", and the end is the last step's date. Joda's
                // Interval needs start no later than end, hence the check below.
                DateTime start = UiUtils.getDateTimeFromString(new StringBuffer(steps.get(selectedStep).getTariffDate()).replace(4, 6, "00").toString());
                DateTime end = UiUtils.getDateTimeFromString(steps.get(steps.size() - 1).getTariffDate());

                // When the start comes after the end, interval is set to null and a non-fatal
                // report names the tariff and sector.
                if (start.isAfter(end)) {
                    interval = null;
                    String sp = "";

                    if (!TextUtils.isEmpty(data.parkingSector)) {
                        sp = data.parkingSector;
                    }
                    String message = "Selected Step Tariff DateTime isAfter last Step Tariff DateTime."
                            + " TariffType = " + data.tariffId + "." + " Group = " + sp;
                    Log.reportNonFatalException(new Exception(message));

                } else {
                    interval = new Interval(start, end);
                }


            } else {
                // Single step: the bar goes from 0 to 1 out of a maximum of 1 and is disabled. The
                // change fires the listener, whose clamp shows step 0.
                minTime_txt.setText("");
                timeBar.setMax(1);
                setTimeBar(1);
                timeBar.setEnabled(false);
            }

            if (moreThenOneStep) {
                // Setting the progress fires onProgressChanged, which draws the chosen step.
                setTimeBar(selectedStep);
            }

            aq.id(R.id.time_selection).getView().setVisibility(View.VISIBLE);

            // Configure Buttons
            configureButtonLayout(data);

            // The tariff comes from the container, or else from the cached city tariffs by the
            // parsed tariff id.
            QueryParkingTariffsResponse.Tariff tariff = mParkingParamsContainer.getTariff();
            if (tariff == null) {
                QueryParkingTariffsResponse.Tariffs tariffsFromSaver = CityDataSaver.getInstance().getCityData().infoTar;
                if (tariffsFromSaver != null) {
                    tariff = tariffsFromSaver.getTariffById(Integer.parseInt(tariffType));
                }
            }

            if(tariff != null){
                // if it is an autostart tariff, automatically starts the operation
                boolean isAutoStart = tariff.isAutoStart();
                // An autostart tariff runs confirm() at once, so the user confirms only if the
                // multi-day prompt appears.
                if (isAutoStart) {
                    confirm();
                }
            }
        }
        else if ((data != null) && (data.result == -2)) {
            // Result -2 shows a dialog that cannot be cancelled, instead of leaving the screen.
            showDialog(R.string.upsr_increase_expire);
        } else if (data != null && data.result != -27) {
            UiUtils.getErrorMessageId(data.result);
            ((FragmentsSwitcher) mActivity).back();
        } else {
            // Show Error
            if (data != null) {
                // Reached for -27 or a missing response, and shows the mapped error or a server
                // error.
                Toast.showToast(mActivity, UiUtils.getErrorMessageId(data.result));
            } else {
                Toast.showToast(mActivity, R.string.error_server);
            }

        }
    }

    /**
     * Builds a dialog that cannot be cancelled. The positive button only closes it; the negative
     * one closes it and switches to the home fragment.
     */
    private void showDialog(int message) {
        final Activity activity = mActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                BaseFragment homeFragment = HomeBaseActivity.getHomeFragment();
                ((FragmentsSwitcher) activity).switchFragment(homeFragment);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Buttons layout and setup visualization
     *
     * @param data
     */
    private void configureButtonLayout(QueryParkingOperationWithTimeStepsResponse data) {

        // Layouts 1, 2 and 3 set up three, five and six increment buttons; any other value sets up
        // none. In every case the app configuration is applied afterwards.
        switch (data.getButtonsLayout()) {
            case 1:
                configureButtonLayout1(data);
                break;
            case 2:
                configureButtonLayout2(data);
                break;
            case 3:
                configureButtonLayout3(data);
                break;
            default:
                break;
        }
        updateUIWithConfigurationSettings(data.getButtonsLayout());
    }

    /**
     * Shows the buttons layout to be used and configures its buttons
     *
     * @param data
     */
    private void configureButtonLayout1(QueryParkingOperationWithTimeStepsResponse data) {

        (aq.id(R.id.linear_layout_buttons_layout_1)).visible();
        (aq.id(R.id.linear_layout_buttons_layout_2)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_3)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_old)).gone();


        // Each button gets plusButtonsListener, and configureButtons then tags each one with its
        // index.
        button_plus_first = (ToggleButton) aq.id(R.id.layout_1_button_1).clicked(plusButtonsListener).getView();
        button_plus_second = (ToggleButton) aq.id(R.id.layout_1_button_2).clicked(plusButtonsListener).getView();
        button_plus_third = (ToggleButton) aq.id(R.id.layout_1_button_3).clicked(plusButtonsListener).getView();

        ArrayList<ToggleButton> buttonsArrayList = new ArrayList<>();
        buttonsArrayList.add(button_plus_first);
        buttonsArrayList.add(button_plus_second);
        buttonsArrayList.add(button_plus_third);

        configureButtons(data, buttonsArrayList);

    }

    private void configureButtonLayout2(QueryParkingOperationWithTimeStepsResponse data) {

        (aq.id(R.id.linear_layout_buttons_layout_1)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_2)).visible();
        (aq.id(R.id.linear_layout_buttons_layout_3)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_old)).gone();

        // The same wiring as layout 1, with five buttons taken from the layout-2 container.
        button_plus_first = (ToggleButton) aq.id(R.id.layout_2_button_1).clicked(plusButtonsListener).getView();
        button_plus_second = (ToggleButton) aq.id(R.id.layout_2_button_2).clicked(plusButtonsListener).getView();
        button_plus_third = (ToggleButton) aq.id(R.id.layout_2_button_3).clicked(plusButtonsListener).getView();
        button_plus_four = (ToggleButton) aq.id(R.id.layout_2_button_4).clicked(plusButtonsListener).getView();
        button_plus_five = (ToggleButton) aq.id(R.id.layout_2_button_5).clicked(plusButtonsListener).getView();

        ArrayList<ToggleButton> buttonsArrayList = new ArrayList<>();
        buttonsArrayList.add(button_plus_first);
        buttonsArrayList.add(button_plus_second);
        buttonsArrayList.add(button_plus_third);
        buttonsArrayList.add(button_plus_four);
        buttonsArrayList.add(button_plus_five);

        configureButtons(data, buttonsArrayList);
    }

    private void configureButtonLayout3(QueryParkingOperationWithTimeStepsResponse data) {

        (aq.id(R.id.linear_layout_buttons_layout_1)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_2)).gone();
        (aq.id(R.id.linear_layout_buttons_layout_3)).visible();
        (aq.id(R.id.linear_layout_buttons_layout_old)).gone();

        // The same wiring with six buttons from the layout-3 container, the only layout that
        // assigns button_plus_six.
        button_plus_first = (ToggleButton) aq.id(R.id.layout_3_button_1).clicked(plusButtonsListener).getView();
        button_plus_second = (ToggleButton) aq.id(R.id.layout_3_button_2).clicked(plusButtonsListener).getView();
        button_plus_third = (ToggleButton) aq.id(R.id.layout_3_button_3).clicked(plusButtonsListener).getView();
        button_plus_four = (ToggleButton) aq.id(R.id.layout_3_button_4).clicked(plusButtonsListener).getView();
        button_plus_five = (ToggleButton) aq.id(R.id.layout_3_button_5).clicked(plusButtonsListener).getView();
        button_plus_six = (ToggleButton) aq.id(R.id.layout_3_button_6).clicked(plusButtonsListener).getView();

        ArrayList<ToggleButton> buttonsArrayList = new ArrayList<>();
        buttonsArrayList.add(button_plus_first);
        buttonsArrayList.add(button_plus_second);
        buttonsArrayList.add(button_plus_third);
        buttonsArrayList.add(button_plus_four);
        buttonsArrayList.add(button_plus_five);
        buttonsArrayList.add(button_plus_six);

        configureButtons(data, buttonsArrayList);
    }

    /**
     * Without button data every given button is disabled and mButtonList becomes empty. With data,
     * all buttons are hidden first, then the first min(list size, button count) are shown with
     * their literal. Tag i links button i to mButtonList entry i, and data entries beyond the
     * number of buttons are ignored.
     */
    private void configureButtons(QueryParkingOperationWithTimeStepsResponse data, ArrayList<ToggleButton> toggleButtons) {
        if (data.buttons == null || data.buttons.buttonList == null) {
            mButtonList = new ArrayList<>();
            for (int i = 0; i < toggleButtons.size(); i++) {
                TextView tv = toggleButtons.get(i);
                tv.setEnabled(false);
            }

        } else {
            mButtonList = data.buttons.buttonList;

            for (int i = 0; i < toggleButtons.size(); i++) {
                TextView tv = toggleButtons.get(i);
                tv.setVisibility(View.GONE);
            }

            for (int i = 0; i < mButtonList.size() && i < toggleButtons.size(); i++) {

                QueryParkingOperationWithTimeStepsResponse.ButtonData buttonData = data.buttons.buttonList.get(i);

                ToggleButton button = toggleButtons.get(i);

                String literal = buttonData.literal;

                if (literal != null) {
                    // A literal backslash-n in the server text becomes the platform line
                    // separator, so a label can span lines. A null literal becomes "".
                    literal = literal.replace("\\n", System.getProperty("line.separator"));
                } else {
                    literal = "";
                }
                // The same text is used for on and off, so checking the toggle does not change its
                // label.
                button.setTextOn(literal);
                button.setTextOff(literal);
                button.setText(literal);
                button.setTag(Integer.valueOf(i));
                button.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The configuration can disable the seek bar and, when button_plus_first exists, the first
     * three buttons.
     */
    private void updateUIWithConfigurationSettings(int buttonLayout) {
        AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
        if (!config.isBarEnabled()) {
            timeBar.setEnabled(false);
        }
        if (!config.isIncButtonEnabled() && button_plus_first != null) {
            button_plus_first.setEnabled(false);
            button_plus_second.setEnabled(false);
            button_plus_third.setEnabled(false);
        }

        config.isWheelEnabled();
    }

    /**
     * Casts the activity to FragmentsSwitcher to go home, so the activity must implement it.
     */
    private static void backToMainMenu(Activity activity) {
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
        fragmentsSwitcher.gotoHome();
    }

    /**
     * Result -35 shows the expired-operation text in the retry dialog.
     */
    private static void showExpiredOperationDialog(final Activity activity) {
        String message = activity.getString(R.string.error_operation_expired);
        showRetryOperationDialog(message, activity);
    }

    /**
     * Uses the server message, or the text mapped from the result code when the message is empty.
     */
    private static void showOperationWithTicketOpen(String message, int result, final Activity activity) {
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(UiUtils.getErrorMessageId(result));
        }
        showRetryOperationDialog(message, activity);
    }

    /**
     * Shows the message with repeat and menu buttons, in that order. Both listeners send the
     * activity home.
     */
    private static void showRetryOperationDialog(String message, final Activity activity) {
        List<String> buttonTexts = new ArrayList<>();
        buttonTexts.add(IntegraApp.getContext().getString(R.string.repeat_last_operation));
        buttonTexts.add(IntegraApp.getContext().getString(R.string.menu));

        List<View.OnClickListener> OnClickListeners = new ArrayList<>();

        OnClickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentsSwitcher) activity).gotoHome();
            }
        });
        OnClickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentsSwitcher) activity).gotoHome();
            }
        });

        Toast.showToastVertical(message, "", activity, "", OnClickListeners, buttonTexts);
    }

}
