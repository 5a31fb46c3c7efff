/*
 * After a parking extension is confirmed, schedules an expiry warning alarm and stores the
 * operation in the local database. createAlarm packs the operation fields inherited from the base
 * fragment into a Bundle, adds the warning text, and sets an RTC_WAKEUP alarm that broadcasts to
 * ParkingExpireReceiver. It then turns the same Bundle into ParkingDetails and returns it as Gson
 * JSON. createParkingOperation saves that JSON on the Parking row for the plate and sector.
 * goToMerchantSummary instead passes the operation fields to a merchant summary fragment through
 * the host activity.
 */
package com.welreria.library.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.Parking;
import com.welreria.library.db.ParkingDAO;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.utils.ParkingExpireReceiver;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class UserParkSummaryIncreaseFragment extends UserParkSummaryIncreaseBaseFragment {

    private static final String TAG = "UserParkSummaryIncreaseFragment";

    @Override
    public void doWorkAfterConfirmParkingOperation() {
        // createAlarm must run first because its return value is the JSON that
        // createParkingOperation stores in the Parking row.
        String parkingDetails = createAlarm();
        createParkingOperation(parkingDetails);
    }

    @Override
    public void goToMerchantSummary() {
        // The host activity must implement FragmentsSwitcher, or the cast below throws
        // ClassCastException.
        UserParkMerchantSummaryFragment fragment = UserParkMerchantSummaryFragment.getFragment( plate,
                parkingSector,
                tariffId, space,
                streetSection, amount,
                time, initialDate, stepEndDate,
                userAmount, fee, vat,
                total, postpay,
                timeBalanceUsed, realq, cityCurrency, isMerchantOperation, quantityShopkeeperProfit,
                quantityShopkeeper, location, parkingSectorDescr,
                tariffDescription, quantityWithoutBonification,
                quantityUserWithoutBonification, percentageBonification, vehicleType);
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }
    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced for the application
     * context and the AlarmManager.
     */
    private String createAlarm() {
        Intent intent = new Intent(getActivity(), ParkingExpireReceiver.class);
        DateTime timeStamp = new DateTime();
        long timestampInMillis = timeStamp.getMillis();
        // The step end instant is used twice: as the endTimeMillis extra and as the base for the
        // alarm trigger time.
        long stepEndTimeInMillis = UiUtils.getDateTimeFromString(stepEndDate).getMillis();

        final ArrayList<Integer> alarmsList = new ArrayList<>();


        // The list holds one entry, the current epoch millis cast to int, which keeps only the low
        // 32 bits.
        alarmsList.add((int) System.currentTimeMillis());
        QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers = response.modifiers;

        // When the response has no modifiers, null is passed to the three modifier helpers below.
        final List modifierList = modifiers != null ? modifiers.modifierList : null;


        // The receiver's extras and the stored ParkingDetails come from this single Bundle, so
        // both see the same values.
        Bundle bundle = ParkingDetails.getBundle(plate, parkingSector,
                tariffId, startDateTimeString, amount,
                total, subtotal,
                fee, quantityFeePlusVat, vat,
                bonus, amount,
                quantityPlusVat, cityCurrency, time,
                postpay, timeBalanceUsed, realq,
                stepEndDate, tariffDescription, UserModel.single().getUserInfo().getCityId(),
                space,
                parkingSpaceId, parkingSpaceDescription,
                streetSection, streetSectionId,
                isMerchantOperation,
                quantityShopkeeperProfit, quantityShopkeeper,
                quantityPlusVat, quantityFeePlusVat,
                quantityWithoutBonification,
                quantityUserWithoutBonification,
                percentageBonification, vehicleType,
                type.getValue(), totalName, subtotalName,
                subtotalName,
                feeName,
                vatName,
                bonificationName,
                feeVatName,
                Enums.eTariffBehaviour.SelectTimeWithSlider.getValue(),
                alarmsList,
                UserParkSelectTimeBaseFragment.getModifierListAsStringArray(modifierList),
                UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(modifierList),
                UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(modifierList),
                UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
                tariffAutoStart,
                restartTariff,
                idServiceType,
                typeOfServiceType,
                endParkingLiteral,
                underWheelLiteral,
                buttonStopLiteral,
                buttonEndParkingLiteral,
                gpsLatitude,
                gpsLongitude,
                serviceParkingBaseLabel,
                serviceParkingVariableLabel,
                serviceParkingBaseQuantityLabel,
                serviceParkingVariableQuantityLabel,
                creditCardPan,
                creditCardType,
                receiptHeaderLabel,
                parkingWarningLabel,
                stop,
                refund,
                extension,
                cancel,
                userCanEditPlate,
                operationId);

        String parkingWarningStr = getString(R.string.upsr_expire_parking_message);
        String plateStr = plate;
        String warningMessage = String.format(parkingWarningStr, UiUtils.formatTimeDate(stepEndDate));
        // These puts run after getBundle, so they replace any values it set under the same keys.
        // "message" carries the plate, and "text1" carries the warning text formatted with the
        // step end time.
        bundle.putString("type", Integer.toString(2));
        bundle.putString("message", plateStr);
        bundle.putString("text1", warningMessage);
        bundle.putString("plate", plate);
        bundle.putLong("endTimeMillis", stepEndTimeInMillis);
        intent.putExtras(bundle);

        FragmentActivity activity = getActivity();
        Context appContext = activity.getApplicationContext();

        int requestCode = 0;
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is always 0 and FLAG_CANCEL_CURRENT is set, so a new confirmation
        // cancels a pending alarm with a matching intent and replaces it. FLAG_IMMUTABLE is the
        // mutability flag that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, intent, flags);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        //Calcola il tempo a cui il receiver dell'alarm deve essere chiamato
        //Toglie i minuti di preavviso configurati dalla fine dell'operazione aggiungendo l'offset del tempo tra UTC e il
        //fuso orario impostato sullo smartphone.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // The device zone's offset from UTC at the current instant, in milliseconds, with daylight
        // saving included.
        int timeZoneOffsetMillis = tz.getOffset(timestampInMillis);
        if (response != null) {
            // The server's utcOffset is in minutes, so it is converted to milliseconds and
            // subtracted from the device offset, leaving the difference between the two zones.
            // Example: device at UTC+2 (7,200,000) and utcOffset 60 gives 7,200,000 − 3,600,000 =
            // 3,600,000.
            Integer diff = (timeZoneOffsetMillis) - (response.utcOffset * 60000);
            timeZoneOffsetMillis = diff;
        }

        // The trigger time is the step end, plus the zone correction, minus the configured warning
        // minutes. Example: a correction of 3,600,000 and a 5-minute warning (300,000) fire the
        // alarm 3,300,000 ms, or 55 minutes, after the parsed end instant.
        long when = stepEndTimeInMillis + (int) (timeZoneOffsetMillis - AppConfigurationManager.getInstance().getConfiguration().getParkingWarningMinutesDefault() * 60000L);

        // canScheduleExactAlarms exists only from API 31, so the version check guards the call.
        // Without exact-alarm permission, or on older versions, the inexact setAndAllowWhileIdle
        // is used, and the system may delay it.
        if ((Build.VERSION.SDK_INT >= 31) && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    when,
                    pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    when,
                    pendingIntent);
        }

        // Built after the alarm extras were added, so the JSON also contains type, message, text1,
        // plate and endTimeMillis if ParkingDetails reads them.
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(bundle);
        return new Gson().toJson(parkingDetails);
    }

    private void createParkingOperation(String parkingDetails) {
        // If no DAO is available, nothing is stored, but the alarm has already been scheduled.
        final ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
        if (parkingDAO != null) {
            // An existing row for this plate and sector is updated in place, so a confirmed
            // extension overwrites that row instead of adding a second one.
            Parking parking = parkingDAO.getByPlate(plate, parkingSector);
            if (parking == null) {
                parking = new Parking();
            }
            parking.tariffId = tariffId;
            parking.tariffDescription = tariffDescription;
            parking.plate = plate;
            parking.parkingSpace = parkingSpaceId;
            parking.parkingSpaceDescription = parkingSpaceDescription;
            parking.zoneId = parkingSector;
            parking.zoneDescription = parkingSectorDescr;
            parking.streetSection = streetSection;
            parking.streetSectionId = streetSectionId;
            // Refreshed on every save, including updates of an existing row.
            parking.insertedDate = DateTime.now();
            parking.amount = amount;
            // Reset to 0 each time the operation is written.
            parking.carDistance = 0;
            parking.startDate = DateTimeUtils.getFromString(startDateTimeString);
            parking.endDate = DateTimeUtils.getFromString(stepEndDate);
            UserLoginInformationSaver userLoginInformationSaver = UserLoginInformationSaver.getInstance();
            parking.user = userLoginInformationSaver.getCurrentUserLogin();
            parking.cityId = String.valueOf(userLoginInformationSaver.getSavedUserCitySelection());
            parking.parkingDetails = parkingDetails;
            // A database failure is only logged; the caller goes on, and the scheduled alarm stays
            // in place.
            try {
                parkingDAO.createOrUpdate(parking);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
