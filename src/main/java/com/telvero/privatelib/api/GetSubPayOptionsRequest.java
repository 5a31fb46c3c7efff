package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 *  Params:
 *  <peticion>
 *  <ccode>Identificador del país</ccode> <br/>
 *  /peticion><br/>
 */
public class GetSubPayOptionsRequest extends BaseRequest {

    /**
     * Integer, so a country id that is not given stays null instead of defaulting to 0.
     */
    @SerializedName("ccode")
    public Integer countryId;
}
