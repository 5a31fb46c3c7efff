/*
 * Gson target for the model sync reply. Under regs sits a container whose list holds one model
 * movement per entry. Each movement links to its brand through the mk key.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetModelSyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public ModelMovementContainer modelsSync;

    public static class ModelMovementContainer {
        /**
         * This inner r is the movement list, not the top-level integer r result code.
         */
        @SerializedName("r")
        public List<ModelMovement> movements;
    }

    public static class ModelMovement {
        @SerializedName("mt")
        public String movementType;

        @SerializedName("id")
        public String modelId;

        @SerializedName("lk")
        public String literalKey;

        @SerializedName("d")
        public String modelDescription;

        @SerializedName("mk")
        public String brandId;

        @SerializedName("v")
        public int version;
    }
}
