/*
 * Gson reads the colour sync reply here. The list of changes sits one level down, under "r" inside
 * "regs".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetColorSyncRegistriesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("regs")
    public ColorMovementContainer colorsSync;

    /**
     * Wrapper that matches the nested object; a missing "regs" leaves colorsSync null, and a
     * missing inner "r" leaves movements null.
     */
    public static class ColorMovementContainer {
        @SerializedName("r")
        public List<ColorMovement> movements;
    }

    public static class ColorMovement {
        @SerializedName("d")
        public String colorDescription;

        @SerializedName("id")
        public String colorId;

        @SerializedName("lk")
        public String literalKey;

        @SerializedName("v")
        public int version;

        /**
         * Change type as text; each entry also carries its own version.
         */
        @SerializedName("mt")
        public String movementType;
    }
}
