/*
 * Lets the synchronizer service's background handler forward each queued Message to an
 * implementer.
 */
package com.welreria.library.services;

import android.os.Message;

public interface ISynchronizerServiceMessageHandler {
    void handleMessage(Message msg);
}
