package com.welreria.library.utils;

import android.content.Context;

import com.telvero.utilslib.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small values kept in the app's private files, so they survive the screen being created again.
 */
public class SystemUtils {

    private static final String TAG = "SystemUtils";

    /**
     * Replaces the file's content with value (UTF-8). A write error is only logged.
     */
    public static void saveToTextFile(String value, String fileName, Context context) {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * The file's whole content, or null when the file is missing or can't be read.
     */
    public static String getFromFileText(String fileName, Context context) {
        try (FileInputStream in = context.openFileInput(fileName)) {
            return readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
