/*
 * Keeps app-wide configuration, device identifiers and selection settings in static fields that
 * any class reads through static getters. setValues fills them at start-up and hands the server
 * and flavour settings to C, while smaller setters later replace single values. The stored context
 * backs the registration-id lookup, the preference file and the Play services check, so setValues
 * must run before those are called. The analytics helpers send screen and event names to Firebase
 * Analytics and do nothing until a FirebaseAnalytics instance has been supplied.
 */
package com.telvero.utilslib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;

import java.util.List;

/**
 * Every field and method is static, so the values are shared by the whole process and the last
 * write from any caller wins.
 */
public class IntegraApp {
    private static final String TAG = "IntegraApp";
    /**
     * Assigned only by setValues; getContext returns it, and the preference and Play services
     * helpers dereference it, so they throw a NullPointerException if called before setValues.
     */
    private static Context context = null;
    private static String wifiMac = null;
    private static String imei = null;
    private static String simSerialNumber = null;
    private static String appName = null;
    private static String appCode = null;
    private static String appVersion = null;
    private static String logName = null;
    private static String firebaseId = null;
    /**
     * These two flags and the two method ints below start as given to setValues, but each can be
     * replaced later through setbSubPayOptions, setSubscriptionMethod or setPaymentMethod.
     */
    private static boolean bSubTypeSelEnabled = false;
    private static boolean bPayMethSelEnabled = false;
    private static int iSubsMeth = 0;
    private static int iPayMeth = 0;
    private static String qrHashKey = null;
    /**
     * Stays -1 until setNewUserValues is called; setValues leaves it alone.
     */
    private static int defaultNewUserCountryId = -1;
    private static boolean isTestBuild = false;
    /**
     * Stays 0, and the currency below stays null, until their own setters run; setValues sets
     * neither.
     */
    private static int perTransactionMinimumChargeAmount = 0;
    private static String perTransactionMinimumChargeCurrency = null;
    /**
     * The subscription types and payment methods the server sent last, as received; setValues
     * does not touch them either.
     */
    public static GetSubPayOptionsResponse.SubscriptionType subscriptionType = null;
    public static GetSubPayOptionsResponse.PaymentMethod paymentMethod = null;

    /**
     * While null, sendScreenToAnalytics and sendEventToAnalytics return without logging.
     */
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Same as the full overload with lIsTestBuild passed as false.
     */
    public static void setValues(Context lContext, Application lApplication,
                                 FirebaseAnalytics lFirebaseAnalytics,
                                 String lWifiMac, String lImei,
                                 String lSimSerialNumber, String lAppName,
                                 String lAppCode, String lAppVersion,
                                 String lLogName, List<String> lForcedLanguages,
                                 String lServerUrl, String lAttachedServiceUrl,
                                 String lServiceUrl, String lServiceApiKey,
                                 boolean bLSubTypeSelEnabled, boolean bLPayMethSelEnabled,
                                 int iLSubsMeth, int iLPayMeth, String lQRHashKey,
                                 String lSocketIoServer, String lFacebookContext, String lGoogleMapKey,
                                 String lSenderId, String lAnalyticsKey, String lFlavourGoogleActivityName, String lFlavourID) {
        setValues(lContext, lApplication, lFirebaseAnalytics, lWifiMac, lImei, lSimSerialNumber, lAppName, lAppCode, lAppVersion, lLogName,
                lForcedLanguages, lServerUrl, lAttachedServiceUrl, lServiceUrl, lServiceApiKey, bLSubTypeSelEnabled, bLPayMethSelEnabled, iLSubsMeth,
                iLPayMeth, lQRHashKey, lSocketIoServer, lFacebookContext, lGoogleMapKey, lSenderId, lAnalyticsKey, lFlavourGoogleActivityName, lFlavourID, false);
    }

    /**
     * Copies the device and app values into the fields, then passes the server URLs, keys, forced
     * languages and flavour values to C.setApplicationConstants; this class keeps none of those.
     */
    public static void setValues(Context lContext, Application lApplication,
                                 FirebaseAnalytics lFirebaseAnalytics,
                                 String lWifiMac, String lImei,
                                 String lSimSerialNumber, String lAppName,
                                 String lAppCode, String lAppVersion,
                                 String lLogName, List<String> lForcedLanguages,
                                 String lServerUrl, String lAttachedServiceUrl,
                                 String lServiceUrl, String lServiceApiKey,
                                 boolean bLSubTypeSelEnabled, boolean bLPayMethSelEnabled,
                                 int iLSubsMeth, int iLPayMeth, String lQRHashKey,
                                 String lSocketIoServer, String lFacebookContext, String lGoogleMapKey,
                                 String lSenderId, String lAnalyticsKey, String lFlavourGoogleActivityName, String lFlavourID, boolean lIsTestBuild) {
        context = lContext;
        firebaseAnalytics = lFirebaseAnalytics;
        wifiMac = lWifiMac;
        imei = lImei;
        simSerialNumber = lSimSerialNumber;
        appName = lAppName;
        appCode = lAppCode;
        appVersion = lAppVersion;
        logName = lLogName;
        bSubTypeSelEnabled = bLSubTypeSelEnabled;
        bPayMethSelEnabled = bLPayMethSelEnabled;
        iSubsMeth = iLSubsMeth;
        iPayMeth = iLPayMeth;
        qrHashKey = lQRHashKey;
        isTestBuild = lIsTestBuild;
        // The sender id seeds firebaseId, and a later setFirebaseRegistrationId call replaces it.
        firebaseId = lSenderId;

        C.setApplicationConstants(lForcedLanguages,
                lServerUrl,
                lAttachedServiceUrl,
                lServiceUrl,
                lServiceApiKey,
                qrHashKey,
                lSocketIoServer,
                lFacebookContext,
                lGoogleMapKey,
                lAnalyticsKey,
                lFlavourGoogleActivityName,
                lFlavourID);
    }

   /**
    * Replaces only the two selection flags; the subscription and payment method ints keep their
    * values.
    */
   public static void setbSubPayOptions(boolean bLSubTypeSelEnabled, boolean bLPayMethSelEnabled)
   {
       bSubTypeSelEnabled = bLSubTypeSelEnabled;
       bPayMethSelEnabled = bLPayMethSelEnabled;
   }

    public static void  setNewUserValues(int LdefaultNewUserCountryId)
    {
        defaultNewUserCountryId = LdefaultNewUserCountryId;
    }

    /**
     * Forwards the URL to C.setApiUrl; no field here records it.
     */
    public static void  setNewApiURL(String apiURL)
    {
        C.setApiUrl( apiURL );
    }

    public static void setPerTransactionMinimumChargeAmount(int value) {
        perTransactionMinimumChargeAmount = value;
    }

    public static void setPerTransactionMinimumChargeCurrency(String value) {
        perTransactionMinimumChargeCurrency = value;
    }

    public static String getFirebaseRegistrationId() {
      // Returns "" rather than null when no id has been stored.
      return firebaseId==null ? "":firebaseId;
    }

    public static void setFirebaseRegistrationId(String lFirebaseId)
    {
        firebaseId = lFirebaseId;
    }

    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Returned by getAppVersion(Context) when the package lookup fails.
     */
    public final static int ERROR_APP_VERSION_CODE = -1;

    public static String getRegistrationId()
    {
        String regid =null;

        // When os.name is exactly "qnx", the id is the stored IMEI followed by the Wi-Fi MAC, e.g.
        // "123" and "aa" give "123aa"; a null part is concatenated as the text "null".
        if (System.getProperty("os.name").equals("qnx"))
        {
            regid = IntegraApp.getImei() + IntegraApp.getWifiMac();
        }
        else {
            // Otherwise the saved id is returned as is, or "" when none was saved; unlike the
            // private overload, no app-version check is made.
            SharedPreferences prefs = getGCMPreferences(getContext());
            regid = prefs.getString(PROPERTY_REG_ID, "");
        }
        return regid;
    }

    /**
     * Returns the saved id only when it exists and was saved under the current version code; in
     * both other cases it logs the reason and returns "".
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getContext());
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns the installed package's integer versionCode, or -1 if the package cannot be found;
     * getAppVersion() without arguments instead returns the string passed to setValues.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return ERROR_APP_VERSION_CODE;
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // Opens a private preferences file named after this class's simple name, "IntegraApp",
        // through the stored context; renaming the class would point to a new, empty file.
        return getContext().getSharedPreferences(IntegraApp.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static boolean checkPlayServices() {
        // Any status other than SUCCESS, such as a missing or outdated Play services install,
        // yields false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        return (resultCode == ConnectionResult.SUCCESS);
    }

    public static Context getContext() {
        return context;
    }


    public static String getWifiMac() {
        return wifiMac;
    }

    public static String getImei() {
        return imei;
    }

    private static String getSimSerialNumber() {
        return simSerialNumber;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppCode() {
        return appCode;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getOSID() {
        return "1";
    }

    public static String getPushId() {
        return null;
    }

    public static String getLogName() {
        return logName;
    }

    public static boolean IsSubTypeSelEnabled()
    {
        return  bSubTypeSelEnabled;
    }

    public static boolean IsPayMethSelEnabled()
    {
        return bPayMethSelEnabled;
    }

    public static int getSubscriptionMethod()
    {
        return iSubsMeth;
    }

    public static void setSubscriptionMethod(int lSubsMeth)
    {
        iSubsMeth = lSubsMeth;
    }

    public static int getPaymentMethod()
    {
        return iPayMeth;
    }

    public static void setPaymentMethod(int lPayMeth)
    {
        iPayMeth = lPayMeth;
    }

    public static int getDefaultNewUserCountryId()
    {
        return defaultNewUserCountryId;
    }

    public static int getPerTransactionMinimumChargeAmount() {
        return perTransactionMinimumChargeAmount;
    }

    public static String getPerTransactionMinimumChargeCurrency() {
        return perTransactionMinimumChargeCurrency;
    }

    public static boolean isTestBuild() {
        return isTestBuild;
    }

    public static void sendScreenToAnalytics(String screenName) {
        // Returns silently until setValues has supplied a non-null FirebaseAnalytics.
        if (firebaseAnalytics == null) return;

        Bundle params = new Bundle();
        // The screen name serves both as the event name and as ITEM_NAME, tagged with CONTENT_TYPE
        // "user_action".
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_action");
        firebaseAnalytics.logEvent(screenName, params);
    }

    public static void sendEventToAnalytics(String eventName) {
        if (firebaseAnalytics == null) return;

        Bundle params = new Bundle();
        // Same shape as sendScreenToAnalytics, except that CONTENT_TYPE is "user_event".
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_event");
        firebaseAnalytics.logEvent(eventName, params);
    }
}
