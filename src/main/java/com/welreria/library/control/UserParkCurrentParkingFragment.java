/*
 * Shows the signed-in user's current parkings in a swipeable pager and keeps the local parking
 * table and expiry alarms in step with the server. On resume it deletes parkings that ended more
 * than a day ago. It then reloads the rows for the current user and city, ordered by end date, and
 * builds one CurrentParkingItemFragment per row. Static helpers turn each server park into a Step,
 * a ParkingDetails JSON, a NotificationBag JSON and a Parking row. They schedule
 * ParkingExpireReceiver alarms, keyed by ids derived from the plate, and track them in the shared
 * NotificationList. Stop and cancel callbacks from items resync from the server response, while
 * stop or cancel errors end the parking locally at the current time.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.telvero.privatelib.api.CancelParkingResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryCurrentParkingOperationsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.telvero.privatelib.api.SetFavouritesAreasResponse;
import com.telvero.privatelib.api.StopParkingCommonResponse;
import com.telvero.privatelib.api.StopParkingResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.Notification;
import com.telvero.privatelib.api.model.NotificationList;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.Parking;
import com.welreria.library.db.ParkingDAO;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.utils.CurrenciesLoader;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.NotificationBag;
import com.welreria.library.utils.ParkingExpireReceiver;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.CurrentParkingItemFragment;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

/**
 * Hosts the current-parkings pager and receives each item fragment's finish, stop and cancel
 * callbacks through CurrentParkingItemDelegate, passing itself as the delegate when
 * loadCurrentParkings builds the adapter. The host activity must implement FragmentsSwitcher,
 * because several methods cast getActivity() to it.
 */
public class UserParkCurrentParkingFragment extends BaseFragment implements CurrentParkingItemFragment.CurrentParkingItemDelegate {
    public static final String INTENT_ACTION_PARKING_EXPIRATION = "ParkingExpirationAction";
    private static String TAG = UserParkCurrentParkingFragment.class.getSimpleName();

    /**
     * City clock offset from UTC, shared by every instance because it is static. onCreateView
     * overwrites it on each view creation, and getCurrentTime fills it lazily while it is still
     * null.
     */
    private static Seconds mCityCurrentTimeOffset;

    private AQuery aq;
    /**
     * Index of the parking whose details getCurrentParkingDetails reads. initParkings resets it to
     * 0, and nothing in this class sets any other value.
     */
    private int currentParkingIndex;


    /**
     * Filled by getUserInfo on first use and reused afterwards. manageFavourite updates and saves
     * this cached object.
     */
    private UserInfo mUserInfo = null;
    /**
     * True while a setFavouriteAreas request is in flight. manageFavourite returns early while it
     * is set, and both the success and error callbacks clear it.
     */
    private boolean mSettingFavourite;

    private boolean cityHasUnparking;

    private PagerAdapter mParkingsAdapter;

    private ViewPager mViewPagerParkings;
    /**
     * Parkings shown in the pager, soonest end first. The same list object is handed to
     * ParkingsSlidePagerAdapter. It is null before the first loadCurrentParkings call, which makes
     * purgeParkingList do nothing on the first resume, and it is non-null after that call.
     */
    private List<Parking> parkingList;

    /**
     * Returns the current instant in the UTC zone shifted by the city offset. For example, with an
     * offset of 3600 seconds and a UTC time of 10:00, the result reads 11:00. If no offset is
     * cached and the activity is null or returns none, the plain UTC now is returned and nothing
     * is cached.
     */
    public static DateTime getCurrentTime(Activity activity) {
        // The offset is fetched from the activity only while nothing is cached; once set, it stays
        // until onCreateView replaces it. A non-null activity that is not a FragmentsSwitcher
        // throws ClassCastException here.
        if (mCityCurrentTimeOffset == null) {
            if (activity != null) {
                mCityCurrentTimeOffset = ((FragmentsSwitcher) activity).getCityTimeOffset();
            }
            if (mCityCurrentTimeOffset == null) {
                return new DateTime().toDateTime(DateTimeZone.UTC);
            }
        }
        return DateTime.now().toDateTime(DateTimeZone.UTC).plusSeconds(mCityCurrentTimeOffset.getSeconds());
    }

    /**
     * Builds the view, points AQuery at it, refreshes the shared city offset and wires the menu
     * button and the notifications-disabled banner to buttonsClick. buttonsClick is a field
     * initializer, so it already exists when this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_user_park_current_parking, null);
        FontManager.overrideFonts(rootView);

        aq = new AQuery(rootView);

        // Refreshes the static offset on every view creation. If the host returns null,
        // getCurrentTime tries the host again on its next call.
        mCityCurrentTimeOffset = ((FragmentsSwitcher)getActivity()).getCityTimeOffset();
        cityHasUnparking = AppConfigurationManager.getInstance().getConfiguration().isLeaveOperEnabled();

        aq.id(R.id.btn_menu).getView().setOnClickListener(buttonsClick);
        aq.id(R.id.linear_layout_notifications_disabled).clicked(buttonsClick);

        // Prebooking flavours set the session_current string as the title; other flavours keep the
        // title from the layout.
        if(FlavourUtils.cityIsPrebooking()){
            aq.id(R.id.title).text(R.string.session_current);
        }

        return rootView;
    }

    /**
     * The order of steps matters. The purge works on the list from the previous load and deletes
     * expired rows before initParkings queries the database again, so those rows never reach the
     * new pager. The back-key listener and the keyboard hiding both need getView(), which is
     * available by onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Make a simple purge on parking list
        purgeParkingList();

        // Prepare view pager adapters to be loaded
        initParkings();

        disableBackButton();
        checkNotificationsEnabled();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAlternativeStatusBarColor();
    }

    /**
     * Replaces the local parking table with the server's current parks and reconciles expiry
     * alarms with the shared NotificationList. It first cancels alarms of local parkings that no
     * longer have a matching notification. It then drops this user's notifications whose parking
     * is missing locally or on the server. Finally it deletes every row and rebuilds one row per
     * server park. Alarms are scheduled only for parks without an existing notification, so a
     * resync does not add duplicates. Any exception stops the rest of the update and is only
     * logged.
     */
    public static void updateParkingOperations(QueryCurrentParkingOperationsResponse.UserParks parks, int utcOffset, Activity activity) {
        try {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(activity).getParkingDAO();
            String userLogin = BaseSessionManager.session().userName;
            NotificationList notificationList = NotificationList.getInstance();

            // First, manage notifications
            List<Parking> localParkings = parkingDAO.getAll();
            if (localParkings != null) {
                for (Parking parking : localParkings) {
                    // Rows without stored details are skipped, and details whose
                    // notificationIdList is null have no alarms to cancel.
                    if (!TextUtils.isEmpty(parking.parkingDetails)) {
                        ParkingDetails details = new Gson().fromJson(parking.parkingDetails, ParkingDetails.class);
                        // hasNotification returns -1 when no notification matches this plate and
                        // end date; in that case every alarm id stored for the row is cancelled.
                        if (details.notificationIdList != null)
                            if (notificationList.hasNotification(details.plate, details.endDate) == -1) {
                                cleanSystemNotification(details, alarmManager, activity);
                            }
                    }
                }

                // Uses an index loop instead of for-each because matching entries are removed in
                // place. The i-- after a removal keeps the next entry from being skipped. For
                // example, removing index 2 of 5 shifts the old index 3 down to 2, and i--
                // followed by i++ visits it.
                for (int i = 0; i < notificationList.notifications.size(); i++) {
                    Notification notification = notificationList.notifications.get(i);
                    String notificationUser = notification.user;
                    // Notifications saved without a user, or saved for the logged-in user, are
                    // checked; other users' notifications are left untouched.
                    if (notificationUser == null || notificationUser.equals(userLogin)) {
                        boolean exists = false;
                        ParkingDetails localParkingDetails = null;
                        for (Parking parking : localParkings) {
                            // A notification belongs to a local parking when the plates match and
                            // the parking end date, formatted by getPlainDateTime, equals the
                            // notification's date string. The first such parking wins.
                            if (parking.plate.equals(notification.plate) && DateTimeUtils.getPlainDateTime(parking.endDate).equals(notification.dateTime)) {
                                localParkingDetails = new Gson().fromJson(parking.parkingDetails, ParkingDetails.class);
                                // The notification survives only if the server still reports a
                                // park with the same plate and end date string. With null parks or
                                // a null park list, nothing survives.
                                if (parks != null && parks.userParkList != null) {
                                    for (QueryCurrentParkingOperationsResponse.UserPark userPark:parks.userParkList) {
                                        if (userPark.plate.equals(notification.plate) && userPark.parkingEndDate.equals(notification.dateTime)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                        // A notification with no matching local parking is also removed, but no
                        // alarm is cancelled for it because no details were found.
                        if (!exists) {
                            if (localParkingDetails != null) {
                                cleanSystemNotification(localParkingDetails, alarmManager, activity);
                            }
                            notificationList.notifications.remove(i);
                            i--;
                        }
                    }
                }
            }

            // Now, take care of parking list.

            parkingDAO.deleteAll();

            // The notification list is saved after the deletions, so the pruned state is persisted
            // before any server park is rebuilt.
            notificationList.save();

            // With no server parks, the table stays empty after deleteAll.
            if (parks != null && parks.userParkList != null) {
                QueryParkingTariffsResponse.Tariffs tariffs = CityDataSaver.getInstance().getCityData().infoTar;
                for (QueryCurrentParkingOperationsResponse.UserPark userPark : parks.userParkList) {
                    // UserParkSelectTimeBaseFragment helpers flatten the modifiers into three
                    // parallel string lists, which are stored in the details and the alarm bundle.
                    ArrayList<String> modifierList = UserParkSelectTimeBaseFragment.getModifierListAsStringArray(userPark.modifiers);
                    ArrayList<String> remarkModifierList = UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(userPark.modifiers);
                    ArrayList<String> valueModifierList = UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(userPark.modifiers);

                    // Rebuilds a Step from the server park so that the bundle and alarm code used
                    // for new operations can be reused. bonus and both shopkeeper amounts are
                    // fixed at 0, and realQ mirrors baseAmount.
                    QueryParkingOperationWithTimeStepsResponse.Step step = new QueryParkingOperationWithTimeStepsResponse.Step();
                    step.quantity = userPark.baseAmount;
                    step.total = userPark.total;
                    step.subtotal = userPark.subtotal;
                    step.vat = userPark.vat;
                    step.fee = userPark.fee;
                    step.bonus = 0;
                    step.time = userPark.paidTime;
                    step.q_fee_plus_vat = userPark.feePlusVAT;
                    step.q_plus_vat = userPark.amountPlusVat;
                    step.timeBalanceUsed = userPark.timeBalanceUsed;
                    step.realQ = userPark.baseAmount;
                    step.quantityShopkeeperProfit = 0;
                    step.quantityShopKeeper = 0;
                    step.quantityWithoutBonification = step.quantityUserWithoutBonification = userPark.amountWithoutBonification;
                    step.percentageBonification = userPark.percentageBonification;
                    // The park's end date travels as the step's tariffDate; getAlarmBundle derives
                    // the alarm end time and endTimeMillis from it.
                    step.tariffDate = userPark.parkingEndDate;
                    step.parkingBaseQuantity = userPark.serviceParkingBaseQuantityLbl;
                    step.parkingVariableQuantity = userPark.serviceParkingVariableQuantityLbl;

                    String stepTariffDate = step.tariffDate;

                    // A park counts as new when no saved notification has its plate and end date.
                    // Only new parks get alarms, because this flag is passed to createAlarm as
                    // forceNotifications.
                    boolean isNewOperation = notificationList.hasNotification(userPark.plate, stepTariffDate) == -1;

                    // Tariff-specific texts default to empty strings and are filled only when the
                    // city's tariff data contains this tariff id.
                    String autoStart = "";
                    String onceStart = "";
                    String idService = "";
                    String serviceType = "";
                    String endParking = "";
                    String underWheel = "";
                    String buttonStop = "";
                    String buttonEndParking = "";

                    // tariffId arrives as a string; Integer.parseInt throws on a non-numeric id,
                    // and the outer catch handles that.
                    QueryParkingTariffsResponse.Tariff tariffWithSchedule = tariffs.getTariffById(Integer.parseInt(userPark.tariffId));

                    if (tariffWithSchedule != null) {
                        autoStart = tariffWithSchedule.tariffAutoStart;
                        onceStart = tariffWithSchedule.restartTariff;
                        idService = tariffWithSchedule.idServiceType;
                        serviceType = tariffWithSchedule.typeOfServiceType;
                        endParking = tariffWithSchedule.endParkingLiteral;
                        underWheel = tariffWithSchedule.underWheelLiteral;
                        buttonStop = tariffWithSchedule.buttonStopLiteral;
                        buttonEndParking = tariffWithSchedule.buttonEndParkingLiteral;
                    }

                    // createAlarm builds the bundle, schedules alarms when isNewOperation is true
                    // and returns the bundle as ParkingDetails. Its notificationIdList and
                    // modifier lists are reused for the stored row.
                    ParkingDetails details = createAlarm(userPark.plate, userPark.parkingZoneId, userPark.tariffId, userPark.parkingStartDate, userPark.cityCurrency,
                            userPark.tariff, UserParkSelectTimeBaseFragment.getBonificationName(userPark.percentageBonification, userPark.vehicleType, activity), step,
                            userPark.behavior, modifierList, remarkModifierList, valueModifierList, null,
                            userPark.getParkingSpaceIds(), userPark.getParkingSpacesDescription(), userPark.streetSection, userPark.streetSectionId, userPark.isShopkeeperOperation == 1, userPark.vehicleType, utcOffset,
                            userPark.layout, userPark.postpay, userPark.serviceTotalLabel, userPark.serviceParkingLabel, userPark.quantitySubtotalLabel,
                            userPark.serviceFeeLabel, userPark.serviceVATLabel, userPark.serviceFeeVATLabel, autoStart, onceStart,
                            idService, serviceType, endParking, underWheel, buttonStop, buttonEndParking,
                            userPark.gpsLatitude, userPark.gpsLongitude, userPark.serviceParkingBaseLbl, userPark.serviceParkingVariableLbl,
                            userPark.serviceParkingBaseQuantityLbl, userPark.serviceParkingVariableQuantityLbl, userPark.creditCardPan,
                            userPark.creditCardType, userPark.receiptHeaderLabel, userPark.parkingWarningLbl, userPark.stop, userPark.refund, userPark.extension,
                            userPark.cancel, userPark.userCanModifyPlate, userPark.operationId,
                            isNewOperation, activity);

                    // Writes the row. The details argument is the JSON of the ParkingDetails just
                    // built, and the stop count is 0.
                    createParkingOperation(userPark.plate, userPark.parkingZoneId, userPark.tariffId, userPark.parkingStartDate, userPark.cityCurrency,
                            userPark.tariff, UserParkSelectTimeBaseFragment.getBonificationName(userPark.percentageBonification, userPark.vehicleType, activity), userPark.parkingZone,
                            DateTimeUtils.getFromString(userPark.parkingStartDate), userPark.parkingEndDate, userPark.behavior, step,
                            details.notificationIdList, details.modifierList, details.modifierRemarkList, details.modifierValueList, new Gson().toJson(details),
                            0, null, userPark.getParkingSpaceIds(), userPark.getParkingSpacesDescription(), userPark.streetSection, userPark.streetSectionId, userPark.isShopkeeperOperation == 1, userPark.vehicleType, utcOffset,
                            userPark.layout, userPark.postpay, userPark.serviceTotalLabel, userPark.serviceParkingLabel, userPark.quantitySubtotalLabel,
                            userPark.serviceFeeLabel, userPark.serviceVATLabel, userPark.serviceFeeVATLabel, autoStart, onceStart,
                            idService, serviceType, endParking, underWheel, buttonStop, buttonEndParking,
                            details.gpsLatitude, details.gpsLongitude, details.serviceParkingBaseName, details.serviceParkingVariableName,
                            details.serviceParkingBaseQuantityLbl, details.serviceParkingVariableQuantityLbl, details.creditCardPan,
                            details.creditCardType, details.receiptHeaderLabel, details.parkingWarking, userPark.stop, userPark.refund, userPark.extension,
                            userPark.cancel, userPark.userCanModifyPlate, userPark.operationId, activity);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Derives a notification id, also used as the PendingIntent request code, by summing the
     * plate's bytes in the platform default charset. For example, "AB1" gives 65 + 66 + 49 = 180.
     * Byte order does not matter, so "AB" and "BA" both give 131. Bytes above 127 are negative in
     * Java and lower the sum. createAlarm uses this id and, for start/stop tariffs, id + 1.
     */
    public static int generateNotificationIdForPlate(String plate) {
        int id = 0;
        byte[] bytes = plate.getBytes();
        for (byte b : bytes) {
            id += b;
        }
        return id;
    }

    /**
     * Converts an end date into the device epoch millis at which an alarm should fire. utcOffset
     * is in minutes. The device zone offset at the current moment, minus utcOffset * 60000, is
     * added to the end date's millis; with startTime, the configured warning minutes are also
     * subtracted. Example: a device at UTC+1 (3,600,000 ms), utcOffset 120 and 5 warning minutes
     * give 3,600,000 - 7,200,000 - 300,000 = -3,900,000, so the alarm fires 65 minutes before the
     * end date's millis.
     */
    public static long getAlarmTime(DateTime endDate, int utcOffset, boolean startTime) {
        DateTime now = new DateTime();
        long currentTime = now.getMillis();
        // When startTime is set, the notification is moved earlier by the configured parking warning minutes
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // The current time is used only to pick the device offset; the end date itself is not
        // consulted for the offset.
        int gmtOffsetDiff = tz.getOffset(currentTime) - utcOffset * 60000;
        if (startTime) {
            gmtOffsetDiff = (int) (gmtOffsetDiff - AppConfigurationManager.getInstance().getConfiguration().getParkingWarningMinutesDefault() * 60000L);
        }
        long notificationTime = endDate.getMillis() + gmtOffsetDiff;
        return notificationTime;
    }

    /**
     * Start/stop tariffs get the auto-stop warning that names the plate. Every other behaviour
     * gets the expiry message, with tariffDate formatted by UiUtils.formatTimeDate. The activity
     * supplies the localized format strings, so it must not be null.
     */
    public static String getNotificationMessage(int behavior, Activity activity, String plate, String tariffDate) {
        String notificationMessage;

        if (behavior == Enums.eTariffBehaviour.StartStop.getValue()) {
            notificationMessage = String.format(activity.getString(R.string.warning_auto_stop), plate);
        } else {
            String endTime = UiUtils.formatTimeDate(tariffDate);
            notificationMessage = String.format(activity.getString(R.string.upsr_expire_parking_message), endTime);
        }
        return notificationMessage;
    }

    /******************************************************* PRIVATE METHODS *****************************************************************************/

    private static void updateLocalParkingOperation(String endDate, String plate, String zoneId, int utcOffset, QueryParkingOperationWithTimeStepsResponse.Step step, QueryUnParkingOperationResponse.Refund refund, Activity activity) {
        // Moves a stored parking's end date and optionally adds a step or subtracts a refund, then
        // rebuilds its alarm bundle and reschedules its warning alarm. The bag returned by
        // updateParkingOperation carries amounts as strings. Every Integer.valueOf below therefore
        // throws if the bag is null or a field is not numeric, and the only caller,
        // onParkingStopError, catches that.
        DateTime endDateTime = UiUtils.getDateTimeFromString(endDate);
        long endTimeMillis = endDateTime.getMillis();
        NotificationBag notificationBag = updateParkingOperation(plate, zoneId, endDateTime, step, refund, activity);
        // This bundle is used only to build the cancel intents in updateAlarm; for slider tariffs,
        // updateAlarm builds a fresh bundle with the final id list. The message always uses the
        // slider behaviour, which selects the expiry text with the end date.
        Bundle alarmBundle = getAlarmBundle(notificationBag.plate, notificationBag.parkingSector, notificationBag.tariffType, notificationBag.initialDateStr, Integer.valueOf(notificationBag.quantity), Integer.valueOf(notificationBag.total),
                Integer.valueOf(notificationBag.subtotal), Integer.valueOf(notificationBag.fee), Integer.valueOf(notificationBag.q_fee_plus_vat), Integer.valueOf(notificationBag.vat), Integer.valueOf(notificationBag.bonus), Integer.valueOf(notificationBag.base), Integer.valueOf(notificationBag.quantity), notificationBag.currency, Integer.valueOf(notificationBag.payedTime),
                Integer.valueOf(notificationBag.postpay), Integer.valueOf(notificationBag.timeBalanceUsed), Integer.valueOf(notificationBag.realQ), notificationBag.endDate, notificationBag.tariffDesc, notificationBag.cityId, notificationBag.space, notificationBag.parkingSpace, notificationBag.parkingSpaceDescription, notificationBag.streetSection, notificationBag.streetSectionId,
                Boolean.valueOf(notificationBag.isMerchantOperation), Integer.valueOf(notificationBag.quantityShopKeeperProfit), Integer.valueOf(notificationBag.quantityShopKeeper), Integer.valueOf(notificationBag.vatPlus), Integer.valueOf(notificationBag.feePlus), notificationBag.quantityWithoutBonification,
                notificationBag.quantityUserWithoutBonification, notificationBag.percentageBonification,
                notificationBag.vehicleType, notificationBag.layoutType,
                notificationBag.totalName, notificationBag.baseName, notificationBag.subtotalName, notificationBag.feeName, notificationBag.vatName, notificationBag.bonificationName,
                notificationBag.feeVatName, notificationBag.extraEndTimeMillis, notificationBag.tariffBehaviour, notificationBag.notificationIdList, notificationBag.modifierList,
                notificationBag.modifierRemarkList, notificationBag.modifierValueList,
                getNotificationMessage(Enums.eTariffBehaviour.SelectTimeWithSlider.getValue(), activity, plate, notificationBag.endDate),
                notificationBag.tariffAutoStart, notificationBag.restartTariff, notificationBag.idServiceType, notificationBag.typeOfServiceType, notificationBag.endParkingLiteral, notificationBag.underWheelLiteral, notificationBag.buttonStopLiteral, notificationBag.buttonEndParkingLiteral,
                notificationBag.gpsLatitude, notificationBag.gpsLongitude, notificationBag.serviceParkingBaseLabel, notificationBag.serviceParkingVariableLabel,
                notificationBag.serviceParkingBaseQuantityLabel, notificationBag.serviceParkingVariableQuantityLabel,
                notificationBag.creditCardPan, notificationBag.creditCardType, notificationBag.receiptHeaderLabel, notificationBag.parkingWarning, notificationBag.stop, notificationBag.refund, notificationBag.extension, notificationBag.cancel,
                notificationBag.userCanEditPlate, notificationBag.operationId,
                activity);
        // Cancels the old alarms by id and, for slider tariffs, schedules a new warning alarm from
        // the updated end date.
        updateAlarm(plate, endTimeMillis, endDateTime, utcOffset, notificationBag, alarmBundle, activity);
    }

    /**
     * Looks up the row by plate and zone and sets the new end date on the entity, in its
     * NotificationBag JSON and in its ParkingDetails JSON. It applies the step and refund amounts
     * to the details and saves the row. Returns the parsed bag, which already carries the new
     * endDate, or null if the row had no bag.
     */
    private static NotificationBag updateParkingOperation(String plate, String zoneId, DateTime dateTime, QueryParkingOperationWithTimeStepsResponse.Step step, QueryUnParkingOperationResponse.Refund refund, Activity activity) {
        ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(activity).getParkingDAO();
        Parking parking = parkingDAO.getByPlate(plate, zoneId);
        NotificationBag notificationBag = null;
        // Any exception, including the one from a missing row, is swallowed. The bag parsed so
        // far, which may be null, is still returned, and the save is skipped when the exception
        // comes before it.
        try {
            parking.endDate = dateTime;
            notificationBag = new Gson().fromJson(parking.notificationBag, NotificationBag.class);
            if (notificationBag != null) {
                notificationBag.endDate = DateTimeUtils.getPlainDateTime(dateTime);
                parking.notificationBag = new Gson().toJson(notificationBag);
            }
            ParkingDetails details = new Gson().fromJson(parking.parkingDetails, ParkingDetails.class);
            if (details != null) {
                details.endDate = DateTimeUtils.getPlainDateTime(dateTime);
                // A step adds to every running amount. Example: base 100, quantity 100 and
                // payedTime 60 plus a step with quantity 50 and time 30 give base 150, quantity
                // 150 and payedTime 90. q_fee_plus_vat and q_plus_vat are each added twice: once
                // into their own fields and once into quantityFeePlusVat and quantityPlusVat.
                if (step != null) {
                    details.base += step.quantity;
                    details.bonus += step.bonus;
                    details.fee += step.fee;
                    details.vat += step.vat;
                    details.payedTime += step.time;
                    details.q_fee_plus_vat += step.q_fee_plus_vat;
                    details.q_plus_vat += step.q_plus_vat;
                    details.quantiShopKeeperProfit += step.quantityShopkeeperProfit;
                    details.quantity += step.quantity;
                    details.quantityFeePlusVat += step.q_fee_plus_vat;
                    details.quantityPlusVat += step.q_plus_vat;
                    details.realQ += step.realQ;
                    details.total += step.total;
                    details.subtotal += step.subtotal;
                    // Unbonified amounts are stored as numeric strings, so they are summed only
                    // when both sides are non-empty; "120" plus "30" becomes "150". parseInt
                    // throws on non-numeric text, and the outer catch swallows that.
                    if (!TextUtils.isEmpty(details.quantityWithoutBonification) && !TextUtils.isEmpty(step.quantityWithoutBonification)) {
                        details.quantityWithoutBonification = String.valueOf(Integer.parseInt(details.quantityWithoutBonification) + Integer.parseInt(step.quantityWithoutBonification));
                    }
                    if (!TextUtils.isEmpty(details.quantityUserWithoutBonification) && !TextUtils.isEmpty(step.quantityUserWithoutBonification)) {
                        details.quantityUserWithoutBonification = String.valueOf(Integer.parseInt(details.quantityUserWithoutBonification) + Integer.parseInt(step.quantityUserWithoutBonification));
                    }

                }
                // A refund is subtracted from the same totals, except that quantityFeePlusVat
                // drops by fee + vat and quantityPlusVat drops by quantity + vat. Example:
                // quantityPlusVat 242 with a refund of quantity 50 and vat 10 becomes 182.
                if (refund != null) {
                    details.base -= refund.quantity;
                    details.fee -= refund.fee;
                    details.vat -= refund.vat;
                    details.payedTime -= refund.tariffTime;
                    details.quantity -= refund.quantity;
                    details.quantityFeePlusVat -= (refund.fee + refund.vat);
                    details.quantityPlusVat -= (refund.quantity + refund.vat);
                    details.realQ -= refund.quantity;
                    details.total -= refund.total;
                    details.subtotal -= refund.subtotal;
                }
                parking.parkingDetails = new Gson().toJson(details);
            }
            parkingDAO.update(parking);
        } catch (Exception e) {
        }

        return notificationBag;
    }

    /**
     * Wraps the broadcast with a request code equal to the notification id. FLAG_CANCEL_CURRENT
     * drops any existing PendingIntent with the same request code and a matching intent, so the
     * new extras take effect. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
     * later. Extras take no part in intent matching, which is why the cancel paths can rebuild an
     * intent with only the receiver and the action.
     */
    private static PendingIntent getPendingIntent(int notificationId, Intent parkingIntent, Activity activity) {
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(activity.getApplicationContext(), notificationId, parkingIntent, flags);
    }

    /**
     * Cancels every alarm listed in the bag and, for slider tariffs only, schedules one warning
     * alarm under the first id. A bag without an id list gets a single id derived from the plate,
     * and the rescheduled alarm uses that id. A null bag does nothing, and exceptions are only
     * logged.
     */
    private static void updateAlarm(String plate, long endLong, DateTime endDate, int utcOffset, NotificationBag notificationBag, Bundle alarmBundle, Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        try {
            if (notificationBag != null) {
                long alarmTime;
                ArrayList<Integer> notificationIdList = notificationBag.notificationIdList;
                PendingIntent cancelledReceiver;
                if (notificationIdList != null) {
                    for (int notificationId : notificationIdList) {
                        Intent parkingIntent = new Intent(activity, ParkingExpireReceiver.class);
                        parkingIntent.setAction("notification");
                        parkingIntent.putExtras(alarmBundle);
                        // Matches the scheduled alarm through the same receiver, action and
                        // request code; the extras differ but do not affect the match.
                        cancelledReceiver = getPendingIntent(notificationId, parkingIntent, activity);
                        if (cancelledReceiver != null) {
                            alarmManager.cancel(cancelledReceiver);
                        }
                    }
                } else {
                    notificationIdList = new ArrayList<>();
                    notificationIdList.add(generateNotificationIdForPlate(plate));
                }
                // Other behaviours, including start/stop, only have their alarms cancelled here
                // and get no new alarm.
                if (notificationBag.tariffBehaviour == Enums.eTariffBehaviour.SelectTimeWithSlider.getValue()) {
                    Intent parkingIntent = new Intent(activity, ParkingExpireReceiver.class);
                    parkingIntent.setAction("notification");
                    parkingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Rebuilt so the bundle carries the final notificationIdList, which is the
                    // derived one when the bag had none, together with the end date already
                    // updated in the bag.
                    alarmBundle = getAlarmBundle(notificationBag.plate, notificationBag.parkingSector, notificationBag.tariffType, notificationBag.initialDateStr, Integer.valueOf(notificationBag.quantity), Integer.valueOf(notificationBag.total),
                            Integer.valueOf(notificationBag.subtotal), Integer.valueOf(notificationBag.fee), Integer.valueOf(notificationBag.q_fee_plus_vat), Integer.valueOf(notificationBag.vat), Integer.valueOf(notificationBag.bonus), Integer.valueOf(notificationBag.base), Integer.valueOf(notificationBag.quantity), notificationBag.currency, Integer.valueOf(notificationBag.payedTime),
                            Integer.valueOf(notificationBag.postpay), Integer.valueOf(notificationBag.timeBalanceUsed), Integer.valueOf(notificationBag.realQ), notificationBag.endDate, notificationBag.tariffDesc, notificationBag.cityId, notificationBag.space, notificationBag.parkingSpace, notificationBag.parkingSpaceDescription, notificationBag.streetSection, notificationBag.streetSectionId,
                            Boolean.valueOf(notificationBag.isMerchantOperation), Integer.valueOf(notificationBag.quantityShopKeeperProfit), Integer.valueOf(notificationBag.quantityShopKeeper), Integer.valueOf(notificationBag.vatPlus), Integer.valueOf(notificationBag.feePlus), notificationBag.quantityWithoutBonification,
                            notificationBag.quantityUserWithoutBonification, notificationBag.percentageBonification,
                            notificationBag.vehicleType, notificationBag.layoutType,
                            notificationBag.totalName, notificationBag.baseName, notificationBag.subtotalName, notificationBag.feeName, notificationBag.vatName, notificationBag.bonificationName,
                            notificationBag.feeVatName, notificationBag.extraEndTimeMillis, notificationBag.tariffBehaviour, notificationIdList, notificationBag.modifierList,
                            notificationBag.modifierRemarkList, notificationBag.modifierValueList,
                            getNotificationMessage(Enums.eTariffBehaviour.SelectTimeWithSlider.getValue(), activity, plate, notificationBag.endDate),
                            notificationBag.tariffAutoStart, notificationBag.restartTariff, notificationBag.idServiceType, notificationBag.typeOfServiceType, notificationBag.endParkingLiteral, notificationBag.underWheelLiteral, notificationBag.buttonStopLiteral, notificationBag.buttonEndParkingLiteral,
                            notificationBag.gpsLatitude, notificationBag.gpsLongitude, notificationBag.serviceParkingBaseLabel, notificationBag.serviceParkingVariableLabel,
                            notificationBag.serviceParkingBaseQuantityLabel, notificationBag.serviceParkingVariableQuantityLabel,
                            notificationBag.creditCardPan, notificationBag.creditCardType, notificationBag.receiptHeaderLabel, notificationBag.parkingWarning, notificationBag.stop, notificationBag.refund,
                            notificationBag.extension, notificationBag.cancel, notificationBag.userCanEditPlate, notificationBag.operationId, activity);

                    parkingIntent.putExtras(alarmBundle);
                    cancelledReceiver = getPendingIntent(notificationIdList.get(0), parkingIntent, activity);
                    // Fires ahead of the end date by the configured warning minutes; see
                    // getAlarmTime.
                    alarmTime = getAlarmTime(endDate, utcOffset, true);
                    // canScheduleExactAlarms exists only from Android 12 (S), so the version check
                    // must come first. Without exact-alarm permission, the alarm falls back to an
                    // inexact one that may still fire while the device is idle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, cancelledReceiver);
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, cancelledReceiver);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Cancels every alarm whose request code is in the details' id list, rebuilding an intent with
     * the same receiver and action. Expects a non-null notificationIdList. The iterator is raw, so
     * each element is cast and unboxed to int.
     */
    private static void cleanSystemNotification(ParkingDetails parkingDetails, AlarmManager alarmManager, Activity activity) {
        Iterator parkingIt = parkingDetails.notificationIdList.iterator();
        while (parkingIt.hasNext()) {
            int notificationId = (int) parkingIt.next();

            Intent parkingIntent = new Intent(activity, ParkingExpireReceiver.class);
            parkingIntent.setAction("notification");

            PendingIntent responseCancelledReceiver = getPendingIntent(notificationId, parkingIntent, activity);
            if (responseCancelledReceiver != null) {
                alarmManager.cancel(responseCancelledReceiver);
            }
        }
    }

    /**
     * Builds one Parking row from a server park and writes it with createOrUpdate. The
     * NotificationBag JSON stored in the row comes from the same kind of alarm bundle createAlarm
     * builds, so the stored bag and the scheduled alarm carry the same fields. Nothing is written
     * when the DAO is null, and a failed write is only logged.
     */
    private static void createParkingOperation(String plate, String zoneId, String tariffId, String parkingDate, String currency, String tariffName, String bonificationName,
                                               String gate, DateTime startDate, String endDate, int behavior, QueryParkingOperationWithTimeStepsResponse.Step step,
                                               ArrayList<Integer> notificationIdList, ArrayList<String> modifierList, ArrayList<String> modifierRemarkList,
                                               ArrayList<String> modifierValueList, String details, int stops, String space, String parkingSpace, String parkingSpaceDescription, String streetSection, String streetSectionId, boolean isMerchantOperation, String vehicleType, int utcOffset, int layoutType, int postpay,
                                               String totalNameParam, String baseNameParam, String subtotalNameParam, String feeNameParam, String vatNameParam, String feeVatNameParam,
                                               String tariffAutoStart, String restartTariff, String idServiceType, String typeOfServiceType, String endParkingLiteral, String underWheelLiteral, String buttonStopLiteral, String buttonEndParkingLiteral,
                                               String gpsLatitude, String gpsLongitude, String serviceParkingBaseLabel, String serviceParkingVariableLabel,
                                               String serviceParkingBaseQuantityLabel, String serviceParkingVariableQuantityLabel,
                                               String creditCardPan, String creditCardType, String receiptHeaderLabel, String parkingWarning, int stop, int refund, int extension, int cancel,
                                               int userCanEditPlate, String operationId,
                                               Activity activity) {
        ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(activity).getParkingDAO();
        if (parkingDAO != null) {
            Parking parking = new Parking();
            Bundle alarmBundle = getAlarmBundle(plate, zoneId, tariffId, parkingDate, currency, tariffName, bonificationName, step,
                    behavior, notificationIdList, modifierList, modifierRemarkList,
                    modifierValueList,
                    space, parkingSpace, parkingSpaceDescription, streetSection, streetSectionId, isMerchantOperation, vehicleType, layoutType, postpay,
                    totalNameParam, baseNameParam, subtotalNameParam, feeNameParam, vatNameParam, feeVatNameParam,
                    tariffAutoStart, restartTariff, idServiceType, typeOfServiceType, endParkingLiteral, underWheelLiteral, buttonStopLiteral, buttonEndParkingLiteral,
                    gpsLatitude, gpsLongitude, serviceParkingBaseLabel, serviceParkingVariableLabel,
                    serviceParkingBaseQuantityLabel, serviceParkingVariableQuantityLabel,
                    creditCardPan, creditCardType, receiptHeaderLabel, parkingWarning, stop, refund, extension, cancel,
                    userCanEditPlate, operationId,
                    activity);
            // Converts the bundle into the NotificationBag JSON that updateParkingOperation later
            // reads back.
            String operationBundleForNotification = getOperationBundleForNotification(alarmBundle);
            parking.tariffId = tariffId;
            parking.tariffDescription = tariffName;
            parking.plate = plate;
            parking.zoneId = zoneId;
            parking.zoneDescription = gate;
            parking.parkingSpace = parkingSpace;
            parking.parkingSpaceDescription = parkingSpaceDescription;
            parking.streetSection = streetSection;
            parking.streetSectionId = streetSectionId;
            parking.insertedDate = DateTime.now();
            // amount is the step total, which updateParkingOperations fills from the park's total.
            parking.amount = step.total;
            parking.carDistance = 0;
            parking.startDate = startDate;
            // endDate is parsed from its string form, while startDate arrives already parsed.
            parking.endDate = DateTimeUtils.getFromString(endDate);
            UserLoginInformationSaver userLoginInformationSaver = UserLoginInformationSaver.getInstance();
            // Owner and city come from the saved login, matching the filter loadCurrentParkings
            // applies when it reads rows back.
            parking.user = userLoginInformationSaver.getCurrentUserLogin();
            parking.cityId = String.valueOf(userLoginInformationSaver.getSavedUserCitySelection());
            parking.parkingDetails = details;
            parking.notificationBag = operationBundleForNotification;
            parking.tariffBehaviour = behavior;
            // stops becomes the parkedInLatestStep count; updateParkingOperations always passes 0.
            parking.parkedInLatestStep = stops;
            try {
                parkingDAO.createOrUpdate(parking);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Copies the alarm bundle field by field into a NotificationBag and returns its JSON. Missing
     * string keys read as null and missing int or long keys read as 0, following Bundle's
     * defaults. The extras added by the second getAlarmBundle overload come back as extraType,
     * extraMessage, extraPlate and extraEndTimeMillis; text1 is not copied.
     */
    private static String getOperationBundleForNotification(Bundle alarmBundle) {
        NotificationBag notificationBag = new NotificationBag();
        notificationBag.plate = alarmBundle.getString("p");
        notificationBag.parkingSector = alarmBundle.getString("g");
        notificationBag.tariffType = alarmBundle.getString("ad");
        notificationBag.initialDateStr = alarmBundle.getString("bd");
        notificationBag.quantity = alarmBundle.getString("q");
        notificationBag.total = alarmBundle.getString("total");
        notificationBag.subtotal = alarmBundle.getString("sq");
        notificationBag.fee = alarmBundle.getString("fee");
        notificationBag.q_fee_plus_vat = alarmBundle.getString("q_fee_plus_vat");
        notificationBag.vat = alarmBundle.getString("vat");
        notificationBag.bonus = alarmBundle.getString("bonus");
        notificationBag.base = alarmBundle.getString("base");
        notificationBag.currency = alarmBundle.getString("cur");
        notificationBag.payedTime = alarmBundle.getString("t");
        notificationBag.postpay = alarmBundle.getString("postpay");
        notificationBag.timeBalanceUsed = alarmBundle.getString("time_balance_used");
        notificationBag.realQ = alarmBundle.getString("real_q");
        notificationBag.endDate = alarmBundle.getString("ed");
        notificationBag.tariffDesc = alarmBundle.getString("adesc");
        notificationBag.cityId = alarmBundle.getString("city_id");
        notificationBag.space = alarmBundle.getString("sp");
        notificationBag.parkingSpace = alarmBundle.getString("parking_space_id");
        notificationBag.parkingSpaceDescription = alarmBundle.getString("parking_space_description");
        notificationBag.streetSection = alarmBundle.getString("sts");
        notificationBag.streetSectionId = alarmBundle.getString("sts_id");
        notificationBag.isMerchantOperation = alarmBundle.getString("is_merchant_operation");
        notificationBag.quantityShopKeeperProfit = alarmBundle.getString("quantiy_shopkeeper_profit");
        notificationBag.quantityShopKeeper = alarmBundle.getString("quantity_shopkeeper");
        notificationBag.vatPlus = alarmBundle.getString("quantity_plus_vat");
        notificationBag.feePlus = alarmBundle.getString("quantity_fee_plus_vat");
        notificationBag.quantityWithoutBonification = alarmBundle.getString("quantity_without_bonification");
        notificationBag.quantityUserWithoutBonification = alarmBundle.getString("quantity_user_without_bonification");
        notificationBag.percentageBonification = alarmBundle.getString("percentage_bonification");
        notificationBag.vehicleType = alarmBundle.getString("vehicle_type");
        // layout_type, tariffBehaviour and the action flags are read with getInt. A value stored
        // under another type reads back as 0.
        notificationBag.layoutType = alarmBundle.getInt("layout_type");
        notificationBag.totalName = alarmBundle.getString("total_name");
        notificationBag.baseName = alarmBundle.getString("base_name");
        notificationBag.subtotalName = alarmBundle.getString("subtotal_name");
        notificationBag.feeName = alarmBundle.getString("fee_name");
        notificationBag.vatName = alarmBundle.getString("vat_name");
        notificationBag.feeVatName = alarmBundle.getString("fee_vat_name");
        notificationBag.bonificationName = alarmBundle.getString("bonification_name");
        notificationBag.extraType = alarmBundle.getString("type");
        notificationBag.extraMessage = alarmBundle.getString("message");
        notificationBag.extraPlate = alarmBundle.getString("plate");
        notificationBag.extraEndTimeMillis = alarmBundle.getLong("endTimeMillis");
        notificationBag.tariffBehaviour = alarmBundle.getInt("tariffBehaviour");
        notificationBag.notificationIdList = alarmBundle.getIntegerArrayList("notification_id_list");
        notificationBag.modifierList = alarmBundle.getStringArrayList("modifier_list");
        notificationBag.modifierRemarkList = alarmBundle.getStringArrayList("modifier_remark_list");
        notificationBag.modifierValueList = alarmBundle.getStringArrayList("modifier_value_list");
        notificationBag.tariffAutoStart = alarmBundle.getString("tariff_auto_start");
        notificationBag.restartTariff = alarmBundle.getString("restart_tariff");
        notificationBag.idServiceType = alarmBundle.getString("id_service_type");
        notificationBag.typeOfServiceType = alarmBundle.getString("type_of_service_type");
        notificationBag.endParkingLiteral = alarmBundle.getString("end_parking_literal");
        notificationBag.underWheelLiteral = alarmBundle.getString("under_wheel_literal");
        notificationBag.buttonStopLiteral = alarmBundle.getString("button_stop_literal");
        notificationBag.buttonEndParkingLiteral = alarmBundle.getString("button_end_parking_literal");
        notificationBag.gpsLatitude = alarmBundle.getString("gps_latitude");
        notificationBag.gpsLongitude = alarmBundle.getString("gps_longitude");
        notificationBag.serviceParkingBaseLabel = alarmBundle.getString("service_parking_base_name");
        notificationBag.serviceParkingVariableLabel = alarmBundle.getString("service_parking_variable_name");
        notificationBag.serviceParkingBaseQuantityLabel = alarmBundle.getString("service_parking_base_quantity_label");
        notificationBag.serviceParkingVariableQuantityLabel = alarmBundle.getString("service_parking_variable_quantity_label");
        notificationBag.creditCardPan = alarmBundle.getString("credit_card_pan");
        notificationBag.creditCardType = alarmBundle.getString("credit_card_type");
        notificationBag.receiptHeaderLabel = alarmBundle.getString("header_label");
        notificationBag.parkingWarning = alarmBundle.getString("parking_warning");
        notificationBag.stop = alarmBundle.getInt("stop");
        notificationBag.refund = alarmBundle.getInt("refund");
        notificationBag.extension = alarmBundle.getInt("extension");
        notificationBag.cancel = alarmBundle.getInt("cancel");
        notificationBag.userCanEditPlate = alarmBundle.getInt("user_can_edit_plate");
        notificationBag.operationId = alarmBundle.getString("operation_id");

        return new Gson().toJson(notificationBag);
    }

    /**
     * Expands a Step into the flat argument list of the second overload, taking the end time from
     * the step's tariffDate and the city id from the cached user info. The parameter named
     * percentageBonification carries the bonification name from callers and is passed on as
     * bonificationNameParam. The step's own percentageBonification fills the percentage slot.
     */
    private static Bundle getAlarmBundle(String plate, String gate, String tariffId, String parkingDate, String currency, String tariffType, String percentageBonification, QueryParkingOperationWithTimeStepsResponse.Step step,
                                         int behavior, ArrayList<Integer> notificationIdList, ArrayList<String> modifierList,
                                         ArrayList<String> modifierRemarkList,
                                         ArrayList<String> modifierValueList,
                                         String space, String parkingSpace, String parkingSpaceDescription, String streetSection, String streetSectionId, boolean isMerchantOperation, String vehicleType, int layoutType, int postpay,
                                         String totalNameParam, String baseNameParam, String subtotalNameParam, String feeNameParam, String vatNameParam, String feeVatNameParam,
                                         String tariffAutoStart, String restartTariff, String idServiceType, String typeOfServiceType, String endParkingLiteral, String underWheelLiteral,
                                         String buttonStopLiteral, String buttonEndParkingLiteral,
                                         String gpsLatitude, String gpsLongitude, String serviceParkingBaseLabel, String serviceParkingVariableLabel,
                                         String serviceParkingBaseQuantityLabel, String serviceParkingVariableQuantityLabel,
                                         String creditCardPan, String creditCardType, String receiptHeaderLabel, String parkingWarning, int stop,
                                         int refund, int extension, int cancel, int userCanEditPlate, String operationId, Activity activity) {
        DateTime endDate = UiUtils.getDateTimeFromString(step.getTariffDate());
        // endTimeMillis is the end date's epoch millis exactly as parsed; getAlarmTime applies the
        // offsets separately.
        long endTimeMillis = endDate.getMillis();

        int vat = step.vat;
        int fee = step.fee;
        int bonus = step.bonus;
        // For the bonification layout, VAT, fee and bonus are derived rather than taken as sent.
        // Example: quantity 200, q_plus_vat 242, q_fee_plus_vat 260 and
        // quantityWithoutBonification "250" give vat 42, fee 260 and bonus -50. parseInt throws
        // when quantityWithoutBonification is null or not numeric.
        if (layoutType == LayoutType.BONIFICATION.getValue()) {
            vat = step.q_plus_vat - step.quantity;
            fee = step.q_fee_plus_vat;
            bonus = step.quantity - Integer.parseInt(step.quantityWithoutBonification);
        }
        // The message depends on behaviour: start/stop tariffs get the auto-stop text, and all
        // others get the expiry text.
        String notificationMessage = getNotificationMessage(behavior, activity, plate, step.getTariffDate());
        // Both the quantity and base slots come from the step quantity, through the field and the
        // getter. The quantityPlusVat slot takes q_plus_vat.
        return getAlarmBundle(plate, gate, tariffId, parkingDate, step.quantity, step.total,
                step.subtotal, fee, step.q_fee_plus_vat, vat, bonus,
                step.getQuantity(), step.q_plus_vat, currency, step.getTime(), postpay, step.timeBalanceUsed,
                step.realQ, step.getTariffDate(), tariffType,
                UserModel.single().getUserInfo().getCityId(), space, parkingSpace, parkingSpaceDescription, streetSection, streetSectionId, isMerchantOperation,
                step.quantityShopkeeperProfit, step.quantityShopKeeper,
                step.getQuantityPlusVat(), step.getQuantityFeePlusVat(),
                step.quantityWithoutBonification, step.quantityUserWithoutBonification,
                step.percentageBonification, vehicleType, layoutType, totalNameParam, baseNameParam, subtotalNameParam, feeNameParam, vatNameParam,
                percentageBonification, feeVatNameParam, endTimeMillis, behavior, notificationIdList, modifierList,
                modifierRemarkList, modifierValueList,
                notificationMessage,
                tariffAutoStart, restartTariff, idServiceType, typeOfServiceType, endParkingLiteral, underWheelLiteral, buttonStopLiteral, buttonEndParkingLiteral,
                gpsLatitude, gpsLongitude, serviceParkingBaseLabel, serviceParkingVariableLabel,
                serviceParkingBaseQuantityLabel, serviceParkingVariableQuantityLabel,
                creditCardPan, creditCardType, receiptHeaderLabel, parkingWarning, stop, refund, extension, cancel,
                userCanEditPlate, operationId,
                activity);
    }

    /**
     * Builds the parcel from ParkingDetails.getBundle, tagged with the current login, then adds
     * the keys that getOperationBundleForNotification reads back under the extra names.
     */
    private static Bundle getAlarmBundle(String plate, String gate, String tariffId, String parkingDate, int quantity, int total,
                                         int subtotal, int fee, int q_fee_plus_vat, int vat, int bonus, int base, int quantityPlusVat, String currency, int payedTime, int postpay,
                                         int timeBalanceUsed, int realQ, String endTime, String tariffType, String cityId, String space, String parkingSpace, String parkingSpaceDescription, String streetSection, String streetSectionId, boolean isMerchantOperation, int quantityShopKeeperProfit, int quantityShopKeeper,
                                         int quantityPlusVatParam, int quantityFeePlusVatParam,
                                         String quantityWithoutBonification, String quantityUserWithoutBonification,
                                         String percentageBonification, String vehicleType, int layoutType,
                                         String totalNameParam, String baseNameParam, String subtotalNameParam, String feeNameParam, String vatNameParam, String bonificationNameParam, String feeVatNameParam, long endTimeMillis,
                                         int behavior, ArrayList<Integer> notificationIdList, ArrayList<String> modifierList,
                                         ArrayList<String> modifierRemarkList,
                                         ArrayList<String> modifierValueList, String message,
                                         String tariffAutoStart, String restartTariff, String idServiceType, String typeOfServiceType, String endParkingLiteral, String underWheelLiteral, String buttonStopLiteral, String buttonEndParkingLiteral,
                                         String gpsLatitude, String gpsLongitude,
                                         String serviceParkingBaseLabel, String serviceParkingVariableLabel,
                                         String serviceParkingBaseQuantityLabel, String serviceParkingVariableQuantityLabel,
                                         String creditCardPan, String creditCardType, String receiptHeaderLabel,
                                         String parkingWarning, int stop, int refund, int extension, int cancel,
                                         int userCanEditPlate, String operationId,
                                         Activity activity) {
        Bundle bundle = ParkingDetails.getBundle(plate, gate, tariffId, parkingDate, quantity, total, subtotal, fee, q_fee_plus_vat, vat, bonus, base,
                quantityPlusVat, currency, payedTime, postpay, timeBalanceUsed, realQ, endTime, tariffType, cityId, space, parkingSpace, parkingSpaceDescription, streetSection, streetSectionId,
                isMerchantOperation, quantityShopKeeperProfit, quantityShopKeeper, quantityPlusVatParam, quantityFeePlusVatParam, quantityWithoutBonification, quantityUserWithoutBonification, percentageBonification, vehicleType, layoutType,
                totalNameParam, baseNameParam, subtotalNameParam, feeNameParam, vatNameParam, bonificationNameParam, feeVatNameParam, behavior,
                notificationIdList, modifierList, modifierRemarkList, modifierValueList,
                UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
                tariffAutoStart, restartTariff, idServiceType, typeOfServiceType, endParkingLiteral, underWheelLiteral, buttonStopLiteral, buttonEndParkingLiteral,
                gpsLatitude, gpsLongitude, serviceParkingBaseLabel, serviceParkingVariableLabel,
                serviceParkingBaseQuantityLabel, serviceParkingVariableQuantityLabel,
                creditCardPan, creditCardType, receiptHeaderLabel, parkingWarning, stop, refund, extension,
                cancel, userCanEditPlate, operationId);

        // type is stored as the string "2", not as an int, and getOperationBundleForNotification
        // reads it back with getString.
        bundle.putString("type", Integer.toString(2));
        bundle.putString("message", plate);
        // message holds the plate, while text1 holds the readable warning built by
        // getNotificationMessage.
        bundle.putString("text1", message);
        bundle.putString("plate", plate);
        bundle.putLong("endTimeMillis", endTimeMillis);


        return bundle;
    }

    /**
     * Builds the alarm bundle for one parking and, when forceNotifications is true, schedules its
     * alarms and records them in NotificationList. Every tariff gets a warning alarm under the
     * plate id; start/stop tariffs also get id + 1 with an alarm at the end time itself. The
     * returned ParkingDetails is read from the main bundle, so its notificationIdList holds one or
     * two ids.
     */
    private static ParkingDetails createAlarm(String plate, String zoneId, String tariffId, String parkingDate, String currency, String tariffType, String percentageBonification, QueryParkingOperationWithTimeStepsResponse.Step step,
                                              int behavior, ArrayList<String> modifierList, ArrayList<String> modifierRemarkList,
                                              ArrayList<String> modifierValueList, String space, String parkingSpace, String parkingSpaceDescription, String streetSection, String streetSectionId, boolean isShopkeeper, String vehicleType, int utcOffset,
                                              int layoutType, int postpay,
                                              String totalNameParam, String baseNameParam, String subtotalNameParam, String feeNameParam, String vatNameParam, String feeVatNameParam,
                                              String tariffAutoStart, String restartTariff, String idServiceType, String typeOfServiceType, String endParkingLiteral, String underWheelLiteral,
                                              String buttonStopLiteral, String buttonEndParkingLiteral,
                                              String gpsLatitude, String gpsLongitude, String serviceParkingBaseLabel, String serviceParkingVariableLabel,
                                              String serviceParkingBaseQuantityLabel, String serviceParkingVariableQuantityLabel,
                                              String creditCardPan, String creditCardType, String receiptHeaderLabel, String parkingWarning,
                                              int stop, int refund, int extension, int cancel, int userCanEditPlate, String operationId, boolean forceNotifications,
                                              Activity activity) {
        ArrayList<Integer> notificationIdList = new ArrayList<>();
        int notificationId = generateNotificationIdForPlate(plate);
        notificationIdList.add(notificationId);
        Bundle minutesBundle;
        // The id list is extended before either bundle is built, so both bundles carry both ids.
        if (behavior == Enums.eTariffBehaviour.StartStop.getValue()) {
            notificationIdList.add(notificationId + 1);
            minutesBundle = getAlarmBundle(plate, zoneId, tariffId, parkingDate, currency, tariffType, percentageBonification, step,
                    behavior, notificationIdList, modifierList, modifierRemarkList,
                    modifierValueList, space, parkingSpace, parkingSpaceDescription, streetSection, streetSectionId, isShopkeeper, vehicleType, layoutType, postpay,
                    totalNameParam, baseNameParam, subtotalNameParam, feeNameParam, vatNameParam, feeVatNameParam,
                    tariffAutoStart, restartTariff, idServiceType, typeOfServiceType, endParkingLiteral, underWheelLiteral, buttonStopLiteral, buttonEndParkingLiteral,
                    gpsLatitude, gpsLongitude, serviceParkingBaseLabel, serviceParkingVariableLabel,
                    serviceParkingBaseQuantityLabel, serviceParkingVariableQuantityLabel,
                    creditCardPan, creditCardType, receiptHeaderLabel, parkingWarning,
                    stop, refund, extension, cancel, userCanEditPlate, operationId,
                    activity);
        } else {
            minutesBundle = null;
        }

        Bundle bundle = getAlarmBundle(plate, zoneId, tariffId, parkingDate, currency, tariffType, percentageBonification, step,
                behavior, notificationIdList, modifierList, modifierRemarkList,
                modifierValueList,
                space, parkingSpace, parkingSpaceDescription, streetSection, streetSectionId, isShopkeeper, vehicleType, layoutType, postpay,
                totalNameParam, baseNameParam, subtotalNameParam, feeNameParam, vatNameParam, feeVatNameParam,
                tariffAutoStart, restartTariff, idServiceType, typeOfServiceType, endParkingLiteral, underWheelLiteral, buttonStopLiteral, buttonEndParkingLiteral,
                gpsLatitude, gpsLongitude, serviceParkingBaseLabel, serviceParkingVariableLabel,
                serviceParkingBaseQuantityLabel, serviceParkingVariableQuantityLabel, creditCardPan, creditCardType,
                receiptHeaderLabel, parkingWarning, stop, refund, extension,
                cancel, userCanEditPlate, operationId, activity);

        //Alarm Manager
        if (forceNotifications) {
            Intent alarmReceiver = new Intent(activity, ParkingExpireReceiver.class);
            alarmReceiver.setAction("notification");
            alarmReceiver.putExtras(bundle);
            alarmReceiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The warning alarm always uses the first id.
            PendingIntent pending = getPendingIntent(notificationIdList.get(0), alarmReceiver, activity);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // The fire time is the end date minus the configured warning minutes, with the zone
            // offsets applied by getAlarmTime.
            long threeMinutes = getAlarmTime(UiUtils.getDateTimeFromString(step.getTariffDate()), utcOffset, true);
            String login = BaseSessionManager.session().userName;
            NotificationList notificationList = NotificationList.getInstance();
            String cityId = UserModel.single().getUserInfo().getCityId();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, threeMinutes, pending);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, threeMinutes, pending);
            }
            // Adds one Notification per scheduled alarm, using the step's tariffDate as its date;
            // hasNotification later matches on that value. Start/stop parks therefore add two
            // identical entries.
            notificationList.notifications.add(new Notification(login, plate, cityId, step.tariffDate));
            if (minutesBundle != null) {
                // Start/stop tariffs get a second alarm at the parking end time
                Intent intent2 = new Intent(activity, ParkingExpireReceiver.class);
                intent2.setAction("notification");
                intent2.putExtras(minutesBundle);
                PendingIntent pendingIntent2 = getPendingIntent(notificationIdList.get(1), intent2, activity);
                // startTime is false, so this second alarm fires at the end date itself with only
                // the zone offsets applied.
                long now = getAlarmTime(UiUtils.getDateTimeFromString(step.getTariffDate()), utcOffset, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now, pendingIntent2);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now, pendingIntent2);
                }
                notificationList.notifications.add(new Notification(login, plate, cityId, step.tariffDate));
            }
            // The list is saved here only when alarms were scheduled; otherwise this method leaves
            // it untouched.
            notificationList.save();
        }


        // Reads ParkingDetails back from the main bundle whether or not alarms were scheduled.
        return ParkingDetails.fromBundle(bundle);
    }

    /**
     * Hides the soft keyboard for this fragment's window. Requires getView() to be non-null, which
     * holds when onResume calls it.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * Makes the root view focusable and focused so that it receives key events, then consumes the
     * back key's release. The press returns false and goes on to other handlers; only ACTION_UP of
     * KEYCODE_BACK is swallowed, so back handling driven by the key release never sees it.
     */
    private void disableBackButton() {
        View rootView = getView();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume the back key release
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                }
                return false;

            }
        });
    }

    /**
     * We check if current parking is marked as favorite
     */
    private boolean currentParkingIsFavourite(ParkingDetails currentParkingDetails) {
        // Only the first saved favourite is compared. It matches when amount, plate, rate and
        // sector all equal the current details. tariffType and parkingSector are parsed as ints,
        // so non-numeric values throw NumberFormatException.
        UserDataCommon.FavouriteAreaList favouritesAreas = getUserInfo().getUserData().userPreferences.getFavouriteAreas();
        if (!favouritesAreas.favouriteAreasList.isEmpty()) {
            UserDataCommon.FavouriteArea favourite = favouritesAreas.favouriteAreasList.get(0);
            if (favourite.getAmount() == currentParkingDetails.base &&
                    favourite.plate.equals(currentParkingDetails.plate) &&
                    favourite.rate == Integer.parseInt(currentParkingDetails.tariffType) &&
                    favourite.sector == Integer.parseInt(currentParkingDetails.parkingSector)) {
                return true;
            }
        }
        return false;
    }

    private UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = UserModel.single().getUserInfo();
        }
        return mUserInfo;
    }

    /**
     * Toggles the current parking as the user's single favourite. If it already matches, an empty
     * list is sent; otherwise a list holding one favourite built from the current details is sent.
     * On success, both branches cache the same list that was sent, so the local copy mirrors the
     * request.
     */
    private void manageFavourite() {
        // Do nothing if we are still waiting for a previous request
        if (mSettingFavourite) {
            return;
        }

        // Set before either request, so further calls are ignored until a callback clears it.
        mSettingFavourite = true;
        // Stays empty in the removal branch, so a successful response there clears the cached
        // favourites.
        final List<UserDataCommon.FavouriteArea> favourites = new ArrayList<>();

        final FragmentActivity activity = getActivity();


        if (currentParkingIsFavourite(getCurrentParkingDetails())) {
            new IntegraApiClient(activity).setFavouriteAreas(new ArrayList<UserDataCommon.FavouriteArea>(),
                    new IntegraBaseApiClient.ApiCallback<SetFavouritesAreasResponse>() {
                        @Override
                        public void callback(SetFavouritesAreasResponse response) {

                            // The cache is updated only when result is 1. Other results leave the
                            // cache as it was but still release the guard.
                            if (response.result == 1) {
                                // Update user cache
                                UserInfo userInfo = getUserInfo();
                                userInfo.getUserData().userPreferences.setFavouriteAreas(new UserDataCommon.FavouriteAreaList(favourites));
                                UserModel.single().saveUserInfo(userInfo);
                            }

                            mSettingFavourite = false;
                        }

                        @Override
                        public void error() {
                            mSettingFavourite = false;
                        }
                    });
        } else {

            final ParkingDetails currentParkingDetails = getCurrentParkingDetails();
            int cityId = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();
            // Sector and rate are parsed from the detail strings, and the amount is the stored
            // base converted to a string.
            UserDataCommon.FavouriteArea favourite = new UserDataCommon.FavouriteArea(cityId,
                    Integer.parseInt(currentParkingDetails.parkingSector),
                    Integer.parseInt(currentParkingDetails.tariffType),
                    currentParkingDetails.plate,
                    String.valueOf(currentParkingDetails.base));

            favourites.add(favourite);
            new IntegraApiClient((Context)activity).setFavouriteAreas(favourites,
                    new IntegraBaseApiClient.ApiCallback<SetFavouritesAreasResponse>() {
                @Override
                public void callback(SetFavouritesAreasResponse response) {

                    if (response.result == 1) {
                        // Update user cache
                        UserInfo userInfo = getUserInfo();
                        userInfo.getUserData().userPreferences.setFavouriteAreas(new UserDataCommon.FavouriteAreaList(favourites));
                        UserModel.single().saveUserInfo(userInfo);
                    }

                    mSettingFavourite = false;

                }

                @Override
                public void error() {
                    mSettingFavourite = false;
                }
            });
        }
    }

    /**
     * Opens the system app-details screen for this package, where notifications can be turned on.
     * Does nothing when the fragment has no activity.
     */
    private void gotoEnableNotifications() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The package URI tells the settings screen which app to show.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            startActivity(intent);
        }
    }

    /**
     * Shows the notifications-disabled banner when the host reports notifications off and, until
     * dismissed, also shows a two-option prompt. Choosing discard stores a flag that suppresses
     * the prompt on later resumes. Choosing enable does not store it, so the prompt returns on the
     * next resume while notifications stay off.
     */
    private void checkNotificationsEnabled() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Boolean notifications = ((FragmentsSwitcher) activity).checkNotificationsEnabled();
            if (notifications) {
                aq.id(R.id.linear_layout_notifications_disabled).gone();
            } else {
                aq.id(R.id.linear_layout_notifications_disabled).visible();
                if (!CommonDataSaver.getInstance().getNotificationsAreChecked()) {
                    List<String> otherOptions = new ArrayList<>();
                    otherOptions.add(getString(R.string.pasms_enable_notif_bttn2));
                    otherOptions.add(getString(R.string.location_services_off_button_discard));
                    List<View.OnClickListener> otherOptionsActions = new ArrayList<>();
                    otherOptionsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoEnableNotifications();
                        }
                    });
                    otherOptionsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonDataSaver.getInstance().saveNotificationsAreChecked(true);
                        }
                    });

                    // Options and actions are paired by position: the first label opens settings,
                    // and the second dismisses the prompt for good.
                    Toast.showToast(getString(R.string.mm_enable_notif_message),
                            getString(R.string.mm_enable_notif_title),
                            activity,
                            otherOptionsActions,
                            otherOptions);
                }
            }
        }
    }

    /**
     * Every reload starts the pager at the first parking and recreates the adapter, which discards
     * the cached item fragments.
     */
    private void initParkings() {
        currentParkingIndex = 0;
        loadCurrentParkings();
    }

    /**
     * Hides a finished parking and returns to the main screen when none are left
     */
    private void hideParking(Parking parking) {
        // The rows are deleted rather than updated, so hidden is set only on the in-memory object.
        parking.hidden = true;
        // Deletes every row in the current list with this plate, whatever its zone.
        removeParking(parking.plate);
        initParkings();// reload the pager
        // Checked after the reload, so the list reflects what remains in the database.
        if (parkingList.isEmpty()) {
            gotoMainScreen();
        }
    }

    /**
     * Load current parkings and puts them into a ViewPager element
     */
    private void loadCurrentParkings() {
        // Reads the current user's parkings for the saved city, soonest end first, and binds a new
        // adapter and dot indicator to the pager. A failure is logged. If parkingList is still
        // null afterwards, it becomes an empty list so that later isEmpty calls are safe.
        ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
        if (parkingDAO != null) {
            try {

                UserLoginInformationSaver ulis = UserLoginInformationSaver.getInstance();
                parkingList = parkingDAO.getOrderedByEndDate(ulis.getCurrentUserLogin(), String.valueOf(ulis.getSavedUserCitySelection()));

                mViewPagerParkings = (ViewPager) aq.id(R.id.viewpager_current_parking).getView();
                // The fragment passes itself as delegate and shares parkingList with the adapter.
                // The child fragment manager keeps the item fragments scoped to this fragment.
                mParkingsAdapter = new ParkingsSlidePagerAdapter(getChildFragmentManager(), parkingList, this);
                mViewPagerParkings.setAdapter(mParkingsAdapter);

                // setupWithViewPager with autoRefresh set to true rebuilds one tab per page
                // whenever the adapter changes, which produces the page dots.
                TabLayout tabLayout = ((TabLayout) aq.id(R.id.tab_layout).getView());
                //Make dots dynamically
                tabLayout.setupWithViewPager(mViewPagerParkings, true);

            } catch (Exception e) {
                Log.e(TAG, "Current parkings pager can not be loaded!: " + e.getMessage());
            }
        }
        if (parkingList == null) {
            parkingList = new ArrayList<>();
        }
    }

    /**
     * Deletes parkings that ended more than a day ago
     */
    private void purgeParkingList() {
        // Runs against the list from the previous load, so it does nothing before the first load.
        // Example: with a city time of 12:00 on the 10th, the cutoff is 12:00 on the 9th; a
        // parking ending at 11:59 on the 9th is deleted, and one ending at 12:01 is kept.
        if (parkingList != null && parkingList.size() > 0) {
            Activity activity = getActivity();
            ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(activity).getParkingDAO();
            DateTime today = getCurrentTime(activity).minusDays(1);
            // The index advances only when nothing is removed, because remove(i) shifts the next
            // entry into slot i.
            for (int i = 0; i < parkingList.size(); ) {

                Parking parking = parkingList.get(i);
                if (parking.endDate.isBefore(today)) {
                    try {
                        parkingDAO.delete(parking);
                    } catch (Exception e) {
                        Log.d(TAG, "Error purging parking list!");
                    }
                    // The entry leaves the list even if the database delete failed.
                    parkingList.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Removes the stored parkings for the given plate
     */
    private void removeParking(String plate) {
        ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
        // The list is only read here, not modified, so the deletions do not disturb the for-each
        // loop.
        for (Parking parking : parkingList) {
            if (parking.plate.equals(plate)) {
                try {
                    parkingDAO.delete(parking);
                } catch (Exception e) {
                    Log.d(TAG, "Error removing parking for plate: " + plate);
                }
            }
        }
    }

    /**
     * When there are no current parkings, we need to go back to the home fragment
     */
    private void gotoMainScreen() {
        Activity activity = getActivity();
        // isAdded guards against switching fragments after this one has been detached, for example
        // when a callback arrives late.
        if (activity != null && isAdded()) {
            ((FragmentsSwitcher) activity).switchFragmentPoppingPreviousFragmentCount(HomeBaseActivity.getHomeFragment(), 1);
        }
    }

    /**
     * Parses the details JSON of the parking at currentParkingIndex, and returns null when the
     * details are empty or cannot be parsed. parkingList.get throws when the list is empty.
     */
    private ParkingDetails getCurrentParkingDetails() {
        Parking parking = parkingList.get(currentParkingIndex);
        try {
            if (!TextUtils.isEmpty(parking.parkingDetails)) {
                return new Gson().fromJson(parking.parkingDetails, ParkingDetails.class);
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
        return null;
    }

    /**
     * Used on the general management of parkings view pager
     */
    public static class ParkingsSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The same list object the fragment holds.
         */
        private List<Parking> parkingList;
        /**
         * Caches item fragments by position so that getItem returns the same instance each time.
         * The cache lives as long as the adapter, and initParkings replaces the adapter on every
         * reload.
         */
        private final HashMap<Integer, CurrentParkingItemFragment> parkingFragments = new HashMap<>();

        private CurrentParkingItemFragment.CurrentParkingItemDelegate delegate;

        public ParkingsSlidePagerAdapter(FragmentManager fm, List<Parking> parkings, CurrentParkingItemFragment.CurrentParkingItemDelegate delegate) {
            super(fm);
            this.parkingList = parkings;
            this.delegate = delegate;
        }

        @Override
        public Fragment getItem(int position) {
            // A null entry in the list leaves that position out of the cache, and getItem then
            // returns null.
            if (!parkingFragments.containsKey(position)) {
                // Initialize parking fragment
                Parking parking = parkingList.get(position);
                if (parking != null) {
                    CurrentParkingItemFragment parkingFragment = CurrentParkingItemFragment.newInstance(parking);
                    parkingFragment.setDelegate(delegate);
                    parkingFragments.put(position, parkingFragment);
                }
            }
            return parkingFragments.get(position);
        }

        @Override
        public int getCount() {
            return parkingList.size();
        }

        /**
         * Failures while restoring saved pager state are logged instead of thrown, so the pager
         * starts without that restored state.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {
                Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage());
            }
        }
    }

    /******************************************************* LISTENERS *****************************************************************************/


    private View.OnClickListener buttonsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dispatches by view id: the menu button opens the host's slide menu, and the banner
            // opens the notification settings.
            int id = v.getId();
            if (id == R.id.btn_menu) {
                FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher)getActivity();
                fragmentsSwitcher.openSlideMenu();
            } else if (id == R.id.linear_layout_notifications_disabled) {
                gotoEnableNotifications();
            }
        }
    };

    /**
     * An item reports that its parking ended; its rows are removed, and the screen returns home
     * when none remain.
     */
    @Override
    public void onParkingFinished(final Parking finishedParking) {
        hideParking(finishedParking);
    }

    @Override
    public void onParkingStoped(Parking parking, StopParkingResponse response) {
        // Resyncs the whole local table and its alarms from the parks returned with the stop
        // response, using that response's utcOffset for alarm times.
        final FragmentActivity activity = getActivity();
        // Sync parking operations
        updateParkingOperations(response.userParks, response.utcOffset, activity);
    }

    /**
     * Without a server answer, the parking is closed locally. Its end date becomes now, no step or
     * refund is applied, and utcOffset 0 makes getAlarmTime shift by the device offset alone. Any
     * failure, such as a missing row yielding a null bag, is logged, and the pager is then not
     * reloaded.
     */
    @Override
    public void onParkingStopError(Parking parking) {
        FragmentActivity activity = getActivity();
        // Update parking with the current date as end date
        try {
            updateLocalParkingOperation(DateTimeUtils.getPlainDateTime(), parking.plate, parking.zoneId, 0, null, null, activity);
            initParkings();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Resyncs the same way as a stop, then applies the balance returned with the cancellation.
     */
    @Override
    public void onParkingCancelled(Parking parking, CancelParkingResponse response) {
        FragmentActivity activity = getActivity();
        // Sync parking operations
        updateParkingOperations(response.userParks, response.utcOffset, activity);

        updateUserBalance(response);
    }

    /**
     * Handled exactly like a failed stop.
     */
    @Override
    public void onParkingCancelError(Parking parking) {
        onParkingStopError(parking);
    }

    /**
     * Writes the new balance, the currency id when CurrenciesLoader knows the response's currency
     * code, and a fresh timestamp, then saves the user info. An unknown code keeps the previous
     * currency id.
     */
    private void updateUserBalance(StopParkingCommonResponse response) {
        final UserInfo userInfo = UserModel.single().getUserInfo();
        userInfo.setBalance(response.newBalance);
        CurrenciesLoader.Currency currency = CurrenciesLoader.getCurrencyByCode(response.currency, IntegraApp.getContext().getResources());
        if(currency != null) {
            userInfo.setBalanceCurrency(currency.getId());
        }
        userInfo.setBalanceTimeStamp(DateTimeUtils.getPlainCurrentDate());
        UserModel.single().saveUserInfo(userInfo);
    }
}
