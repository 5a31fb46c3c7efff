/*
 * Gson reads the country sync reply here. The changes are listed under "r" inside the "regs"
 * object.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCountrySyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public CountryMovementContainer countrySync;

    /**
     * Wrapper for the nested object; when a key is missing from the reply, countrySync or
     * movements is left null.
     */
    public static class CountryMovementContainer {
        @SerializedName("r")
        public List<CountryMovement> movements;
    }

    public static class CountryMovement {
        @SerializedName("id")
        public String vehicleCountryId;

        @SerializedName("d")
        public String countryDescription;

        @SerializedName("lk")
        public String literalKey;

        @SerializedName("v")
        public int version;

        /**
         * Change type as text, read together with the per-entry version.
         */
        @SerializedName("mt")
        public String movementType;
    }
}
