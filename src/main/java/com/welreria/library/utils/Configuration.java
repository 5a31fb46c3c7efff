/*
 * Static accessors for the API base URL held by UserAccountSaver's instance, and for whether
 * notifications are enabled for the app.
 */
package com.welreria.library.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.telvero.privatelib.api.saver.UserAccountSaver;

public class Configuration {

    public static String getAPIURL(){
        return UserAccountSaver.getInstance().getApiUrl();
    }

    public static boolean areNotificationsEnabled(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
