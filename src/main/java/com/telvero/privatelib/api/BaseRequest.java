/*
 * Carries the fields that every API request sends, set by field initializers whenever any subclass
 * is constructed.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;

public class BaseRequest {

    @SerializedName("OSID")
    public int osid = 1;
    /**
     * User and session id are read from the session when the request is constructed, not when it
     * is sent.
     */
    @SerializedName("u")
    public String user = BaseSessionManager.session().userName;
    @SerializedName("SessionID")
    public String sessionId = BaseSessionManager.session().sessionId;
    @SerializedName("IMEI")
    public String imei = IntegraApp.getImei();
    @SerializedName("WIFIMAC")
    public String wifimac = IntegraApp.getWifiMac();
    @SerializedName("vers")
    public String vers = "1.0";
    @SerializedName("appvers")
    public String appVers = IntegraApp.getAppVersion();
    @SerializedName("appcode")
    public String appCode = IntegraApp.getAppCode();
    @SerializedName("lang")
    public Integer osLanguage = LangUtils.getSystemLanguageId();
    /**
     * Post-increments the shared static counter, so the first request built gets 0 and the next
     * gets 1, counting across all subclasses.
     */
    @SerializedName("rn")
    public long requestNumber = reqNumber++;


    public static long reqNumber  = 0;

}
