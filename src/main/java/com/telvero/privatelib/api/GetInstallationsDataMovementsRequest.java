/*
 * Builds the request body that asks the server for installation and installation-geometry
 * movements newer than the versions the caller already holds. Gson writes the public fields under
 * their annotated keys. getRequest is the only factory. It copies the two version numbers and sets
 * the country only when it is non-empty. It then fills the push id from IntegraApp and the device
 * details from android.os.Build.
 */
package com.telvero.privatelib.api;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.IntegraApp;

public class GetInstallationsDataMovementsRequest extends BaseRequest {

    @SerializedName("InsVersion")
    public Long installationsVersion;

    @SerializedName("InsGeomVersion")
    public Long installationsGeometryVersion;

    @SerializedName("ccode")
    public String countryId;

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("cmodel")
    public String cmodel;

    @SerializedName("cserialnumber")
    public String cserialnumber;

    public static GetInstallationsDataMovementsRequest getRequest(Long installationsVersion, Long installationsGeometryVersion, String countryId) {
        GetInstallationsDataMovementsRequest request = new GetInstallationsDataMovementsRequest();
        request.installationsVersion = installationsVersion;
        request.installationsGeometryVersion = installationsGeometryVersion;
        // A null or empty country leaves countryId null, and a default Gson instance then leaves
        // the ccode key out entirely.
        if (!TextUtils.isEmpty(countryId)) {
            request.countryId = countryId;
        }
        request.pushId = IntegraApp.getRegistrationId();
        request.cosver = Build.VERSION.RELEASE;
        request.cmodel = Build.MODEL;
        request.cserialnumber = Build.SERIAL;
        return request;
    }
}
