/*
 * Shows one active parking operation as a card with plate, zone, tariff, start and end times,
 * remaining and elapsed time and a progress slider, and lets the user extend, unpark, stop, cancel
 * it or open its receipt. The Parking record is handed in through newInstance, and its
 * parkingDetails JSON string is parsed with Gson each time details are needed rather than being
 * cached. Once the view is built, a java.util.Timer ticks every second on a background thread.
 * Each tick either redraws the card on the UI thread or, once the end date has passed, asks the
 * user what to do or reports the finish to the delegate. Stop, cancel and extend go through the
 * API client behind a progress dialog, then report through the optional delegate and switch
 * screens through the hosting activity cast to FragmentsSwitcher.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.CancelParkingResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.StopParkingResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.control.BaseFragment;
import com.welreria.library.control.FragmentsSwitcher;
import com.welreria.library.control.HistoryCommonFragment;
import com.welreria.library.control.ParkingOperationCancelSuccessFragment;
import com.welreria.library.control.ScreenAndEventNames;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkReceiptFragment;
import com.welreria.library.control.UserParkReceiptPrebookingFragment;
import com.welreria.library.control.UserParkSelectPlateFragment;
import com.welreria.library.control.UserParkSelectTimeBaseFragment;
import com.welreria.library.control.UserParkSelectTimeFragment;
import com.welreria.library.control.UserParkSelectTimeWheelFragment;
import com.welreria.library.db.Parking;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * The hosting activity must implement FragmentsSwitcher, because several paths cast getActivity()
 * to it without a check.
 */
public class CurrentParkingItemFragment extends Fragment {

    /**
     * Period in milliseconds between timer ticks. Each tick redraws the card or checks for the end
     * of the parking, so 1000 means once per second.
     */
    public static final int PARKING_PANEL_REFRESH_RATE = 1000;

    private static final String TAG = "CurrentParkingItemFragment";

    /**
     * Bound to the inflated root in onCreateView. Every view lookup and visibility change goes
     * through it, so it must be set before showCurrentParking or the timer runs.
     */
    private AQuery aq;
    /**
     * Set only by newInstance, not read from arguments. A null value makes onCreateView hide the
     * card and skip the timer and listeners. The timer task and showParkingOperationCommonData
     * change its status and startDate fields in place.
     */
    Parking mParking;
    /**
     * Optional listener. Every call site checks for null, so without one the stop, cancel and
     * finish outcomes still drive the screens but nothing else is told.
     */
    private CurrentParkingItemDelegate mDelegate;
    /**
     * Replaced on each startParkingTime call and cancelled in onDestroy. It stays null until the
     * view is first created with a parking.
     */
    private Timer endParkingTimer;

    /**
     * Stores the parking straight on the field. Parking may be null, which yields an empty, hidden
     * card.
     */
    public static CurrentParkingItemFragment newInstance(Parking parking) {
        CurrentParkingItemFragment fragment = new CurrentParkingItemFragment();
        fragment.mParking = parking;

        return fragment;
    }

    /**
     * Outcomes reported to the owner of this card. onParkingFinished comes from the end-of-time
     * flow and is skipped for hidden parkings. The two stop methods come from stopParking and the
     * two cancel methods from cancelParking.
     */
    public interface CurrentParkingItemDelegate {
        public void onParkingFinished(Parking parking);

        public void onParkingStoped(Parking parking, StopParkingResponse response);

        public void onParkingCancelled(Parking parking, CancelParkingResponse response);

        public void onParkingStopError(Parking parking);

        public void onParkingCancelError(Parking parking);
    }

    public void setDelegate(CurrentParkingItemDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // StartStop tariffs get the layout with a stop button. Every other behaviour, and a null
        // parking, gets the slider layout.
        int layoutID = (mParking != null && mParking.tariffBehaviour == Enums.eTariffBehaviour.StartStop.getValue()) ? R.layout.v_current_parking_startstop_item : R.layout.v_current_parking_selecttimewithslider_item;
        ViewGroup v = (ViewGroup) inflater.inflate(layoutID, container, false);

        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        // With no parking the card body is hidden and no timer or listeners are set up, so this
        // fragment's own ticks and clicks never meet a null mParking.
        if (mParking == null) {
            aq.id(R.id.linear_layout_current_parking).invisible();
            return v;
        }

        // Draws once right away so the card is filled before the view is returned. The timer's
        // first tick at delay 0 then redraws it again.
        showCurrentParking();

        startParkingTime();

        // The extend and receipt buttons are dereferenced without a null check, so both layouts
        // must contain them. Unpark, cancel and stop may be missing from a layout and are checked
        // first.
        aq.id(R.id.btn_parking_extend).getView().setOnClickListener(buttonsClick);
        View btnUnpark = aq.id(R.id.btn_parking_unpark).getView();

        if (btnUnpark != null) {
            btnUnpark.setOnClickListener(buttonsClick);
        }

        View btnCancel = aq.id(R.id.btn_parking_cancel).getView();
        if (btnCancel != null) btnCancel.setOnClickListener(buttonsClick);

        aq.id(R.id.btn_show_receipt).getView().setOnClickListener(buttonsClick);

        if (aq.id(R.id.btn_parking_stop).getView() != null) {
            aq.id(R.id.btn_parking_stop).getView().setOnClickListener(buttonsClick);
        }

        return v;
    }

    @Override
    public void onDestroy() {

        // Cancelling the timer stops further ticks from touching views or the delegate after the
        // fragment is gone. Redraws already posted to the UI thread also check isAdded before
        // drawing.
        stopParkingTime();
        super.onDestroy();
    }

    /**
     * Asks the server for the time steps available to extend this parking, then opens the matching
     * time-selection screen. Returns silently when the stored details are missing or unparsable.
     * The progress dialog shown here is dismissed in both callbacks, but only while the fragment
     * is still added.
     */
    private void extendParking() {
        final ParkingDetails parkingDetails = getCurrentParkingDetails(mParking);
        if (parkingDetails == null) {
            return;
        }

        // The city comes from the saved user selection, not from the parking, and is passed on to
        // the time-selection screen.
        final int cityId = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);

        // Captured once, so the same instant is sent to the server query and to the next screen's
        // arguments. Calling now() twice could give two different tariff dates.
        DateTime tempTariffDate = DateTime.now();
        // Only plate, sector, tariff, street section, space and the merchant flag are sent. The
        // remaining optional query parameters are passed as null.
        new IntegraApiClient(activity).queryParkingOperationWithTimeSteps(tempTariffDate, parkingDetails.plate, parkingDetails.parkingSector, parkingDetails.tariffType, parkingDetails.streetSectionId, parkingDetails.parkingSpace, null, null, null, null, parkingDetails.isMerchantOperation,null,null,null,null, new IntegraBaseApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
            @Override
            public void callback(QueryParkingOperationWithTimeStepsResponse response) {
                // The reply may arrive after the user has left this screen. isAdded keeps it from
                // touching aq or the activity in that case.
                if (isAdded()) {
                    // The server's own message is preferred. When it is empty, the text falls back
                    // to the resource mapped from the result code.
                    String errorString = response.message;
                    int errorResId = UiUtils.getErrorMessageId(response.result);
                    if (TextUtils.isEmpty(errorString)) {
                        errorString = activity.getString(errorResId);
                    }

                    aq.dismiss(pd);
                    //sent info to the extend_fragment
                    if (response.result == 1) {

                        // Only a result of 1 continues to the time-selection screen. Any detail
                        // message from the server is shown first as a toast.
                        if (!TextUtils.isEmpty(response.messageDetail)) {
                            Toast.showToast(activity, response.messageDetail);
                        }

                        // The whole response is stored in the shared static savedResponse before
                        // the next screen is created, so it is already in place when that screen
                        // exists.
                        QueryParkingOperationWithTimeStepsResponse.savedResponse = response;

                        // When the server asks for charges to be shown before confirmation, its
                        // literal is shown as a toast. An empty literal is skipped.
                        if (response.NoticeChargesNow == Enums.eNoticeChargesNowBehaviour.ShowBeforeConfirm.getValue()) {
                            if (!TextUtils.isEmpty(response.NoticeChargesNowLiteral)) {
                                reportError(response.NoticeChargesNowLiteral);
                            }
                        }

                        // A buttons layout of 0 selects the wheel picker, and any other value
                        // selects the button picker. Both get the same arguments from fillArgs.
                        if (response.getButtonsLayout() == 0) {
                            UserParkSelectTimeWheelFragment fragment = new UserParkSelectTimeWheelFragment();
                            fragment.setArguments(UserParkSelectTimeBaseFragment.fillArgs(parkingDetails, cityId, tempTariffDate));
                            ((FragmentsSwitcher) activity).switchFragment(fragment);
                        } else {
                            UserParkSelectTimeFragment fragment = new UserParkSelectTimeFragment();
                            fragment.setArguments(UserParkSelectTimeBaseFragment.fillArgs(parkingDetails, cityId, tempTariffDate));
                            ((FragmentsSwitcher) activity).switchFragment(fragment);

                        }
                    } else if (response.result == -85) {
                        // Result -85 shows the message, the same as the final else branch. Result
                        // -33 is the only failure that leaves this screen, through
                        // HistoryCommonFragment.gotoRechargeBeforeExtendParking, and it shows no
                        // message.
                        reportError(errorString);
                    } else if (response.result == -33) {
                        HistoryCommonFragment.gotoRechargeBeforeExtendParking(activity);
                    } else {
                        reportError(errorString);
                    }
                }

            }

            // Transport failure: closes the dialog and shows the generic server error.
            @Override
            public void error() {
                if (isAdded()) {
                    aq.dismiss(pd);
                    reportError(R.string.error_server);
                }
            }
        });
    }

    /**
     * Hands the whole unpark request to the plate-selection screen's static helper. Unlike extend,
     * it shows no progress dialog here and has no early return when details are missing.
     */
    private void unparkParking() {
        final Parking parking = mParking;
        final ParkingDetails parkingDetails = getCurrentParkingDetails(parking);
        // Stored details are optional; without them no card is sent.
        UserParkSelectPlateFragment.queryUnParkingOperation(parking.plate, parking.zoneId, parking.tariffId, parking.streetSectionId,
                parkingDetails != null ? parkingDetails.creditCardPan : null, parkingDetails != null ? parkingDetails.creditCardType : null, getActivity());
    }

    /**
     * Builds the receipt shown after a successful stop from the server response, with zone, space,
     * street and tariff taken from the stored parking. It then reloads the parkings list and
     * switches to the receipt.
     */
    private void showParkingStopReceipt(Parking parking, StopParkingResponse quer) {
        final Activity activity = getActivity();
        UserParkReceiptFragment fragment = new UserParkReceiptFragment();

        ParkingDetails parkingDetails = null;
        // A malformed parkingDetails string is logged and treated as absent. The modifier lists
        // then stay null, and the header and card fields use their fallbacks.
        try {
            if (!TextUtils.isEmpty(parking.parkingDetails)) {
                Gson gson = new Gson();
                parkingDetails = gson.fromJson(parking.parkingDetails, ParkingDetails.class);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        ArrayList<String> modifierList = null, modifierRemarkList = null, modifierValueList = null;
        if (parkingDetails != null) {
            modifierList = parkingDetails.modifierList;
            modifierRemarkList = parkingDetails.modifierRemarkList;
            modifierValueList = parkingDetails.modifierValueList;
        }

        DateTime tempInitialDate = DateTimeUtils.getFromString(quer.initialDate);
        DateTime tempFinalDate = DateTimeUtils.getFromString(quer.endDate);

        // Keeps the receipt's start no later than its end. For an initial date of 10:30 and an end
        // date of 10:20, both dates shown become 10:20.
        String finalInitialDate = quer.initialDate;
        if(tempInitialDate.isAfter(tempFinalDate))
        {
            finalInitialDate = quer.endDate;
        }

        // Parsing an empty JSON object gives a fresh ParkingDetails with no fields set from JSON.
        // This lets the four card and bonus fields below be read when no details were stored.
        ParkingDetails cardDetails = parkingDetails != null ? parkingDetails : new Gson().fromJson("{}", ParkingDetails.class);

        // The bonus amount passed is quantity minus quantity without bonus, so 250 and 200 give
        // 50. The receipt header prefers the server's label and falls back to the stored one.
        fragment.setArguments(UserParkReceiptFragment.fillArgs(quer.plate, quer.cityDatetime, parking.zoneDescription, parking.zoneId,
                parking.parkingSpaceDescription, parking.parkingSpace, parking.streetSection, parking.streetSectionId, parking.tariffId, parking.tariffDescription,
                finalInitialDate, quer.endDate, quer.total, quer.quantity, quer.q_plus_vat, quer.fee, quer.vat, quer.fee, quer.q_fee_plus_vat, quer.q_without_bon,quer.serviceParkingBaseQuantityLbl, quer.serviceParkingVariableQuantityLbl, quer.quantity - quer.q_without_bon,
                quer.operationid, quer.layout, quer.serviceParkingLbl, quer.serviceFeeLbl, quer.serviceVATLbl, quer.serviceFeeVATLbl, quer.serviceTotalLbl, UserParkSelectTimeBaseFragment.getBonificationName(quer.per_bon, quer.vehicletype, activity), quer.fee, quer.currency,
                modifierList, modifierRemarkList, modifierValueList, !TextUtils.isEmpty(quer.receiptHeaderLbl) ? quer.receiptHeaderLbl : (parkingDetails != null ? parkingDetails.receiptHeaderLabel : null), quer.externalID, quer.tariffTime, quer.serviceParkingBaseLbl, quer.serviceParkingVariableLbl,
                cardDetails.creditCardPan, cardDetails.creditCardType, cardDetails.percetageBonification, cardDetails.parkingWarking));

        ((FragmentsSwitcher) activity).loadParkings();
        ((FragmentsSwitcher) activity).switchFragment(fragment);
    }

    /**
     * Replaces the current screen with the cancel confirmation built from quer.total. Does nothing
     * when the fragment is no longer attached to an activity.
     */
    private void showParkingCancelSuccess(Parking parking, CancelParkingResponse quer) {
        final Activity activity = getActivity();
        if(activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(ParkingOperationCancelSuccessFragment.getFragment(quer.total), false);
        }
    }

    /**
     * Builds a receipt fragment from a cancel response the same way showParkingStopReceipt does
     * from a stop response, date clamp included. It switches to the receipt without reloading the
     * parkings list.
     */
    private void showParkingCancelReceipt(Parking parking, CancelParkingResponse quer) {
        final Activity activity = getActivity();
        UserParkReceiptFragment fragment = new UserParkReceiptFragment();

        ParkingDetails parkingDetails = null;
        try {
            if (!TextUtils.isEmpty(parking.parkingDetails)) {
                Gson gson = new Gson();
                parkingDetails = gson.fromJson(parking.parkingDetails, ParkingDetails.class);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        ArrayList<String> modifierList = null, modifierRemarkList = null, modifierValueList = null;
        if (parkingDetails != null) {
            modifierList = parkingDetails.modifierList;
            modifierRemarkList = parkingDetails.modifierRemarkList;
            modifierValueList = parkingDetails.modifierValueList;
        }

        DateTime tempInitialDate = DateTimeUtils.getFromString(quer.initialDate);
        DateTime tempFinalDate = DateTimeUtils.getFromString(quer.endDate);

        // Same clamp as for a stop: an initial date after the end date is replaced by the end
        // date.
        String finalInitialDate = quer.initialDate;
        if(tempInitialDate.isAfter(tempFinalDate))
        {
            finalInitialDate = quer.endDate;
        }

        fragment.setArguments(UserParkReceiptFragment.fillArgs(quer.plate, quer.cityDatetime, parking.zoneDescription, parking.zoneId,
                parking.parkingSpaceDescription, parking.parkingSpace, parking.streetSection, parking.streetSectionId, parking.tariffId, parking.tariffDescription,
                finalInitialDate, quer.endDate, quer.total, quer.quantity, quer.q_plus_vat, quer.fee, quer.vat, quer.fee, quer.q_fee_plus_vat, quer.q_without_bon,quer.serviceParkingBaseQuantityLbl, quer.serviceParkingVariableQuantityLbl, quer.quantity - quer.q_without_bon,
                quer.operationid, quer.layout, quer.serviceParkingLbl, quer.serviceFeeLbl, quer.serviceVATLbl, quer.serviceFeeVATLbl, quer.serviceTotalLbl, UserParkSelectTimeBaseFragment.getBonificationName(quer.per_bon, quer.vehicletype, activity), quer.fee, quer.currency,
                modifierList, modifierRemarkList, modifierValueList, !TextUtils.isEmpty(quer.receiptHeaderLbl) ? quer.receiptHeaderLbl : (parkingDetails != null ? parkingDetails.receiptHeaderLabel : null), quer.externalID, quer.tariffTime, quer.serviceParkingBaseLbl, quer.serviceParkingVariableLbl,
                parkingDetails.creditCardPan, parkingDetails.creditCardType, parkingDetails.percetageBonification, parkingDetails.parkingWarking));

        ((FragmentsSwitcher) activity).switchFragment(fragment);
    }

    /**
     * Stops a start-stop parking on the server. Result 1 tells the delegate before the receipt
     * screen replaces this one. Result -78 shows the mapped error and reports onParkingStopError.
     * Any other result only shows the error.
     */
    private void stopParking() {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
        // Captured locally so the callbacks report and show this exact parking record.
        final Parking parking = mParking;
        new IntegraApiClient(activity).stopParkingOperation(parking.plate, parking.zoneId, parking.tariffId, parking.streetSectionId, new IntegraBaseApiClient.ApiCallback<StopParkingResponse>() {
            @Override
            public void callback(StopParkingResponse response) {
                if (isAdded()) {
                    aq.dismiss(pd);
                    if (response.result == -78) {
                        reportError(UiUtils.getErrorMessageId(response.result));
                        if (mDelegate != null) {
                            mDelegate.onParkingStopError(parking);
                        }

                    } else if (response.result == 1) {
                        if (mDelegate != null) {
                            mDelegate.onParkingStoped(parking, response);
                        }
                        showParkingStopReceipt(parking, response);
                    } else {
                        reportError(UiUtils.getErrorMessageId(response.result));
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
    }

    /**
     * Cancels the operation using the operation id from the stored details. Without details there
     * is no id, so the dialog is closed and the method returns without any message.
     */
    private void cancelParking() {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
        final Parking parking = mParking;

        ParkingDetails parkingDetails = null;
        if (!TextUtils.isEmpty(parking.parkingDetails)) {
            Gson gson = new Gson();
            parkingDetails = gson.fromJson(parking.parkingDetails, ParkingDetails.class);
        }

        if (parkingDetails == null) {
            aq.dismiss(pd);
            return;
        }

        new IntegraApiClient(activity).cancelParkingOperation(parking.plate, parking.zoneId, parking.tariffId, parking.streetSectionId, parkingDetails.operationId, new IntegraBaseApiClient.ApiCallback<CancelParkingResponse>() {
            @Override
            public void callback(CancelParkingResponse response) {
                if (isAdded()) {
                    aq.dismiss(pd);
                    // Results -78 and -113 show their mapped message and report
                    // onParkingCancelError. Result 1 reports onParkingCancelled, reloads the
                    // parkings and shows the cancel success screen. Other results only show the
                    // message.
                    if (response.result == -78 || response.result == -113) {
                        reportError(UiUtils.getErrorMessageId(response.result));
                        if (mDelegate != null) {
                            mDelegate.onParkingCancelError(parking);
                        }

                    } else if (response.result == 1) {
                        if (mDelegate != null) {
                            mDelegate.onParkingCancelled(parking, response);
                        }

                        FragmentsSwitcher switcher = ((FragmentsSwitcher) activity);
                        switcher.loadParkings();
                        showParkingCancelSuccess(parking, response);
                    } else {
                        reportError(UiUtils.getErrorMessageId(response.result));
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
    }

    /**
     * Button click listener
     */
    private View.OnClickListener buttonsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every button and dispatches by view id; ids not listed are
            // ignored. Stop and cancel go through the confirmation helpers, while extend, unpark
            // and receipt act at once.
            int id = v.getId();
            if (id == R.id.btn_menu) {
                FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
                fragmentsSwitcher.openSlideMenu();
            } else if (id == R.id.btn_parking_extend) {
                extendParking();
            } else if (id == R.id.btn_parking_unpark) {
                unparkParking();
            } else if (id == R.id.btn_parking_stop) {
                askStopParking();
            } else if (id == R.id.btn_parking_cancel) {
                askCancelParking();
            } else if (id == R.id.btn_show_receipt) {
                showReceipt();
            }
        }
    };

    /**
     * Builds, without showing, the regular receipt from the stored details alone. The end date
     * fills the city date-time slot, and null is passed for the operation id and external id. The
     * caller switches to the returned fragment.
     */
    private BaseFragment showRegularReceipt(Parking parking, ParkingDetails parkingDetails) {
        UserParkReceiptFragment fragment = new UserParkReceiptFragment();

        // Stored as text: empty becomes 0 and "150" becomes 150. Any other value must be a valid
        // integer, since Integer.parseInt throws otherwise.
        int quantityWithoutBonification = TextUtils.isEmpty(parkingDetails.quantityWithoutBonification) ? 0 : Integer.parseInt(parkingDetails.quantityWithoutBonification);

        fragment.setArguments(UserParkReceiptFragment.fillArgs(parkingDetails.plate, parkingDetails.endDate, parking.zoneDescription, parkingDetails.parkingSector,
                parkingDetails.parkingSpaceDescription, parkingDetails.parkingSpace, parkingDetails.streetSection, parkingDetails.streetSectionId, parkingDetails.tariffType, parkingDetails.tariffDesc,
                parkingDetails.beginningDate, parkingDetails.endDate, parkingDetails.total, parkingDetails.quantity, parkingDetails.q_plus_vat, parkingDetails.fee, parkingDetails.vat, parkingDetails.fee,
                parkingDetails.quantityFeePlusVat, quantityWithoutBonification,parkingDetails.serviceParkingBaseQuantityLbl, parkingDetails.serviceParkingVariableQuantityLbl, parkingDetails.bonus, null,
                parkingDetails.layoutType, parkingDetails.baseName, parkingDetails.feeName, parkingDetails.vatName, parkingDetails.feeVatName, parkingDetails.totalName, parkingDetails.bonificationName,
                parkingDetails.fee, parkingDetails.currency, parkingDetails.modifierList, parkingDetails.modifierRemarkList, parkingDetails.modifierValueList, parkingDetails.receiptHeaderLabel, null,parkingDetails.payedTime,
                parkingDetails.serviceParkingBaseName, parkingDetails.serviceParkingVariableName,
                parkingDetails.creditCardPan, parkingDetails.creditCardType, parkingDetails.percetageBonification, parkingDetails.parkingWarking));

        fragment.setDoSimpleBack();

        return fragment;
    }

    /**
     * Same as the regular receipt, but for pre-booking tariffs. It also passes the stored
     * operation id and whether the user may edit the plate, which is true only when
     * userCanEditPlate is 1.
     */
    private BaseFragment showPrebookingReceipt(Parking parking, ParkingDetails parkingDetails) {
        UserParkReceiptPrebookingFragment fragment = new UserParkReceiptPrebookingFragment();

        int quantityWithoutBonification = TextUtils.isEmpty(parkingDetails.quantityWithoutBonification) ? 0 : Integer.parseInt(parkingDetails.quantityWithoutBonification);

        fragment.setArguments(UserParkReceiptPrebookingFragment.fillArgs(parkingDetails.plate, parkingDetails.endDate, parking.zoneDescription, parkingDetails.parkingSector,
                parkingDetails.parkingSpaceDescription, parkingDetails.parkingSpace, parkingDetails.streetSection, parkingDetails.streetSectionId, parkingDetails.tariffType, parkingDetails.tariffDesc,  parkingDetails.beginningDate, parkingDetails.endDate, parkingDetails.total, parkingDetails.quantity, parkingDetails.q_plus_vat,
                parkingDetails.fee, parkingDetails.vat, parkingDetails.fee, parkingDetails.quantityFeePlusVat, quantityWithoutBonification,parkingDetails.serviceParkingBaseQuantityLbl, parkingDetails.serviceParkingVariableQuantityLbl, parkingDetails.bonus, parkingDetails.operationId,
                parkingDetails.layoutType, parkingDetails.baseName, parkingDetails.feeName, parkingDetails.vatName, parkingDetails.feeVatName, parkingDetails.totalName, parkingDetails.bonificationName,
                parkingDetails.fee, parkingDetails.currency, parkingDetails.modifierList, parkingDetails.modifierRemarkList, parkingDetails.modifierValueList, parkingDetails.receiptHeaderLabel, null, parkingDetails.payedTime,
                parkingDetails.serviceParkingBaseName, parkingDetails.serviceParkingVariableName,
                parkingDetails.creditCardPan, parkingDetails.creditCardType, parkingDetails.percetageBonification, parkingDetails.parkingWarking,
                parkingDetails.userCanEditPlate == 1));
        fragment.setDoSimpleBack();

        return fragment;
    }

    /**
     * Opens the receipt for the current parking from its stored details. Pre-booking tariffs get
     * the pre-booking layout and all others the regular one. If deserialising throws or gives
     * null, the tap does nothing.
     */
    private void showReceipt() {
        Parking parking = mParking;
        ParkingDetails parkingDetails = null;
        try {
            Gson gson = new Gson();
            parkingDetails = gson.fromJson(parking.parkingDetails, ParkingDetails.class);
        } catch (Exception e) {
        }

        if (parkingDetails != null) {

            BaseFragment fragment = null;

            if (parking.tariffBehaviour == Enums.eTariffBehaviour.PreBookingDays.getValue()) {
                fragment = showPrebookingReceipt(parking, parkingDetails);
                ((UserParkReceiptPrebookingFragment) fragment).setDoSimpleBack();
            } else {
                fragment = showRegularReceipt(parking, parkingDetails);
                ((UserParkReceiptFragment) fragment).setDoSimpleBack();
            }

            FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
            fragmentsSwitcher.switchFragment(fragment);
        }
    }

    /**
     * With warnBeforeStopParking on, shows a two-button dialog; labels and listeners are paired by
     * list position. The first button only logs that the user kept parking, and the second logs
     * and stops. With the setting off, the tap is logged and the parking stops at once.
     */
    private void askStopParking() {
        if (AppConfigurationManager.getInstance().getConfiguration().warnBeforeStopParking) {
            List<String> list = new ArrayList<>();
            list.add(getString(R.string.stop_btn1));
            list.add(getString(R.string.stop_btn2));
            List<View.OnClickListener> listOfListeners = new ArrayList<>();
            listOfListeners.add(view -> {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ContinueParkedFromDialog.getName());
            });
            listOfListeners.add(view -> {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StopParkingFromDialog.getName());
                stopParking();
            });

            Toast.showToastVertical(getString(R.string.stop_msg1), getString(R.string.stop_msg2), getActivity(), "", listOfListeners, list);

        } else {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StopParkingButton.getName());
            stopParking();
        }
    }

    /**
     * Same confirmation flow as askStopParking, using the same warnBeforeStopParking flag and
     * dialog texts. The second button cancels instead of stopping, and different analytics names
     * are logged.
     */
    private void askCancelParking() {
        if (AppConfigurationManager.getInstance().getConfiguration().warnBeforeStopParking) {
            List<String> list = new ArrayList<>();
            list.add(getString(R.string.stop_btn1));
            list.add(getString(R.string.stop_btn2));
            List<View.OnClickListener> listOfListeners = new ArrayList<>();
            listOfListeners.add(view -> {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ContinueParkedFromDialog.getName());
            });
            listOfListeners.add(view -> {
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CancelParkingFromDialog.getName());
                cancelParking();
            });

            Toast.showToastVertical(getString(R.string.stop_msg1), getString(R.string.stop_msg2), getActivity(), "", listOfListeners, list);

        } else {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CancelParkingButton.getName());
            cancelParking();
        }
    }

    /**
     * Shows a toast for a string resource id, such as one from UiUtils.getErrorMessageId.
     */
    private void reportError(int errorMessage) {
        Activity activity = getActivity();
        Toast.showToast(activity, errorMessage);
    }

    /**
     * Shows a toast with text already resolved, such as a server message or literal.
     */
    private void reportError(String errorMessage) {
        Activity activity = getActivity();
        Toast.showToast(activity, errorMessage);
    }

    /**
     * Redraws the card for the current tariff behaviour. Called at view creation and on every tick
     * before the end date, it needs mParking and aq to be set.
     */
    final void showCurrentParking() {
        if (mParking.tariffBehaviour == Enums.eTariffBehaviour.StartStop.getValue()) {
            showParkingOperationStartStop(mParking);

        } else {
            showParkingOperationDefault(mParking);
        }
    }

    /**
     * Shows the end-of-parking dialog with a single button labelled finishParkingButtonLiteral.
     * The caller supplies the one listener paired with it.
     */
    final void showEndParkingMessage(String message, String finishParkingButtonLiteral, List<View.OnClickListener> listOfListeners) {
        List<String> listOfButtons = new ArrayList<>();

        listOfButtons.add(finishParkingButtonLiteral);

        Toast.showToast(message, "", getActivity(), listOfListeners, listOfButtons);
    }

    /**
     * Hidden parkings finish silently; for other parkings the delegate, if set, is told. Reached
     * from the timer and from the end-of-parking dialog button.
     */
    final void finishParkingOperation(Parking parking) {
        if (!parking.hidden) {
            if (mDelegate != null) {
                mDelegate.onParkingFinished(parking);
            }
        }
    }

    /**
     * Starts a new parking for the same plate and zone after one has expired. parkingSector must
     * hold an integer zone id. The looked-up zone may be null when the city data has no such zone,
     * and it is passed on as it is.
     */
    final void restartOperation(ParkingDetails parkingDetails) {

        int zoneId = Integer.parseInt(parkingDetails.parkingSector);

        QueryLoginCityResponse.Zone zone = CityDataSaver.getInstance().getCityData().zoneTar.getZone(zoneId);

        ParkingParamsContainer parkingParams = new ParkingParamsContainer();
        parkingParams.setPlateNumber(parkingDetails.plate);
        parkingParams.setZone(zone);

        String lat = parkingDetails.gpsLatitude;
        String lon = parkingDetails.gpsLongitude;

        // Location is attached only when both coordinates are present. Commas are turned into dots
        // before parsing, so "40,5" becomes 40.5. A parse failure is logged, and the request goes
        // ahead without a location.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
            try {

                Location location = new Location("GPS");
                location.setLatitude(Double.parseDouble(lat.replace(",", ".")));
                location.setLongitude(Double.parseDouble(lon.replace(",", ".")));

                CLocation clocation = new CLocation();
                clocation.setPhyLocation(location);

                parkingParams.setLocation(clocation);

            } catch (Exception e) {
                Log.e(TAG, "Bad parkingDetails GPS data!");
            }
        }

        // Hands the built parameters to the plate-selection screen's static query helper.
        UserParkSelectPlateFragment.queryForParkingWithZoneAndPlate(parkingParams, getActivity());
    }

    /**
     * Cancels the current timer, if any. The reference is not cleared, and exceptions from cancel
     * are ignored.
     */
    private void stopParkingTime() {
        try {
            if (endParkingTimer != null) {
                endParkingTimer.cancel();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Cancels any earlier timer first, so repeated calls never leave two tasks ticking. The task
     * runs at once and then every PARKING_PANEL_REFRESH_RATE ms on the timer's own thread, so all
     * view work is posted with runOnUiThread.
     */
    private void startParkingTime() {
        stopParkingTime();
        endParkingTimer = new Timer();

        endParkingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                final Parking parking = mParking;
                // getActivity returns null once the fragment is detached. The tick then does
                // nothing, but the timer keeps running until onDestroy cancels it.
                if (parking == null || activity == null)
                    return;

                // The current time comes from UserParkCurrentParkingFragment.getCurrentTime rather
                // than DateTime.now().
                if (parking.endDate.isBefore(UserParkCurrentParkingFragment.getCurrentTime(activity))) {
                    ParkingDetails parkingDetails = null;

                    try {
                        Gson gson = new Gson();
                        parkingDetails = gson.fromJson(parking.parkingDetails, ParkingDetails.class);
                    } catch (Exception e) {
                    }

                    // A parking whose details carry an idServiceType asks the user before
                    // finishing. Any other expired parking is finished straight away.
                    final boolean hasServiceType = parkingDetails != null && !TextUtils.isEmpty(parkingDetails.idServiceType);

                    // Status goes from Showing to AskUser here, then from AskUser to AskingUser on
                    // the UI thread when the dialog opens. Later ticks find AskingUser, so the
                    // dialog appears once even though the expiry check repeats every second. Any
                    // other starting status shows no dialog.
                    if (hasServiceType && parking.status == Enums.eParkingOperationStatus.Showing.getValue()) {
                        parking.status = Enums.eParkingOperationStatus.AskUser.getValue();
                    }

                    // Effectively final copy for the lambda. It is non-null whenever
                    // hasServiceType is true, and that is the only branch that reads it.
                    final ParkingDetails detailsCopy = parkingDetails;

                    activity.runOnUiThread(() -> {
                        if (hasServiceType) {
                            if (parking.status == Enums.eParkingOperationStatus.AskUser.getValue()) {
                                List<View.OnClickListener> listOfListeners = new ArrayList<>();
                                // A restartTariff that is present and not "0" makes the dialog
                                // button start a new operation before finishing this one.
                                // Otherwise the button only finishes it.
                                if (detailsCopy != null && !TextUtils.isEmpty(detailsCopy.restartTariff) && !detailsCopy.restartTariff.equals("0")) {
                                    listOfListeners.add(view -> {
                                        restartOperation(detailsCopy);
                                        finishParkingOperation(parking);
                                    });
                                } else {
                                    listOfListeners.add(view -> finishParkingOperation(parking));
                                }
                                parking.status = Enums.eParkingOperationStatus.AskingUser.getValue();

                                showEndParkingMessage(detailsCopy.endParkingLiteral, detailsCopy.buttonEndParkingLiteral, listOfListeners);
                            }
                        } else {
                            // This branch runs on each tick after the end date for as long as the
                            // timer keeps running.
                            finishParkingOperation(parking);
                        }
                    });
                } else {
                    // Before the end date, each tick redraws the card, unless the fragment is no
                    // longer added.
                    activity.runOnUiThread(() -> {
                        if (isAdded()) {
                            showCurrentParking();
                        }
                    });
                }
            }
        }, 0, PARKING_PANEL_REFRESH_RATE);
    }

    /**
     * Draws the buttons and slider for tariffs other than StartStop. Extend, unpark and cancel
     * follow the details' flags, stop is always hidden and the receipt is always shown. Returns
     * before drawing anything when details are missing.
     */
    private void showParkingOperationDefault(Parking parking) {
        final Activity activity = getActivity();
        ParkingDetails parkingDetails = getCurrentParkingDetails(parking);

        if (parkingDetails == null)
            return;

        if (parkingDetails.isExtendable()) {
            aq.id(R.id.btn_parking_extend).visible();
        } else {
            aq.id(R.id.btn_parking_extend).gone();
        }

        if (parkingDetails.isRefundable()) {
            aq.id(R.id.btn_parking_unpark).visible();
        } else {
            aq.id(R.id.btn_parking_unpark).gone();
        }

        if (parkingDetails.isCancelable()) {
            aq.id(R.id.btn_parking_cancel).visible();
        } else {
            aq.id(R.id.btn_parking_cancel).gone();
        }

        aq.id(R.id.btn_parking_stop).gone();
        aq.id(R.id.btn_show_receipt).visible();

        DateTime tempNow = UserParkCurrentParkingFragment.getCurrentTime(activity);

        // The slider spans the parking interval in seconds. Start 10:00, end 11:00 and now 10:15
        // give max 3600 and progress 900. If the start is still ahead, max becomes 4 and progress
        // stays 0, so the bar shows empty.
        int totalSeconds = Seconds.secondsBetween(parking.startDate, parking.endDate).getSeconds();
        int currentSeconds = 0;

        if (!parking.startDate.isAfter(tempNow)) {
            currentSeconds = Seconds.secondsBetween(parking.startDate, tempNow).getSeconds();
        } else {
            totalSeconds = 4;
        }

        // The view is cast to SeekBar, so sliderTime must be a SeekBar in both layouts.
        ProgressBar timeSlider = ((SeekBar) aq.id(R.id.sliderTime).getView());
        timeSlider.setMin(0);

        timeSlider.setMax(totalSeconds);
        timeSlider.setProgress(currentSeconds);

        showParkingOperationCommonData(parking);
    }

    /**
     * Same as the default draw but for StartStop tariffs. There is no cancel button and the
     * receipt is hidden. When stopping is not allowed, the stop button is made invisible rather
     * than gone, so it keeps its space.
     */
    private void showParkingOperationStartStop(Parking parking) {
        final Activity activity = getActivity();
        ParkingDetails parkingDetails = getCurrentParkingDetails(parking);

        if (parkingDetails == null)
            return;

        if (parkingDetails.isExtendable()) {
            aq.id(R.id.btn_parking_extend).visible();
        } else {
            aq.id(R.id.btn_parking_extend).gone();
        }

        if (parkingDetails.isRefundable()) {
            aq.id(R.id.btn_parking_unpark).visible();
        } else {
            aq.id(R.id.btn_parking_unpark).gone();
        }

        aq.id(R.id.btn_show_receipt).gone();

        if (parkingDetails.isStoppeable()) {
            aq.id(R.id.btn_parking_stop).visible();
        } else {
            aq.id(R.id.btn_parking_stop).invisible();
        }

        DateTime tempNow = UserParkCurrentParkingFragment.getCurrentTime(activity);

        int totalSeconds = Seconds.secondsBetween(parking.startDate, parking.endDate).getSeconds();
        int currentSeconds = 0;

        if (!parking.startDate.isAfter(tempNow)) {
            currentSeconds = Seconds.secondsBetween(parking.startDate, tempNow).getSeconds();
        } else {
            totalSeconds = 4;
        }

        ProgressBar timeSlider = ((SeekBar) aq.id(R.id.sliderTime).getView());
        timeSlider.setMin(0);

        timeSlider.setMax(totalSeconds);
        timeSlider.setProgress(currentSeconds);

        showParkingOperationCommonData(parking);
    }

    /**
     * Fills the start day-name row through UiUtils using the start view ids.
     */
    private void showStartDayName(DateTime date) {
        UiUtils.showDayName(date, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    /**
     * Fills the end day-name row through UiUtils using the end view ids.
     */
    private void showEndDayName(DateTime date) {
        UiUtils.showDayName(date, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());
    }

    /**
     * Fills the fields shared by both layouts. It runs after the per-layout button setup, so its
     * last rule, hiding extend when parkedInLatestStep is 1, overrides on every tick the extend
     * visibility set before it.
     */
    private void showParkingOperationCommonData(Parking parking) {
        DateTime tempCurrentTime = UserParkCurrentParkingFragment.getCurrentTime(getActivity());

        ParkingDetails parkingDetails = getCurrentParkingDetails(parking);

        if (parkingDetails == null)
            return;

        final String plate = parkingDetails.plate;
        aq.id(R.id.parking_information_plate).text(plate);

        final DateTime endDate = parking.endDate;
        aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
        showEndDayName(endDate);

        // parkingSector must hold an integer. When the city data has no matching zone, the zone
        // row is hidden.
        int zoneId = Integer.parseInt(parkingDetails.parkingSector);
        QueryLoginCityResponse.Zone zone = CityDataSaver.getInstance().getCityData().zoneTar.getZone(zoneId);
        if (zone != null) {
            aq.id(R.id.parking_information_zone).text(zone.getZoneDescription());
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }

        if (parkingDetails.tariffDesc != null) {
            aq.id(R.id.parking_information_tariff).text(parkingDetails.tariffDesc);
        } else {
            aq.id(R.id.linear_layout_parking_receipt_rate).gone();
        }

        if (parkingDetails.parkingSpaceDescription != null) {
            aq.id(R.id.parking_slot).text(parkingDetails.parkingSpaceDescription);
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).visible();
        } else {
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();
        }

        // For slider tariffs, the stored start date is rounded down to the whole minute and
        // written back to the parking, so 10:15:42 becomes 10:15:00. Later ticks change nothing,
        // since the seconds are then 0.
        if (parking.tariffBehaviour == Enums.eTariffBehaviour.SelectTimeWithSlider.getValue()) {
            DateTime temp = parking.startDate;
            parking.startDate = temp.minusSeconds(temp.getSecondOfMinute());
        }

        final DateTime startDate = parking.startDate;
        aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
        aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
        showStartDayName(startDate);

        StringBuilder remainingTime = new StringBuilder();

        // With start 10:00 and end 11:00, at 10:20 this shows the span from now to 11:00, and at
        // 11:05 it shows "-" before the span from 11:00 to now. Until the start has passed, it
        // shows the full start-to-end span.
        if (parking.startDate.isBefore(tempCurrentTime)) {
            if (tempCurrentTime.isAfter(parking.endDate)) {
                remainingTime.append("-").append(UiUtils.getTimeBeetweenDates(parking.endDate, tempCurrentTime));
            } else {
                remainingTime.append(UiUtils.getTimeBeetweenDates(tempCurrentTime, parking.endDate));
            }
        } else {
            remainingTime.append(UiUtils.getTimeBeetweenDates(parking.startDate, parking.endDate));
        }

        aq.id(R.id.textview_remaining_time).text(remainingTime);

        StringBuilder paidTime = new StringBuilder();

        // payedTime goes through UiUtils.getTimeFromMinutes, so it is counted in minutes.
        paidTime.append(UiUtils.getTimeFromMinutes(parkingDetails.payedTime));

        // With no under-wheel literal, the paid time is shown and the service row hidden.
        // Otherwise the literal row is shown and the paid-time text is left as it was.
        if (TextUtils.isEmpty(parkingDetails.underWheelLiteral)) {
            aq.id(R.id.parking_information_paidtime).text(paidTime);
            aq.id(R.id.linear_layout_parking_service_info).gone();
        } else {
            aq.id(R.id.parking_service_info).text(parkingDetails.underWheelLiteral);
            aq.id(R.id.linear_layout_parking_service_info).visible();
        }

        // A stop literal from the details replaces the end-parking label. When it is empty, the
        // layout's text stays.
        if (!TextUtils.isEmpty(parkingDetails.buttonStopLiteral)) {
            aq.id(R.id.textview_end_parking).text(parkingDetails.buttonStopLiteral);
        }

        StringBuilder timeElapsed = new StringBuilder();

        // Before the start, elapsed time is the zero span from now to now. Afterwards the start is
        // moved back one second, so at the exact start instant it counts one second rather than
        // zero.
        if (tempCurrentTime.isBefore(parking.startDate)) {
            timeElapsed.append(UiUtils.getTimeBeetweenDates(tempCurrentTime, tempCurrentTime));
        } else {
            timeElapsed.append(UiUtils.getTimeBeetweenDates(parking.startDate.minusSeconds(1), tempCurrentTime));
        }

        aq.id(R.id.parking_time_elapsed).text(timeElapsed);

        if (parking.parkedInLatestStep == 1) {
            aq.id(R.id.btn_parking_extend).gone();
        }
    }

    /**
     * Parses the parking's stored JSON details. Returns null for an empty string or when parsing
     * throws, logging the exception message. Every caller treats null as a reason to skip its
     * action or drawing.
     */
    private ParkingDetails getCurrentParkingDetails(Parking parking) {
        try {
            if (!TextUtils.isEmpty(parking.parkingDetails)) {
                Gson gson = new Gson();
                return gson.fromJson(parking.parkingDetails, ParkingDetails.class);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }


}
