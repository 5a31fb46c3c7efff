/*
 * Gson model for the near-configurations reply: a result code plus a wrapper whose list holds one
 * entry per configuration. Each entry names the city, zone type, segment, rate and schedule by id,
 * code or description, all as plain strings.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryParkingNearConfigurationsResponse {

    @SerializedName("r")
    public int resultCode;

    /**
     * Null when the configurations key is absent, and its inner list can also be null, so callers
     * must check both levels before iterating.
     */
    @SerializedName("configurations")
    public QueryParkingNearConfigurations configuration;

    public final class QueryParkingNearConfigurations {
        @SerializedName("configuration")
        public List<QueryParkingNearConfiguration> configurations;
    }

    public final class QueryParkingNearConfiguration{

        @SerializedName("configurationDescription")
        public String configurationDescription;

        @SerializedName("configurationId")
        public String configurationId;

        @SerializedName("cityId")
        public String cityId;

        @SerializedName("cityName")
        public String cityName;

        @SerializedName("zoneTypeId")
        public String zoneTypeId;

        @SerializedName("zoneName")
        public String zoneName;

        @SerializedName("zoneRGB")
        public String zoneRGB;

        @SerializedName("segmentId")
        public String segmentId;

        @SerializedName("segmentName")
        public String segmentName;

        @SerializedName("tarId")
        public String tarId;

        @SerializedName("rateCode")
        public String rateCode;

        @SerializedName("rateDescription")
        public String rateDescription;

        @SerializedName("scheduleId")
        public String scheduleId;

        @SerializedName("scheduleCode")
        public String scheduleCode;

        @SerializedName("scheduleDescription")
        public String scheduleDescription;
    }
}
