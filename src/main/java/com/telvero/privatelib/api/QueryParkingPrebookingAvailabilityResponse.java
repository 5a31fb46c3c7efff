/*
 * Gson-mapped reply to a parking prebooking availability query: a result code plus a wrapper
 * holding a list of periods. Each period carries its dates, space counts as strings, integer
 * amounts and a nested weather block. The @SerializedName value, not the Java field name, decides
 * which JSON key fills each field.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryParkingPrebookingAvailabilityResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("periods")
    public Periods periods;

    /**
     * Exists only to match the nested "periods" then "period" JSON shape, so the list sits one
     * level below the response.
     */
    public static final class Periods {

        @SerializedName(value = "period")
        public List<Period> periodList;

    }

    public static class Period {

        @SerializedName(value = "type")
        public int dayType;

        @SerializedName(value = "di")
        public String initialDate;

        @SerializedName(value = "de")
        public String finishDate;

        /**
         * Free and total spaces arrive as strings, not numbers, so callers must parse them before
         * doing arithmetic.
         */
        @SerializedName(value = "free_spaces")
        public String freeSpaces;

        @SerializedName(value = "total_spaces")
        public String totalSpaces;

        @SerializedName(value = "weather")
        public Weather weather;

        @SerializedName(value = "q")
        public int amount;

        @SerializedName(value = "q_plus_vat")
        public int amountPlusVat;

    }

    public static class Weather {

        @SerializedName(value = "code")
        public String code;

        @SerializedName(value = "icon")
        public String icon;

        @SerializedName(value = "day")
        public String dayDescription;

        @SerializedName(value = "night")
        public String nightDescription;

    }

}
