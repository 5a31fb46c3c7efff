/*
 * Turns Firebase data messages into local notifications. The payload is copied into a Bundle, and
 * its numeric "type" entry chooses an icon; the Bundle and icon then go to IntegraNotification.
 * Messages with no data, or with a type outside the handled set, post nothing.
 */
package com.welreria.library.services;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.IntegraNotification;

import java.util.Map;

public class CloudMessagingService extends FirebaseMessagingService{

    public static String PARAM_TYPE = "type";

    /**
     * These are the values expected in the "type" entry. TYPE_NONE and TYPE_LEAVE_PARKING get no
     * icon below, so they are logged and produce no notification.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FINED = 1;
    public static final int TYPE_PARKING_EXHAUSED = 2;
    public static final int TYPE_PARKED = 3;
    public static final int TYPE_FORGOT_PASSWORD = 8;
    public static final int TYPE_USER_WARNING = 9;

    public static final int TYPE_LEAVE_PARKING = 80;

    private static final String TAG = "CloudMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage data) {

        int type = TYPE_NONE;
        int iconResource = 0;

        if (data.getData().size() > 0){

            Bundle messageData = createBundle(data.getData());

            try{
                // A missing or non-numeric "type" makes parseInt throw, which falls back to
                // TYPE_NONE. For example, "3" gives TYPE_PARKED and "abc" gives TYPE_NONE.
                type = Integer.parseInt(messageData.getString(PARAM_TYPE));
            } catch (Exception e){
                type = TYPE_NONE;

            }

            if (type == TYPE_FINED) iconResource = R.drawable.ic_fine_notification;
            else if (type == TYPE_PARKED || type == TYPE_PARKING_EXHAUSED
                    || type == TYPE_FORGOT_PASSWORD || type == TYPE_USER_WARNING){
                iconResource = R.drawable.ic_notification_icon;
            } else{
                Log.e(TAG, "Received unsupported notification type");
            }

            // iconResource stays 0 only on the unsupported branch, so zero means no notification.
            if (iconResource > 0) new IntegraNotification(this, messageData, iconResource).createNotification();
        }
    }

    private Bundle createBundle(Map<String, String> data){

        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry: data.entrySet()){
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return  bundle;
    }
}
