package com.telvero.privatelib.api;

import android.content.Context;

/**
 * The encrypted preferences the savers and managers keep their data in: com.scottyab's
 * SecurePreferences under this package's name. A null password (what invokeNativeGet gives here)
 * makes it generate and keep a key of its own.
 */
public class SecurePreferences extends com.securepreferences.SecurePreferences {

    public SecurePreferences(Context context, String password, String sharedPrefFilename) {
        super(context, password, sharedPrefFilename);
    }
}
