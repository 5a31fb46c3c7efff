package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * Params:
 * <lista de ciudades>
 * <gps
 * lat="48.7693" >
 * <long="10.401" />
 * </lista de ciudades>
 */
public class GetListOfCitiesRequest extends BaseRequest {

    /**
     * Sent under the gps key, as in the class comment above.
     */
    @SerializedName("gps")
    public Location gps;
}
