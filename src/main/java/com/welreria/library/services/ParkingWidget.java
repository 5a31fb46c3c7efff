/*
 * Renders the parking home-screen widget. For each widget id, updateAppWidget looks up the plate
 * chosen for that id, then that plate's end time and parking details from
 * ParkingWidgetConfigureActivity preferences. It builds RemoteViews showing end time, end date,
 * remaining time and three tap targets. onUpdate serves both system updates and
 * DesktopWidgetUpdaterBroadcastReceiver's direct calls. onReceive sends broadcasts carrying a
 * widget-id array extra straight to onUpdate.
 */
package com.welreria.library.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.control.HomeCommonActivity;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.utils.UiUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Implementation of App Widget functionality.
 */
public class ParkingWidget extends AppWidgetProvider {
    private static final String TAG = "ParkingWidget";

    /**
     * Extra keys for the custom broadcasts built below; onReceive checks only whether
     * WIDGET_IDS_KEY is present.
     */
    private static final String WIDGET_IDS_KEY = "Widget_ids_key";
    private static final String UPDATE_STATE = "Update_state";
    private static final String SHOW_SYMBOL = "Show_symbol";

    /**
     * Static, so it is shared by every instance and redraw in the process; after a process
     * restart, codes start again from the current millisecond of the day.
     */
    private static int sLastRequestCode;

    /**
     * Returns the millisecond of the day unless that is not above the last code, in which case it
     * returns last + 1, so codes strictly increase within a process. For example, two calls at
     * 36000000 give 36000000 and then 36000001. After midnight, when the millisecond count drops,
     * codes keep climbing from the last one.
     */
    private static int nextRequestCode() {
        int code = new DateTime().getMillisOfDay();
        if (code <= sLastRequestCode)
            code = sLastRequestCode + 1;
        sLastRequestCode = code;
        return code;
    }


    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.parking_widget);
        CharSequence plate = ParkingWidgetConfigureActivity.loadPlatePref(context, appWidgetId);
        views.setTextViewText(R.id.appwidget_plate, plate);
        long endTimeMillis = ParkingWidgetConfigureActivity.loadEndTimePref(context, plate.toString());
        String strRemainingTime = "00:00";
        // A non-positive end time, including the 0 returned when nothing is stored, shows
        // placeholder time and date.
        if (endTimeMillis <= 0) {
            views.setTextViewText(R.id.appwidget_endtime, "00:00");
            views.setTextViewText(R.id.appwidget_enddate, "00/00/00");
        } else {
            DateTime dateTime = new DateTime(endTimeMillis);
            views.setTextViewText(R.id.appwidget_endtime, UiUtils.formatTime(dateTime));
            // The value from UiUtils.formatDateShort is used as the Joda pattern for the date.
            views.setTextViewText(R.id.appwidget_enddate, dateTime.toString(UiUtils.formatDateShort(dateTime)));
        }
        long currentTimeMillis = System.currentTimeMillis();
        long diff = endTimeMillis - currentTimeMillis;
        // Only a future end time gets a countdown; otherwise the text stays "00:00".
        if (diff > 0) {
            try {
                Period period = new Period(currentTimeMillis, endTimeMillis);
                // Under a month ahead, the total is shown in minutes, padded to two digits.
                // Example: 2 h 5 min gives "125'", 5 min gives "05'", and 20 days gives "28800'".
                // From one month on, whole days are shown instead: 40 days gives "40'".
                if (period.getMonths() == 0) {
                    int minutes = period.toStandardMinutes().getMinutes();
                    strRemainingTime = String.format("%02d\'", minutes);
                } else {
                    int days = (int) new Duration(currentTimeMillis, endTimeMillis).getStandardDays();
                    strRemainingTime = String.format("%02d\'", days);
                }
            } catch (Exception e) {
                // Any failure in the computation shows blank text instead of stopping the redraw.
                strRemainingTime = "";
            }
        }
        views.setTextViewText(R.id.appwidget_text, strRemainingTime);

        ParkingDetails parkingDetails = ParkingWidgetConfigureActivity.loadParkingDetailsPref(context, plate.toString());
        // A fresh RemoteViews is built on every call, so without parking details these buttons get
        // no click action in this update.
        PendingIntent extendParkingPendingIntent = getExtendParkingPendingIntent(context, parkingDetails);
        if (extendParkingPendingIntent != null)
            views.setOnClickPendingIntent(R.id.appwidget_button_extend_time, extendParkingPendingIntent);

        PendingIntent leaveParkingPendingIntent = getLeaveParkingPendingIntent(context, parkingDetails);
        if (leaveParkingPendingIntent != null)
            views.setOnClickPendingIntent(R.id.appwidget_button_leave_parking, leaveParkingPendingIntent);

        PendingIntent pendingIntent = getConfigureIntent(context, appWidgetId);
        if (pendingIntent != null) {
            // Tapping the plate opens the configuration screen for this widget id.
            views.setOnClickPendingIntent(R.id.appwidget_plate, pendingIntent);
        }

        // Replaces the whole view previously shown for this id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the ids extra go to AppWidgetProvider's standard dispatch, which
        // calls onUpdate for the standard update action.
        if (!intent.hasExtra(WIDGET_IDS_KEY)) {
            super.onReceive(context, intent);
        } else {
            if (intent.hasExtra(SHOW_SYMBOL)) {
                Log.d(TAG, "Button pushed");
            }
            if (intent.hasExtra(UPDATE_STATE)) {
                Bundle extras = intent.getExtras();
                int newState = extras.getInt(UPDATE_STATE);
            }

            // Redraws the ids carried in the extra.
            int[] appWidgetIds = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        }
    }

    /**
     * Every call uses request code 0, so putting the state in the action keeps intents for
     * different states from matching one PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras
     * of a matching one.
     */
    private static PendingIntent getUpdateStatePendingIntent(Context context, int[] appWidgetIds, int state) {
        Intent intent = new Intent(context, ParkingWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".update_state."
                + state);
        intent.putExtra(WIDGET_IDS_KEY, appWidgetIds);
        intent.putExtra(UPDATE_STATE, state);
        return (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static PendingIntent getShowSymbolPendingIntent(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, ParkingWidget.class);
        // The distinct action keeps this intent from matching any update-state intent under the
        // shared request code 0.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".show_symbol");
        intent.putExtra(WIDGET_IDS_KEY, appWidgetIds);
        intent.putExtra(SHOW_SYMBOL, true);
        return (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Returns null when there are no details, so updateAppWidget leaves the extend button without
     * a handler. Otherwise it opens HomeCommonActivity with action "extend_parking" and the
     * details as extras.
     */
    private static PendingIntent getExtendParkingPendingIntent(Context context, ParkingDetails parkingDetails) {
        if (parkingDetails != null) {
            // The millisecond of the day, raised past the last code handed out, is used as the
            // request code, e.g. 10:00:00.000 gives
            // 36000000. This makes each redraw create a fresh PendingIntent, and
            // FLAG_CANCEL_CURRENT drops any matching older one so it no longer carries stale
            // details.
            int code = nextRequestCode();

            Intent notificationIntent = new Intent(context, HomeCommonActivity.class);
            notificationIntent.setAction("extend_parking");
            Bundle params = ParkingDetails.getBundle(parkingDetails);
            params.putString(CloudMessagingService.PARAM_TYPE, Integer.toString(99));
            notificationIntent.putExtras(params);

            // A new task is needed because the launch comes from the widget host, not from an
            // activity of this app.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final PendingIntent contentIntent = PendingIntent.getActivity(context, code, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            return contentIntent;
        } else
            return null;
    }


    /**
     * Built like the extend intent but with action "leave_parking". It takes its own request code,
     * so creating it never cancels the extend PendingIntent from the same redraw.
     */
    private static PendingIntent getLeaveParkingPendingIntent(Context context, ParkingDetails parkingDetails) {
        if (parkingDetails != null) {
            int code = nextRequestCode();

            Intent notificationIntent = new Intent(context, HomeCommonActivity.class);
            notificationIntent.setAction("leave_parking");
            Bundle params = ParkingDetails.getBundle(parkingDetails);
            params.putString(CloudMessagingService.PARAM_TYPE, Integer.toString(99));
            notificationIntent.putExtras(params);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final PendingIntent contentIntent = PendingIntent.getActivity(context, code, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            return contentIntent;
        } else
            return null;
    }

    private static PendingIntent getConfigureIntent(Context context, int appWidgetId) {
        // Extras do not count when PendingIntents are matched, so using the widget id as request
        // code gives each widget its own intent. Otherwise FLAG_CANCEL_CURRENT would cancel
        // another widget's intent and leave one id for all.
        int code = appWidgetId;
        final Intent intent = new Intent(context, ParkingWidgetConfigureActivity.class);
        Bundle params = new Bundle();
        // ParkingWidgetConfigureActivity reads this id and finishes at once if it is missing.
        params.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtras(params);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final PendingIntent contentIntent = PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

}
