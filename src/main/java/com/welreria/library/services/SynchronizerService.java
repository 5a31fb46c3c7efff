package com.welreria.library.services;

import android.os.Message;

/**
 * To call it is necesary to get the SynchronizerBinder: <br/>
 * {@code ((SynchronizerService.SynchronizerBinder) binder).getService();}
 *
 */
public class SynchronizerService extends SynchronizerCommonService {

    private static String TAG = "SynchronizerService";

    //region ---------------------------------------------------------------------------------------

    @Override
    public boolean isBusy() { return (isSynchronizingInstallations() || isSynchronizingInstallationData() );  }

    /**
     * Swallows every exception, so the base handler still clears the flag and stops the service.
     */
    @Override
    public void handleMessage(Message msg) {

        try {
            msg.getData();
            super.handleMessage(msg);
        } catch (Exception e) {
        }
    }


}
