package com.welreria.library.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The app's one open DatabaseHelper, shared by every caller through ORMLite's OpenHelperManager.
 * Callers take it with getHelper and never hand it back one by one; releaseHelper closes it at
 * once (e.g. after C.setApiUrl, since the database file is named after the API server), so the
 * next getHelper opens the file of the current server.
 */
public class OpenDatabaseHelper extends DatabaseHelper {

    private static OpenDatabaseHelper helper;

    /**
     * Used by OpenHelperManager, which builds the helper from its class.
     */
    public OpenDatabaseHelper(Context context) {
        super(context);
    }

    public static synchronized OpenDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context, OpenDatabaseHelper.class);
        }
        return helper;
    }

    public static synchronized void releaseHelper() {
        if (helper != null) {
            helper = null;
            OpenHelperManager.releaseHelper();
        }
    }
}
