/*
 * Holds the current UserInfo for the whole process: one lazily created instance caches it in
 * memory and keeps a JSON copy in the private "UserModel" SharedPreferences. Reads go to the cache
 * first and then to the stored JSON. Writes pass through saveUserInfo, which replaces the cache,
 * stores the JSON and then notifies the registered listeners. The same preferences also hold the
 * skipped app version, as a number from getAppVersion, and the saved city list.
 */
package com.telvero.privatelib.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

public class UserModel {

    public interface OnChangeUserInfoListener {

        void onChangeBalance(int newBalance);
        void onChangeNotifications();

    }

    /**
     * Null until single() runs, and reset by signOut.
     */
    public static UserModel instance;

    public SharedPreferences prefs;

    public UserInfo userInfo = null;

    /**
     * Listeners are called in registration order and null entries are skipped; add does not reject
     * duplicates, so a listener registered twice is called twice.
     */
    public List<OnChangeUserInfoListener> listeners = new ArrayList<>();

    public UserModel(Context aContext) {
        prefs = aContext.getSharedPreferences("UserModel", Context.MODE_PRIVATE);
    }

    public static final UserModel single() {
        if (instance == null) {
            instance = new UserModel(IntegraApp.getContext());
        }
        return instance;
    }

    /**
     * Only the in-memory instance is dropped; the preferences are untouched, so the next single()
     * reloads the last saved "user_info".
     */
    public static void signOut() {
        instance = null;
    }

    public void adjustBalance(int newBalance) {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setBalance(newBalance);
            saveUserInfo(userInfo);
        } else {
            SessionManager.single().signOut();
        }
    }

    public void adjustBalance(int newBalance, int newTimeBalance) {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setBalance(newBalance);
            userInfo.setBalanceTime(newTimeBalance);
            saveUserInfo(userInfo);
        } else {
            SessionManager.single().signOut();
        }
    }

    /**
     * Removes the first message whose fine number matches. This works on the stored list because
     * getUserMessages returns it directly, and listeners are notified even when nothing matched.
     */
    public void processNotification (String fineNumber) {
        UserInfo userInfo = getUserInfo();
        List<UserMessage> messages = userInfo.getUserMessages();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getFineNumber().equals(fineNumber)) {
                messages.remove(i);
                break;
            }
        }
        saveUserInfo(userInfo);
    }

    /**
     * Changes only the cached UserData; without saveUserInfo nothing is written or announced until
     * a later save.
     */
    public void updateAutorecharge(final boolean auto){
        UserInfo userInfo = getUserInfo();
        userInfo.getUserData().updateAutorecharge(auto);
    }

    /**
     * Scalar fields are copied from the response. The user data is merged only when both the
     * cached and the new UserData exist, so a null cached UserData stays null.
     */
    public void saveUserInfo(UpdateInfoQueryResponse result) {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setBalance(result.balance);
            userInfo.setBalanceCurrency(result.balanceCurrency);
            userInfo.setCityDatetime(result.cityDatetime);
            userInfo.setShopKeeperStatus(result.shopKeeperStatus);
            userInfo.setUtcOffset(result.utcoffset);

            UserData userData = userInfo.getUserData();
            UserData newUserData = result.getUserData();
            if (userData != null && newUserData != null) {
                userInfo.setUserData(userData.updateUserData(newUserData));
            }
            saveUserInfo(userInfo);
        }
    }

    /**
     * Order: cache, then an asynchronous apply write, then every onChangeBalance, then every
     * onChangeNotifications.
     */
    public void saveUserInfo(UserInfo newUserInfo) {
        this.userInfo = newUserInfo;
        int bal = this.userInfo.getBalance();
        String jsonUserInfo = new Gson().toJson(newUserInfo);
        prefs.edit().putString("user_info", jsonUserInfo).apply();
        for (OnChangeUserInfoListener listener : listeners) {
            if (listener != null) listener.onChangeBalance(bal);
        }
        for (OnChangeUserInfoListener listener : listeners) {
            if (listener != null) listener.onChangeNotifications();
        }
    }

    /**
     * Saves the numeric form, so "2.1" is stored as "2001000000000"; an unparsable version is
     * stored as "0", because getAppVersion returns 0 for it.
     */
    public void saveSkipVersion(final String version) {
        try {
            final Long appVersion = getAppVersion(version);
            prefs.edit().putString("skipped_app_version", String.valueOf(appVersion)).apply();
        } catch (Exception e) {}
    }

    public UserInfo getUserInfo() {
        return getUserInfo(true);
    }

    /**
     * Resolution goes cache, then stored JSON, then a new empty UserInfo, and a JSON parse failure
     * counts as absent. When the flag is true, absence first triggers a session sign-out. The
     * result is never null, and an empty object is cached too, so later calls return it without
     * reading preferences again.
     */
    public UserInfo getUserInfo(boolean signOutWhenInconsistence) {
        if (userInfo != null) {
            return userInfo;
        }
        String jsonUserInfo = prefs.getString("user_info", "");
        if (!TextUtils.isEmpty(jsonUserInfo)) {
            try {
                userInfo = new Gson().fromJson(jsonUserInfo, UserInfo.class);
            } catch (Exception ignore) {
            }
        }
        if (userInfo == null) {
            if (signOutWhenInconsistence) {
                // Inconsistence. Force logout to fix it
                SessionManager.single().signOut();
            }
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    /**
     * Returns 0 when nothing has been saved; compare it with getAppVersion of the running version.
     */
    public Long getSkipVersion() {
        final String skipVersion = prefs.getString("skipped_app_version", "");
        if (!TextUtils.isEmpty(skipVersion))
            return Long.valueOf(skipVersion);
        return Long.valueOf(0);
    }

    public void addChangeUserInfoListener(OnChangeUserInfoListener listener) {
        listeners.add(listener);
    }

    public void removeChangeUserInfoListener(OnChangeUserInfoListener listener) {
        listeners.remove(listener);
    }

    public void saveCities(final QueryLoginCityResponse.Cities aCities){
        String jsonCities = new Gson().toJson(aCities);
        prefs.edit().putString("saved cities", jsonCities).apply();
    }

    /**
     * Gson returns null for a null string, so this gives null when no cities have been saved.
     */
    public QueryLoginCityResponse.Cities loadCities(){
        Gson gson = new Gson();
        return gson.fromJson(prefs.getString("saved cities", null), QueryLoginCityResponse.Cities.class);
    }

    // Each dotted part weighs 1000 times less than the one before it, starting at 10^12
    public Long getAppVersion(final String aVersion){
        // Example: "1.2.3" gives 1000000000000 + 2000000000 + 3000000 = 1002003000000, so "1.10"
        // ranks above "1.2". A sixth part onward is multiplied by 0 after integer division, and a
        // null or non-numeric input returns 0.
        Long value = Long.valueOf(0);
        try {
            String[] stringMonomies = aVersion.split("\\.");
            Long multiValue = 1000000000000L;
            Long total = value;
            for (String stringMonomie : stringMonomies) {
                total = total + Long.valueOf(stringMonomie) * multiValue;
                multiValue = multiValue / 1000;
            }
            return total;
        } catch(Exception e) {
            return value;
        }
    }

}
