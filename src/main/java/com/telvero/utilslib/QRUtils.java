/*
 * Renders a string as a QR code or a Code 128 barcode bitmap using ZXing, copying the encoded bit
 * matrix into black and white pixels one at a time; both methods return null when encoding throws.
 */
package com.telvero.utilslib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QRUtils {
    public static Bitmap generateQrCode(String lInvoiceNum) {
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
        // H is the highest QR error-correction level, trading data capacity for tolerance to
        // damage.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Bitmap bmp = null;
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(lInvoiceNum, BarcodeFormat.QR_CODE, 512, 512, hintMap);
            int width = bitMatrix.getWidth();
            // The matrix width is used for both sides because both requested sides are 512;
            // RGB_565 suffices for black and white.
            bmp = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < width; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    public static Bitmap generateBarCode(String lInvoiceNum) {
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        Code128Writer barCodeWriter = new Code128Writer();
        Bitmap bmp = null;
        try {
            // Requests 512 by 256, but the bitmap takes its size from the returned matrix rather
            // than from these numbers.
            BitMatrix bitMatrix = barCodeWriter.encode(lInvoiceNum, BarcodeFormat.CODE_128, 512, 256, hintMap);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
        }
        return bmp;
    }
}
