/*
 * Loads the "ndk" native library when the class is initialised, and holds a preferences file name
 * constant.
 */
package com.telvero.privatelib.api.saver;

public abstract class SharedPreferencesSaver {

    static {
        System.loadLibrary("ndk");
    }

    public static String PREFS_FILE = "_shared_prefs";
}
