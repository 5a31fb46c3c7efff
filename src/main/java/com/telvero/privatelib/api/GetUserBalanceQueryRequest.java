/*
 * Request body for the user balance query, adding push registration id, GPS position, OS version
 * and device model to the BaseRequest fields under short JSON keys.
 */
package com.telvero.privatelib.api;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.IntegraApp;

public class GetUserBalanceQueryRequest extends BaseRequest {

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("cmodel")
    public String cmodel;

    /**
     * Fills push id, Android release and model at call time; gps is left null, which Gson omits
     * from the payload unless a caller sets it afterwards.
     */
    public static GetUserBalanceQueryRequest getUpdateBalanceQueryRequest(){
        GetUserBalanceQueryRequest request = new GetUserBalanceQueryRequest();
        request.pushId = IntegraApp.getRegistrationId();
        request.cosver = android.os.Build.VERSION.RELEASE;
        request.cmodel = Build.MODEL;
        return request;
    }
}
