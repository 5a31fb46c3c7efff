/*
 * Gson target for the make sync reply. Under regs sits a container whose list holds one brand
 * movement per entry, with its id, literal key, description and version.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetMakeSyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public BrandMovementContainer brandsSync;

    public static class BrandMovementContainer {
        /**
         * This inner r is the movement list, not the top-level integer r result code.
         */
        @SerializedName("r")
        public List<BrandMovement> movements;
    }

    public static class BrandMovement {
        @SerializedName("mt")
        public String movementType;

        @SerializedName("id")
        public String brandId;

        @SerializedName("lk")
        public String literalKey;

        @SerializedName("d")
        public String brandDescription;

        @SerializedName("v")
        public int version;
    }
}
