/*
 * Occupation query for a city. cityId is read from UserModel's current user info when the object
 * is constructed, so user info must already be loaded by then.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserModel;

public class OccupationRequest extends BaseRequest
{
    /**
     * City ID
     */
    @SerializedName("cityID")
    public Integer cityId = UserModel.single().getUserInfo().getIntCityId();
}
