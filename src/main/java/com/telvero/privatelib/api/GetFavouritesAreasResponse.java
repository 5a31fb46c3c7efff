/*
 * Gson reads the favourite-areas reply here: a result code and a list of
 * UserDataCommon.FavouriteArea.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserDataCommon;

import java.util.List;

public class GetFavouritesAreasResponse {

    @SerializedName("r")
    public int result;

    /**
     * Left null, not empty, when the reply has no "favareas" key.
     */
    @SerializedName("favareas")
    public List<UserDataCommon.FavouriteArea> favouriteAreas;
}
