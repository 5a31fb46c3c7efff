/*
 * Gson target for the plate pictures reply. It holds a list under plates.plate, where each entry
 * pairs a plate id with its picture string and an image hash.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetPlatePicturesResponse {

    @SerializedName("r")
    public int result;

    @SerializedName("plates")
    public PlatePictures plates;

    public static class PlatePictures {
        @SerializedName("plate")
        public List<PlatePicture> platePictureList;
    }

    public static class PlatePicture {
        @SerializedName("id")
        public String plateId;

        @SerializedName("pict")
        public String picture;

        @SerializedName("imagehash")
        public String imageHash;
    }
}
