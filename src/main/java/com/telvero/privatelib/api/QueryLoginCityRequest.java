/*
 * Builds the login request for a city. fromCredentials copies the user's credentials and the city
 * and tariff version numbers, then adds device data from android.os.Build, a push id from
 * IntegraApp, and the current time as both local and UTC text, with the UTC offset in minutes. The
 * private constructor makes fromCredentials the only way for outside code to build one.
 */
package com.telvero.privatelib.api;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;

import org.joda.time.DateTime;

public class QueryLoginCityRequest extends BaseRequest {
    @SerializedName("date")
    public String date;

    @SerializedName("utc_date")
    public String utc_date;

    @SerializedName("utc_offset")
    public int utcoffset;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("cmodel")
    public String cmodel;

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("cserialnumber")
    public String cserialnumber;

    @SerializedName("pasw")
    public String password;

    @SerializedName("keepsessionalive")
    public Integer keepSessionAlive;

    @SerializedName("cityID")
    public Integer cityId;

    @SerializedName("cityVERSION")
    public int cityVersion;

    @SerializedName("tarVERSION")
    public int tarVersion;

    @SerializedName("bg_login")
    public int bgLogin;

    @SerializedName("changecountry")
    public Integer changeCountry;

    @SerializedName("ccodesrc")
    public Integer countryCodeOrigin;

    private QueryLoginCityRequest() {
    }

    public static QueryLoginCityRequest fromCredentials(String user, String pass, boolean keepSessionAlive, int cityId, int cityVersion, int tarVersion, int bgLogin, Integer changeCountry, Integer countryCodeOrigin) {
        QueryLoginCityRequest req = new QueryLoginCityRequest();
        req.password = pass;
        // user is a field inherited from BaseRequest, not declared here.
        req.user = user;
        req.pushId = IntegraApp.getFirebaseRegistrationId();
        req.cosver = Build.VERSION.RELEASE;
        req.cmodel = Build.MODEL;
        req.cserialnumber = Build.SERIAL;
        // The server receives the boolean as an int: 1 for true, 0 for false.
        req.keepSessionAlive = keepSessionAlive ? 1 : 0;
        req.utcoffset = DateTimeUtils.getUTCOffsetInMinutes();
        // One DateTime instance feeds both date and utc_date, so the local and UTC strings
        // describe the same instant; reading the clock twice could let them differ.
        DateTime now = new DateTime();
        req.date = DateTimeUtils.getPlainDateTime(now);
        req.utc_date = DateTimeUtils.getPlainUTCDateTime(now.toDate());

        req.cityId = cityId;
        req.cityVersion = cityVersion;
        req.tarVersion = tarVersion;
        req.bgLogin = bgLogin;
        // Both are boxed Integers copied as given, so a null argument passes straight through.
        req.changeCountry = changeCountry;
        req.countryCodeOrigin = countryCodeOrigin;

        return req;
    }
}
