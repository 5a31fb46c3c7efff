/*
 * Request carrying preferred plates under "prefplates"; with no factory, callers set the field
 * directly.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserDataCommon;

public class SetPreferredPlatesRequest extends BaseRequest {

    @SerializedName(value = "prefplates")
    public UserDataCommon.PreferredPlateList preferredPlates;

}
