/*
 * Keeps login-related app data in a SecurePreferences file named "CommonDataShared", opened with
 * the string returned by the native invokeNativeGet. Most values are plain strings or booleans
 * written with apply. The city list is stored as raw JSON and parsed lazily into the cities field,
 * which saveUserCities resets so that the next getCities parses the new JSON. The auto-login flag
 * lives only in a static field, so it is never written to the file and resets with the process.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.utilslib.IntegraApp;

import java.lang.reflect.Type;
import java.util.List;

public class CommonDataSaver {
    static {
        // The library must be loaded before the constructor calls invokeNativeGet, which is bound
        // to it.
        System.loadLibrary("ndk");
    }

    private native static String invokeNativeGet();

    public final SharedPreferences prefs;
    public static boolean mUserAutoLogged = false;

    public List<QueryLoginCityResponse.City> cities;

    public static CommonDataSaver instance;

    public static CommonDataSaver getInstance() {
        if (instance == null)
            instance = new CommonDataSaver(IntegraApp.getContext());

        return instance;
    }

    public CommonDataSaver(Context context) {
        prefs = new SecurePreferences(context, invokeNativeGet(), "CommonDataShared");
    }

    public void saveUserCountry(String country) {
        prefs.edit().putString("UserCountry", country).apply();
    }

    public String getUserCountry() {
        return prefs.getString("UserCountry", "");
    }

    public void saveUserIsLoggingOut() {
        // The flag is stored as the string "true"; clearUserIsLoggingOut writes an empty string
        // rather than removing the key.
        prefs.edit().putString("UserIsLoggingOut", "" + true).apply();
    }

    public void saveUserAutoLogged() {
        mUserAutoLogged = true;
    }

    public boolean getUserAutoLogged() {
        return mUserAutoLogged;
    }

    public boolean getUserIsLoggingOut() {
        try {
            // Any stored value other than "true", and any exception thrown by the read, counts as
            // not logging out.
            return prefs.getString("UserIsLoggingOut", "").equals("" + true);

        } catch (Exception e) {
            return false;
        }
    }

    public void clearUserIsLoggingOut() {
        prefs.edit().putString("UserIsLoggingOut", "").apply();
    }

    public void saveUserCities(String json) {
        // Drops the parsed list so that getCities and getCity see the new JSON.
        cities = null;
        prefs.edit().putString("UserCitiesJSON", json).apply();
    }

    public String getUserCities() {
        return prefs.getString("UserCitiesJSON", "");
    }

    /**
     * Does a linear search through getCities and returns null when no city has the id or no list
     * is stored.
     */
    public QueryLoginCityResponse.City getCity(int cityId) {
        List<QueryLoginCityResponse.City> cities = getCities();
        if (cities != null) for (QueryLoginCityResponse.City city : cities)
            if (city.getId() == cityId) return city;
        return null;
    }

    public List<QueryLoginCityResponse.City> getCities() {
        if (cities == null) {
            String json = getUserCities();

            // An empty string, which is the default when nothing is saved, leaves cities null, so
            // the stored JSON is looked up again on every call.
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<List<QueryLoginCityResponse.City>>() {
                }.getType();
                cities = new Gson().fromJson(json, type);
            }
        }
        return cities;
    }

    public void saveNotifications(String json) {
        prefs.edit().putString("Notifications", json).apply();
    }

    public String getNotifications() {
        return prefs.getString("Notifications", "");
    }

    public boolean getNotificationsAreChecked() {
        return prefs.getBoolean("NotificationsChecked", false);
    }

    public void saveNotificationsAreChecked(boolean checked) {
        prefs.edit().putBoolean("NotificationsChecked", checked).apply();
    }
}
