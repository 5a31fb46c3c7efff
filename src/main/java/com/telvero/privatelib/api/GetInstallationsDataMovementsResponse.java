/*
 * Gson target for the reply to the installation movements request. Two lists arrive, each wrapped
 * in its own container under the key reg: installation movements under InsSync, and geometry
 * movements under InsGeomSync. Either container, or its list, is null when its key is missing.
 * Every movement carries a movement type string and a version. Geometry rows point back to their
 * installation through installationId and keep their dates, coordinates and polygon numbers as
 * strings.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetInstallationsDataMovementsResponse {

    /**
     * result is a primitive int, so a reply without r reads as 0.
     */
    @SerializedName("r")
    public int result;

    @SerializedName("InsSync")
    public InstallationMovementContainer installationSync;

    public static class InstallationMovementContainer {
        @SerializedName("reg")
        public List<InstallationMovement> movements;
    }

    public static class InstallationMovement {
        @SerializedName("movtype")
        public String movementType;

        @SerializedName("id")
        public String installationId;

        @SerializedName("desc")
        public String installationDescription;

        @SerializedName("shortdesc")
        public String installationShortDescription;

        @SerializedName("cou")
        public String countryId;

        @SerializedName("cur")
        public String currencyId;

        @SerializedName("version")
        public int version;

        /**
         * The enabled flag is kept as the int the server sends, not as a boolean.
         */
        @SerializedName("enabled")
        public int installationEnabled;
    }

    @SerializedName("InsGeomSync")
    public InstallationGeometryMovementContainer installationGeometrySync;

    public static class InstallationGeometryMovementContainer {
        @SerializedName("reg")
        public List<InstallationGeometryMovement> movements;
    }

    public static class InstallationGeometryMovement {
        @SerializedName("movtype")
        public String movementType;

        @SerializedName("insid")
        public String installationId;

        @SerializedName("id")
        public String installationGeometryId;

        @SerializedName("inidate")
        public String iniDate;

        @SerializedName("enddate")
        public String endDate;

        /**
         * Coordinates and dates stay unparsed strings here, so converting them, and handling bad
         * values, is up to the caller.
         */
        @SerializedName("lat")
        public String latitude;

        @SerializedName("long")
        public String longitude;

        @SerializedName("pol")
        public String polygonNumber;

        @SerializedName("order")
        public String polygonOrder;

        @SerializedName("version")
        public int version;
    }
}
