package com.telvero.privatelib.api.util;

/**
 * Base16 (hexadecimal) encoding with upper-case digits, as AuthenticationHash sends its hashes.
 */
public class Base16 {

    public static String encode(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = AuthenticationHash.hexArray[v >>> 4];
            hexChars[i * 2 + 1] = AuthenticationHash.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
