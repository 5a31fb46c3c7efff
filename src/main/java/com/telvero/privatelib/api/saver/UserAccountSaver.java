/*
 * Stores the user account as Gson JSON, together with a few settings, in a SecurePreferences file
 * named "UserAccountShared" that is opened with the string from the native invokeNativeGet.
 * getUserAccount never returns null, because with no stored JSON it gives a new empty UserAccount.
 * getCurrentUserEmail chooses where the email comes from by session state: it reads the login from
 * UserLoginInformationSaver when the user is signed in, and the stored account's email otherwise.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.IntegraApp;

public class UserAccountSaver {
    static {
        System.loadLibrary("ndk");
    }

    private native static String invokeNativeGet();

    public static UserAccountSaver instance;

    public SharedPreferences prefs;

    public static UserAccountSaver getInstance() {
        if (instance == null)
            instance = new UserAccountSaver(IntegraApp.getContext());

        return instance;
    }

    public UserAccountSaver(Context context) {
        prefs = new SecurePreferences(context, invokeNativeGet(), "UserAccountShared");
    }

    public static String getCurrentUserEmail() {
        if (BaseSessionManager.isSignedIn())
            return UserLoginInformationSaver.getInstance().getCurrentUserLogin();
        else
            return getInstance().getUserAccount().email;
    }

    public void saveUserAccount(UserAccount user) {
        String json = new Gson().toJson(user);
        prefs.edit().putString("UserAccount", json).apply();
    }

    /**
     * A missing or empty value returns a new UserAccount, so getCurrentUserEmail can read its
     * email field without a null check on the account.
     */
    public UserAccount getUserAccount() {
        String json = prefs.getString("UserAccount", null);
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, UserAccount.class);
        }
        return new UserAccount();
    }

    public boolean getTariffInfoIsVisible() {
        return prefs.getBoolean("TariffInfoIsVisible", true);
    }

    public String getApiUrl() {
        return prefs.getString("WEBSERVICE_API_URL", "");
    }

    public void saveUserRegisterQuestions(String questions) {
        prefs.edit().putString("UserRegisterQuestions", questions).apply();
    }

    public String getUserRegisterQuestions() {
        return prefs.getString("UserRegisterQuestions", null);
    }

    /**
     * Removes every key in this file, including the account, the register questions, the tariff
     * flag and the API URL.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
