/*
 * Formats strings by normalising plate text and left-padding values, and draws QR codes into
 * bitmaps through ZXing's MultiFormatWriter.
 */
package com.telvero.utilslib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class TextUtils {
    public static String getStringSatisfyingPlateFormat(String lOriginPlate, int lPlateLength) {
        String l_plate = "";
        if (lOriginPlate != null && lOriginPlate.length() > 0) {
            // Keeps only ASCII letters and digits, uppercases them and truncates, e.g. "ab-12 c3"
            // with length 5 gives "AB12C"; null or empty input gives "".
            l_plate = lOriginPlate.replaceAll("[^A-Za-z0-9]", "").toUpperCase();

            l_plate = (l_plate.length() >= lPlateLength ? l_plate.substring(0, lPlateLength) : l_plate);
        }
        return l_plate;
    }

    public static String getStringLeftPadded(int lInput, String lMask, int lInputMaxLength) {
        return getStringLeftPadded(String.valueOf(lInput), lMask, lInputMaxLength);
    }

    /**
     * Prepends lMask once per missing character, so a longer mask adds more than one character
     * each time; e.g. (7, "0", 3) gives "007", and longer input is not truncated.
     */
    public static String getStringLeftPadded(String lInput, String lMask, int lInputMaxLength) {

        StringBuilder l_returning = new StringBuilder();
        // A null input counts as length 0 and is appended as the text "null", e.g. (null, "0", 2)
        // gives "00null".
        int l_length = lInput != null ? lInput.length() : 0;

        int l_difference = lInputMaxLength - l_length;
        if (l_difference > 0 && lMask != null) {
            while (l_difference > 0) {
                l_returning.append(lMask);
                l_difference--;
            }
        }
        return l_returning.append(lInput).toString();
    }

    public static Bitmap encodeAsBitmapQR(String contents, int scale) {
        // For example, scale 2 requests a 512 by 512 matrix.
        int desiredMinimumWidthAndHeight = 256 * scale;
        return encodeAsBitmapQR(contents, desiredMinimumWidthAndHeight, desiredMinimumWidthAndHeight);
    }

    public static Bitmap encodeAsBitmapQR(String contents, int desiredWidth, int desiredHeight) {
        String contentsToEncode = contents;

        com.google.zxing.Writer writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, BarcodeFormat.QR_CODE, desiredWidth, desiredHeight, null);
        } catch (Exception iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels fill one row-major array, which a single setPixels call writes.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
