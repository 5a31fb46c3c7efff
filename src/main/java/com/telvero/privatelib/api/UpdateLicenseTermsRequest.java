/*
 * Builds the body for accepting a legal-terms version, together with the question answers and
 * device details read when the request is built. The push registration id comes from IntegraApp,
 * and the OS release, model and serial come from android.os.Build.
 */
package com.telvero.privatelib.api;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.IntegraApp;

public class UpdateLicenseTermsRequest extends BaseRequest {

    @SerializedName("legaltermsver")
    public String legalTermsVersion;

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("cmodel")
    public String cmodel;
    
    @SerializedName("cserialnumber")
    public String cserialnumber;


    /**
     * Reuses SignUpStep2Request.Questions, so the "questions" JSON has the same shape as in
     * sign-up.
     */
    @SerializedName("questions")
    public SignUpStep2Request.Questions questions;


    public static UpdateLicenseTermsRequest getRequest(String legalTermsVersion, SignUpStep2Request.Questions questions) {

        UpdateLicenseTermsRequest request = new UpdateLicenseTermsRequest();
        request.legalTermsVersion = legalTermsVersion;
        request.pushId = IntegraApp.getRegistrationId();
        request.cosver = Build.VERSION.RELEASE;
        request.cmodel = Build.MODEL;
        request.cserialnumber = Build.SERIAL;

        request.questions = questions;

        return request;
    }
}
