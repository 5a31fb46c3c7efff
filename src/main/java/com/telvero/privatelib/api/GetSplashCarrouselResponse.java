package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Results:
 * respuesta<br/>
 * <ns1:r>numero inválido</ns1:r> <br/>
 * <images> <br/>
 * <image android_url="..." bgColorDown="FF7CC053" bgColorUp="FF67A84F" title="text1" text="TEXT2"></image> <br/>
 * <image android_url="..." bgColorDown="FFF3C500" bgColorUp="FFD7A22A" title="text2" text="TEXT2"></image> <br/>
 * /images> <br/>
 * <url1>URL to the legal terms</url1> <br/>
 * <url2>URL to the conditions of use</url2> <br/>
 * /respuesta><br/>
 */
public class GetSplashCarrouselResponse {

    @SerializedName("r")
    public int result;

    /**
     * Integer, so an absent ccode stays null instead of turning into 0.
     */
    @SerializedName("ccode")
    public Integer gpsCountryId;

    @SerializedName("images")
    public ImageCollection image;

    public static class ImageCollection {
        @SerializedName("image")
        public List<CarrouselImage> images;
    }

    public static class CarrouselImage {
        /**
         * An image may carry android_url, url, both or neither; absent ones are null.
         */
        @SerializedName("android_url")
        public String androidUrl;

        @SerializedName("url")
        public String url;

        @SerializedName("bgColorDown")
        public String bgColorDown;

        @SerializedName("bgColorUp")
        public String bgColorUp;

        @SerializedName("title")
        public String title;

        @SerializedName("text")
        public String text;
    }

    /**
     * Uses the same keynoteVers key as the request's keyVersion field.
     */
    @SerializedName("keynoteVers")
    public int keynoteVersion;

    /**
     * No unit is stated here; an absent delay reads as 0.
     */
    @SerializedName("delay")
    public int imagesDelay;

    @SerializedName("url1")
    public String url1;

    @SerializedName("url2")
    public String url2;

    @SerializedName("legaltermsver")
    public String legaltermsver;
}
