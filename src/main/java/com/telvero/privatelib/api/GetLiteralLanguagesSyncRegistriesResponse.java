/*
 * Gson target for the literal-language sync reply. Under regs sits a container whose list holds
 * one movement per literal, each with its language, text and version.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLiteralLanguagesSyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public LiteralContainer literalsLanguageSync;

    public static class LiteralContainer {
        /**
         * This inner r is the list of movements and is separate from the top-level integer result
         * code, which also uses the key r.
         */
        @SerializedName("r")
        public List<LiteralMovement> movements;
    }

    public static class LiteralMovement {
        @SerializedName("mt")
        public String movementType;

        @SerializedName("l")
        public String literalId;

        @SerializedName("la")
        public int language;

        @SerializedName("li")
        public String literal;

        @SerializedName("v")
        public int version;
    }
}
