/*
 * Builds the body for a user-info refresh. The city id is read from the UserModel singleton, and
 * no location is set.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserModel;

public class UpdateInfoQueryRequest extends BaseRequest {

    @SerializedName("gps")
    public Location gps;

    @SerializedName("cityID")
    public Integer cityId;

    public static UpdateInfoQueryRequest getRequest()
    {
        UpdateInfoQueryRequest UpdateInfoQueryRequest  = new UpdateInfoQueryRequest();

        // -1 when no user info is available
        UpdateInfoQueryRequest.cityId = (UserModel.single().getUserInfo() !=null) ? UserModel.single().getUserInfo().getIntCityId() : -1;
        // gps is set to null explicitly, so the request carries no location.
        UpdateInfoQueryRequest.gps = null;

        return UpdateInfoQueryRequest;
    }
}
