package com.welreria.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns vehicle and plate pictures into the Base64 text they are stored and sent as, and back.
 */
public class ImageUtils {

    /**
     * The bitmap as a JPEG at quality 100, Base64-encoded with DEFAULT flags (as
     * BaseServiceInfoFragment encodes its photos).
     */
    public static String getBitmapImageData(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Null for null or empty text, for text that is not Base64, and for data that is no image.
     */
    public static Bitmap getImageFromBase64Format(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
