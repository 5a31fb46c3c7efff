/*
 * Gson target for the literal sync reply. Under regs sits a container whose list holds one
 * movement per literal, with its key, description, id and version.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLiteralSyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public LiteralContainer literalsSync;

    public static class LiteralContainer {
        /**
         * This inner r is the movement list, unrelated to the top-level integer r result code.
         */
        @SerializedName("r")
        public List<LiteralMovement> movements;
    }

    public static class LiteralMovement {

        @SerializedName("mt")
        public String movementType;

        @SerializedName("lk")
        public String literalKey;

        @SerializedName("d")
        public String literalDescription;

        @SerializedName("id")
        public String literalId;

        @SerializedName("v")
        public int version;
    }
}
