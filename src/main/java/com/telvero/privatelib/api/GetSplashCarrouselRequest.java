package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.LangUtils;

/**
 * Builds the splash carousel request with the keynote version the caller holds and a language id.
 * getRequest leaves gps null.
 */
public class GetSplashCarrouselRequest extends BaseRequest {
    @SerializedName("keynoteVers")
    public int keyVersion;

    @SerializedName("gps")
    public Location gps;

    public static GetSplashCarrouselRequest getRequest(int sequenceNumber) {
        GetSplashCarrouselRequest request = new GetSplashCarrouselRequest();
        request.keyVersion = sequenceNumber;
        // The saved user locale is first passed through LangUtils.getValidLocale. Its toString
        // form is then mapped to a language id and stored in the inherited osLanguage field.
        request.osLanguage = LangUtils.getLanguageId(LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale()).toString());
        return request;
    }
}
