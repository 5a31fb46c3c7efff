/*
 * Stores the login and password, the city choice, the locale, and the Pagatelia login with its
 * session id in a SecurePreferences file named "userLoginInformation". Building the instance runs
 * managePreferencesVersion. When no "prefs_version" is stored, that method reads the plain
 * preferences file of the same name and moves its values across if the login stored there matches
 * an e-mail pattern, then records "1.0". The check runs on every construction but migrates only
 * while the version key is empty.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;

import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.utilslib.IntegraApp;

import java.util.Locale;

public class UserLoginInformationSaver {
    static {
        System.loadLibrary("ndk");
    }

    private native static String invokeNativeGet();

    public static UserLoginInformationSaver instance;

    public SecurePreferences prefs;

    public String prefsVersion = "";

    public static UserLoginInformationSaver getInstance() {
        if (instance == null)
            instance = new UserLoginInformationSaver(IntegraApp.getContext());

        return instance;
    }

    public UserLoginInformationSaver(Context context) {
        // prefs must be assigned before managePreferencesVersion runs, because that method reads
        // and writes through it.
        prefs = new SecurePreferences(context, invokeNativeGet(), "userLoginInformation");
        managePreferencesVersion(context);
    }

    /**
     * Both keys go through one editor, so they are applied together.
     */
    public void saveUserData(String login, String pass) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userLogin", login);
        editor.putString("userPass", pass);
        editor.apply();
    }

    public void setSaveInfo(boolean saveInfo) {
        prefs.edit().putBoolean("saving_enabled", saveInfo).apply();
    }

    public void saveUserCitySelection(int cityId) {
        prefs.edit().putInt("cityId", cityId).apply();
    }

    public void savePagateliaSessionId(String pagSessionId) {
        prefs.edit().putString("pagateliaSessionId", pagSessionId).apply();
    }

    public void savePagateliaLogin(String pagUsername, String pagPass, boolean pagateliaSavingEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pagateliaUsername", pagUsername);
        editor.putString("pagateliaPass", pagPass);
        editor.putBoolean("pagateliaSaving_enabled", pagateliaSavingEnabled);
        editor.apply();
    }

    public void saveUserLocale(String locale) {
        prefs.edit().putString("userLocale", locale).apply();
    }

    public int getSavedUserCitySelection() {
        // -1 means no city was saved; migrated data stores 0 when the old file had no city.
        return prefs.getInt("cityId", -1);
    }

    public boolean getSaveInfo() {
        return prefs.getBoolean("saving_enabled", false);
    }

    public String getCurrentUserLogin() {
        return prefs.getString("userLogin", null);
    }

    public String getCurrentUserPass() {
        return prefs.getString("userPass", null);
    }

    public String getUserLocaleString() {
        // With nothing stored, the device's default locale string is returned, and getUserLocale
        // splits that string instead.
        return prefs.getString("userLocale", Locale.getDefault().toString());
    }

    public Locale getUserLocale() {
        String localeString = getUserLocaleString();
        // Splits the locale string, e.g. "es_ES" into "es" and "ES"; a string with no
        // underscore, such as "es", gives null.
        String[] tokens = localeString != null ? localeString.split("_") : null;
        return tokens != null && tokens.length > 1 ? new Locale(tokens[0], tokens[1]) : null;
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }

    public final void managePreferencesVersion(Context context) {
        // An empty value, the default when the key is absent, marks a file that has never been
        // versioned.
        prefsVersion = prefs.getString("prefs_version", "");
        if (TextUtils.isEmpty(prefsVersion)) {
            //check if it's from the old uncrypted shared prefs and if so migrate its values
            manageUpdateFromUncryptedVersion(context);
        }
        //finally set the current version
        prefsVersion = "1.0";
        // The version is written even when migration was skipped or failed, so later starts skip
        // the old-file check.
        prefs.edit().putString("prefs_version", prefsVersion).apply();
    }

    /**
     * this handles an old situation where the shared preferences were not crypted
     */
    public final void manageUpdateFromUncryptedVersion(Context context) {
        // Opens the same file name as ordinary SharedPreferences to read any plain-text keys left
        // there.
        SharedPreferences oldPrefs = context.getSharedPreferences("userLoginInformation", Context.MODE_PRIVATE);
        String oldLogin = oldPrefs.getString("userLogin", "");
        // Migration runs only when the old login looks like an e-mail address. An empty string,
        // the default, does not match, so a file without a plain login is left alone.
        boolean userLoginIsMail = Patterns.EMAIL_ADDRESS.matcher(oldLogin).matches();
        if (userLoginIsMail) {
            migrateOldValues(oldPrefs);
        }
    }

    public final void migrateOldValues(SharedPreferences oldPrefs) {
        try {
            final String login = oldPrefs.getString("userLogin", "");
            final String pass = oldPrefs.getString("userPass", "");
            final boolean savingEnabled = oldPrefs.getBoolean("saving_enabled", false);
            // Defaults apply key by key, so a partly filled old file still migrates, with empty
            // strings, false or 0 for the missing values.
            final int cityId = oldPrefs.getInt("cityId", 0);
            final String pagUsername = oldPrefs.getString("pagateliaUsername", "");
            final String pagPass = oldPrefs.getString("pagateliaPass", "");
            final String pagSessionId = oldPrefs.getString("pagateliaSessionId", "");
            final boolean pagSavingEnabled = oldPrefs.getBoolean("pagateliaSaving_enabled", false);

            // Any exception here is swallowed and the version is still set afterwards, so a failed
            // migration is not tried again. The plain values share the file with the encrypted ones,
            // so only their keys are removed once they are moved.
            saveUserData(login, pass);
            setSaveInfo(savingEnabled);
            saveUserCitySelection(cityId);
            savePagateliaLogin(pagUsername, pagPass, pagSavingEnabled);
            savePagateliaSessionId(pagSessionId);
            oldPrefs.edit().remove("userLogin").remove("userPass").remove("saving_enabled").remove("cityId").remove("pagateliaUsername")
                    .remove("pagateliaPass").remove("pagateliaSessionId").remove("pagateliaSaving_enabled").apply();
        } catch (Exception e) {
        }
    }
}
