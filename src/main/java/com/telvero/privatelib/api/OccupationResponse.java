package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Both container and its zone list stay null if the server omits them.
 */
public class OccupationResponse
{
    /**
     * Response code
     */
    @SerializedName("r")
    public int result;

    /**
     * Wraps the zone list under the ZoneOcup key; callers must null-check container before reading
     * occupationZones.
     */
    public class Container
    {
        /**
         * Current occupation data.
         */
        @SerializedName("zone")
        public ArrayList<OccupationZone> occupationZones;
    }

    /**
     * Parking zone.
     */
    @SerializedName("ZoneOcup")
    public Container container;


    /**
     * Zones nest: occupationSubzone holds further OccupationZone objects, so walking them needs
     * recursion with a null check at each level.
     */
    public class OccupationZone
    {
        /**
         * Zone id
         */
        @SerializedName("id")
        public Integer id;

        /**
         * Number of zone (000 or 00)
         */
        @SerializedName("numdesc")
        public String number;

        /**
         * Zone's occupation (0.. 100) as a percent
         */
        @SerializedName("ocuperc")
        public Integer occupationPercent;

        /**
         * Zone's description
         */
        @SerializedName("desc")
        public String description;

        /**
         * Zone's colour (in html format: #RRGGBB)
         */
        @SerializedName("colour")
        public String colour;

        /**
         * Zone's sub-zones, if any, else null.
         */
        @SerializedName("subzone")
        public ArrayList<OccupationZone> occupationSubzone;
    }
}
