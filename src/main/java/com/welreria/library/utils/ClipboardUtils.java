/*
 * Puts the given text on the system clipboard as plain text with an empty label, replacing
 * whatever clip was there.
 */
package com.welreria.library.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    public static void copyText(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData
                .newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }
}
