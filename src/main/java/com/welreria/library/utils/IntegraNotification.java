package com.welreria.library.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.welreria.library.control.HomeActivity;

/**
 * Posts one system notification built from a push message's or a parking alarm's extras
 * ("title", "text1", "message", "type"). Tapping it opens HomeActivity with the action
 * "notification" and the same extras plus "notificationId", which HomeBaseActivity turns into
 * the screen for that type.
 */
public class IntegraNotification {

    private static final String ACTION_NOTIFICATION = "notification";
    private static final String EXTRA_NOTIFICATION_ID = "notificationId";

    /**
     * The "type" of a parking that is about to expire (CloudMessagingService.TYPE_PARKING_EXHAUSED);
     * it also plays ParkingExpireReceiver's sound, which HomeBaseActivity releases when the
     * notification is opened.
     */
    private static final int TYPE_PARKING_EXPIRING = 2;

    private final Context context;
    private final Bundle extras;
    private final int iconResource;

    public IntegraNotification(Context context, Bundle extras, int iconResource) {
        this.context = context;
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
        this.iconResource = iconResource;
    }

    public void createNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(manager);

        int notificationId = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        extras.putInt(EXTRA_NOTIFICATION_ID, notificationId);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(ACTION_NOTIFICATION);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = extras.getString("text1");
        if (TextUtils.isEmpty(text)) {
            text = extras.getString("message");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FlavourUtils.getNotificationChannel())
                .setSmallIcon(iconResource)
                .setContentTitle(getTitle())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        manager.notify(notificationId, builder.build());

        if (String.valueOf(TYPE_PARKING_EXPIRING).equals(extras.getString("type"))) {
            ParkingExpireReceiver.playSound();
        }
    }

    private CharSequence getTitle() {
        String title = extras.getString("title");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /**
     * The same channel BaseActivity creates; made here too because a push or an alarm can arrive
     * before any activity has run. Creating an existing channel again changes nothing.
     */
    private static void createChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(FlavourUtils.getNotificationChannel(),
                    FlavourUtils.getNotificationChannelName(), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(FlavourUtils.getNotificationChannelDescription());
            manager.createNotificationChannel(channel);
        }
    }
}
