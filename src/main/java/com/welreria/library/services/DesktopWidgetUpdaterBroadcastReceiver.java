/*
 * Redraws every placed ParkingWidget when a broadcast arrives. The repeating alarm's action
 * triggers a plain redraw. A "ParkingExpirationAction" broadcast of type 2 first stores the
 * plate's new end time and parking details in the widget preferences, then redraws.
 * restartPeriodicTaskHeartBeat schedules the alarm that sends the first action back to this
 * receiver; until it has run, no periodic redraws happen. Both paths reach the screen through
 * ParkingWidget.updateAppWidget, which reads those same preferences.
 */
package com.welreria.library.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.welreria.library.model.ParkingDetails;

public class DesktopWidgetUpdaterBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetBroadcastReceiver";
    /**
     * One constant serves both the alarm PendingIntent and the onReceive check, so the scheduled
     * broadcast is always recognised here.
     */
    private static final String INTENT_ACTION = "com.welreria.iparkme.PERIODIC_TASK_WIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with an empty action is ignored.
        if (!intent.getAction().isEmpty()) {
            Application application = (Application) context.getApplicationContext();
            if (intent.getAction().equals(INTENT_ACTION)) {
                doPeriodicTask(context, application);
            } else if (intent.getAction().equals("ParkingExpirationAction")) {
                Bundle params = intent.getExtras();
                // Stays 0 when "type" is missing, empty or not numeric, so nothing happens; "2"
                // parses to 2 and leads to a refresh.
                int parking_code = 0;
                try {
                    String strParkingCode = intent.getStringExtra("type");
                    if (!TextUtils.isEmpty(strParkingCode))
                        parking_code = Integer.parseInt(strParkingCode);
                } catch (NumberFormatException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }

                // Type 2: the parking end time has been refreshed
                if (parking_code == 2) {
                    String plate = intent.getStringExtra("plate");
                    // A missing extra gives 0, which updateAppWidget shows as "00:00" and
                    // "00/00/00".
                    long endTimeMillis = intent.getLongExtra("endTimeMillis", 0);
                    ParkingDetails parkingDetails = ParkingDetails.fromBundle(params);

                    refreshTask(context, application, plate, endTimeMillis, parkingDetails);
                }
            }
        }
    }


    /**
     * Returns early when no widget is placed, so no provider is built for nothing.
     */
    private void doPeriodicTask(Context context, Application application) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);

        ComponentName thisWidget = new ComponentName(context, ParkingWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length == 0) {
            return;
        }

        // The provider is built and called directly rather than by broadcast; onUpdate runs
        // updateAppWidget for each id.
        ParkingWidget widget = new ParkingWidget();
        AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
        widget.onUpdate(context, appWidgetManager2, appWidgetIds);
    }

    /**
     * The preferences are written before the redraw so that it reads the new end time. They are
     * saved even when no widget is placed, so a widget added later still finds them.
     */
    private void refreshTask(Context context, Application application, String plate, long endTimeMillis, ParkingDetails parkingDetails) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
        ParkingWidgetConfigureActivity.saveEndTimePref(context, plate, endTimeMillis);
        if (parkingDetails != null)
            ParkingWidgetConfigureActivity.saveParkingDetailsPref(context, plate, parkingDetails);
        ComponentName thisWidget = new ComponentName(context, ParkingWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length == 0) {
            return;
        }

        ParkingWidget widget = new ParkingWidget();
        AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
        widget.onUpdate(context, appWidgetManager2, appWidgetIds);
    }

    public void restartPeriodicTaskHeartBeat(Context context) {
        Intent intent = new Intent(context,
                DesktopWidgetUpdaterBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION);
        // FLAG_NO_CREATE returns non-null only if a matching PendingIntent (same intent, request
        // code 0) already exists, so a repeat call schedules nothing new.
        boolean alarmRunning = (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        if (alarmRunning) {

        } else {
            try {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                intent.setAction(INTENT_ACTION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE);
                // The first delivery is due now and repeats are nominally every 10000 ms (10 s);
                // the interval is inexact, so the system may batch them. ELAPSED_REALTIME_WAKEUP
                // wakes the device.
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 10000L, pendingIntent);
            } catch (Exception e) {
                // A failure is only logged, and the caller carries on without an alarm.
                Log.e(TAG, e.getMessage());
            }
        }
    }

}
