package com.welreria.library;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvero.utilslib.IntegraApp;

import java.util.Collections;

/**
 * The app's start: hands IntegraApp the app's values and the settings of res/values/settings.xml
 * (the operator's server URL, its API user, password and hash key).
 */
public class IntegraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String version;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        String serverUrl = getString(R.string.setting_api_url);
        // setValues hands its URL and key arguments on to C.setApplicationConstants by position:
        // the server list, the server URL, the API user, password and hash key, then the QR hash key.
        // the device's Wi-Fi MAC goes into the stand-payment QR
        String wifiMac = ((android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        IntegraApp.setValues(this, this, FirebaseAnalytics.getInstance(this), wifiMac, null, null,
                getString(R.string.app_name), getPackageName(), version, getString(R.string.app_name),
                Collections.singletonList(serverUrl), serverUrl, getString(R.string.setting_api_user),
                getString(R.string.setting_api_password), getString(R.string.setting_api_hash_key),
                false, false, 0, 0, getString(R.string.setting_qr_hash_key),
                null, null, null, null, null, null, null);
    }
}
