package com.welreria.library.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * This class is responsible of storing the last
 * app that was chosen for sharing
 * */
public class ChooserBroadcastReceiver extends BroadcastReceiver {

    private static String lastAppChose;
    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName componentName = (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        // Records the component picked in a share chooser. A missing component records a
        // placeholder string instead of null.
        lastAppChose = componentName != null ? componentName.getClassName() : "UNKNOWN CHOSEN SOURCE";
    }

    /**
     * Returns the last app chose or null
     * */
    public static String getLastAppChose() {

        // Null until the first broadcast arrives. Held only in memory for the life of the process.
        return lastAppChose;
    }
}
