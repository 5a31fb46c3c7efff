/*
 * Computes a short HMAC-SHA256 signature of a string. getKey stretches the key string into 64
 * bytes, getMac builds a Mac from those bytes and keeps it in the static mac field, and generate
 * hashes the UTF-8 input and returns the last 8 bytes through Base16.encode. The one-argument
 * generate uses C.API_HASH_KEY, and both shorter forms use Integer.MAX_VALUE as the prime.
 * generate and getMac are synchronized on the class and share the mac field.
 */
package com.telvero.privatelib.api.util;

import android.util.Log;

import com.telvero.utilslib.C;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to generate the hash to put in the server calls.
 */
public class AuthenticationHash {

    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String TAG = AuthenticationHash.class.getSimpleName();

    public static int BIG_PRIME_NUMBER      = 472189635;
    public static int BIG_PRIME_NUMBER2     = 624159837;

    public static Mac mac = null;

    public static String generate(String input) {
        return generate(input, C.API_HASH_KEY);
    }

    public static String generate(String input, String hash_key) {
        return generate(input, hash_key, Integer.MAX_VALUE);
    }

    /**
     * A new Mac is built on each call. An empty string is returned when no Mac is available or the
     * encoding fails.
     */
    public static synchronized String generate(String input, String key64chars, int prime) {

        Mac sha256_HMAC = getMac(key64chars, prime);
        if (sha256_HMAC == null) return "";

        byte[] inputBytes;
        byte[] outputBytes;
        try {
            inputBytes = input.getBytes("UTF-8");
            outputBytes = sha256_HMAC.doFinal(inputBytes);
            //keep only the last 8 bytes
            if (outputBytes.length >= 8)
                return Base16.encode(copyOfRange(outputBytes, outputBytes.length-8, outputBytes.length));
        } catch (UnsupportedEncodingException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }

        return "";
    }

    public static byte[] getKey(String str, int prime) { return getKey(str, 64, prime); }

    public static byte[] getKey(String str, int keyLenght, int prime) {
        byte[] input;
        byte[] key;
        try {
            input = str.getBytes("UTF-8");
            key = new byte[keyLenght];
            int sum = 0;
            // Keeps a running sum of the key's bytes, then adds the index once the key runs out.
            // The % 256 and the byte cast keep the low 8 bits of sum * prime, even after int
            // overflow. For example, "A" with prime 3 gives sums 65, 66 and 68, which produce
            // unsigned bytes 195, 198 and 204. With Integer.MAX_VALUE, whose low byte is 0xFF,
            // each byte is the low byte of -sum.
            for (int i = 0; i < keyLenght; i++) {
                if (i < input.length)
                    sum = sum + input[i];
                else
                    sum = sum + i;
                key[i] = (byte) (sum * prime % 256);
            }
        } catch (Exception e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }

        return key;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Reads two hex digits per byte, high digit first, so "1F" gives 31. The string needs an
        // even length, or charAt reads past its end.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static synchronized Mac getMac(String pass, int prime) {
        try {
            byte[] generatedKeyValue = getKey(pass, prime);
            if (generatedKeyValue != null) {
                SecretKeySpec key = new SecretKeySpec(generatedKeyValue, "HmacSHA256");
                mac = Mac.getInstance("HmacSHA256");
                mac.init(key);
            }
        }
        catch (InvalidKeyException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (NoSuchAlgorithmException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }
        return mac;
    }

    public static byte[] copyOfRange(byte[] original, int start, int end) {
        int originalLength = original.length;
        int resultLength = end - start;
        if (resultLength < 0) throw new IllegalArgumentException(start + " > " + end);
        byte[] result = new byte[resultLength];
        // Bytes past the end of original stay zero, and a start beyond original.length makes the
        // copy length negative, so arraycopy throws. In generate, a 32-byte digest with start 24
        // and end 32 copies exactly 8 bytes.
        System.arraycopy(original, start, result, 0, Math.min(originalLength-start, resultLength));
        return result;
    }
}
