/*
 * Maps a Google Geocoding API JSON reply: a status string and a list of results, each with address
 * components, formatted address, geometry and place id. The inner classes nest as the JSON does,
 * so results.get(i).geometry.location.lat reads a result's latitude.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoogleGeocodingResponse {

    public class GoogleLocation {
        @SerializedName("lat")
        public double lat;
        @SerializedName("lng")
        public double lng;
    }

    public class GoogleGeocodingGeometry {

        @SerializedName("location")
        public GoogleLocation location;

        @SerializedName("location_type")
        public String locationType;
    }

    public class GoogleAddressComponent {
        @SerializedName("long_name")
        public String longName;
        @SerializedName("short_name")
        public String shortName;
        /**
         * Each component lists all of its type tags rather than a single one.
         */
        @SerializedName("types")
        public List<String> types;
    }

    public class GoogleGeocodingResults {

        @SerializedName("address_components")
        public List<GoogleAddressComponent> addressComponents;

        @SerializedName("formatted_address")
        public String formattedAddress;

        @SerializedName("geometry")
        public GoogleGeocodingGeometry geometry;

        @SerializedName("place_id")
        public String placeId;
    }

    /**
     * Gson leaves this null when the "results" key is missing from the JSON.
     */
    @SerializedName("results")
    public List<GoogleGeocodingResponse.GoogleGeocodingResults> results;

    @SerializedName("status")
    public String status;
}
