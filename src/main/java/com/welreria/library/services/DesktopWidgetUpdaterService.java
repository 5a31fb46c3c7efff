/*
 * IntentService whose sole work, for each intent it receives, is asking the receiver to schedule
 * the widget-refresh alarm if none exists; this runs on the service's worker thread.
 */
package com.welreria.library.services;

import android.app.IntentService;
import android.content.Intent;

public class DesktopWidgetUpdaterService extends IntentService {

    private static final String TAG = "DesktopWidgetService";
    DesktopWidgetUpdaterBroadcastReceiver desktopWidgetUpdaterBroadcastReceiver = new DesktopWidgetUpdaterBroadcastReceiver();

    public DesktopWidgetUpdaterService() {
        super("DesktopWidgetUpdaterService");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        desktopWidgetUpdaterBroadcastReceiver.restartPeriodicTaskHeartBeat(this);
    }
}
