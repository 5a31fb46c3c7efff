/*
 * Routes log calls to Firebase Crashlytics and, when LOG_IS_ENABLED is set, also to Android's
 * logcat at the matching level. Each level method funnels into logMessage, while the
 * reportNonFatalException overloads record exceptions with Crashlytics.
 */
package com.telvero.utilslib;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Log {

    /**
     * Read once when the class loads, so it is null if Log is first used before
     * IntegraApp.setValues.
     */
    public static final String LOG_NAME = IntegraApp.getLogName();

    /**
     * Off by default; Crashlytics still receives each message.
     */
    public static boolean LOG_IS_ENABLED = false;


    public static void i(String tag, String message) {
        logMessage(android.util.Log.INFO, tag, message);

    }

    public static void d(String tag, String message) {
        logMessage(android.util.Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        logMessage(android.util.Log.ERROR, tag, message);
    }

    public static void w(String tag, String message) {
        logMessage(android.util.Log.WARN, tag, message);
    }

    public static void v(String tag, String message) {
        logMessage(android.util.Log.VERBOSE, tag, message);
    }

    public static void reportNonFatalException(String message) {
        int i;
        try {
            // Deliberately triggers a NullPointerException
            i = ((Object[]) null).length;

        } catch (NullPointerException e) {
            // The message is recorded wrapped in a new Exception created inside the catch block.
            reportNonFatalException(new Exception(message));
        }
    }

    public static void reportNonFatalException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logMessage(int level, String tag, String message) {
        try {
            // Failures from Crashlytics are swallowed so they do not reach the caller.
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            // nothing
        }
        if (LOG_IS_ENABLED) {
            // Levels other than the five listed print nothing.
            switch (level) {
                case android.util.Log.ERROR:
                    android.util.Log.e(tag, message);
                    break;
                case android.util.Log.WARN:
                    android.util.Log.w(tag, message);
                    break;
                case android.util.Log.INFO:
                    android.util.Log.i(tag, message);
                    break;
                case android.util.Log.VERBOSE:
                    android.util.Log.v(tag, message);
                    break;
                case android.util.Log.DEBUG:
                    android.util.Log.d(tag, message);
                default:
                    break;
            }
        }
    }


}
