/*
 * Builds a request that sends the user's favourite areas, wrapping the given list in a
 * FavouriteAreaList so it serializes under the "favareas" key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserDataCommon;

import java.util.List;

public class SetFavouritesAreasRequest extends BaseRequest {

    @SerializedName(value = "favareas")
    public UserDataCommon.FavouriteAreaList favouriteAreas;

    /**
     * The list is handed to the FavouriteAreaList constructor as is; an empty list still produces
     * a request.
     */
    public static SetFavouritesAreasRequest getRequest(final List<UserDataCommon.FavouriteArea> favouriteAreasList) {
        SetFavouritesAreasRequest request = new SetFavouritesAreasRequest();
        request.favouriteAreas = new UserDataCommon.FavouriteAreaList(favouriteAreasList);

        return request;
    }

}
