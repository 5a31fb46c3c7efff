/*
 * Keeps one shared list of notifications for the whole process, backed by a JSON string held in
 * CommonDataSaver. getInstance reads and parses that string on its first call only, and every
 * later call returns the same object. Changes to the list reach storage only when save is called.
 */
package com.telvero.privatelib.api.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.saver.CommonDataSaver;

import java.util.ArrayList;
import java.util.List;

public class NotificationList
{

    @SerializedName("notifications")
    public List<Notification> notifications;

    public static NotificationList _instance;

    public static NotificationList getInstance()
    {

        if (_instance == null)
        {
            String notificaionsString = CommonDataSaver.getInstance().getNotifications();
            if (!TextUtils.isEmpty(notificaionsString))
            {
                _instance = new Gson().fromJson(notificaionsString, NotificationList.class);
            }
            else
            {
                _instance = new NotificationList();
            }
            // Stored JSON may have no notifications key, so an empty list is created here and
            // callers can add to it without a null check.
            if (_instance.notifications == null)
                _instance.notifications = new ArrayList<Notification>();

        }
        return _instance;
    }

    public void save()
    {
        // Serializes the whole object, list included, and replaces the stored string with the
        // result.
        String jsonString = new Gson().toJson(this, NotificationList.class);
        CommonDataSaver.getInstance().saveNotifications(jsonString);

    }

    /**
     * Returns the position of the first entry whose plate and dateTime both equal the arguments,
     * or -1 if none match; a match on the third entry gives 2.
     */
    public int hasNotification(String plate, String dateTime)
    {
        int index = 0;
        if (notifications != null)
        {
            for (Notification n : notifications)
            {
                if (n.plate.equals(plate) && n.dateTime.equals(dateTime))
                {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
}
