/*
 * Turns each received broadcast into a notification built from its extras, and offers static
 * helpers that play and release one alert sound. playSound builds a SoundPool and loads the sample
 * on its first call, playing it from the load callback; later calls replay the stored sample, and
 * releaseSound frees the pool so the next call loads it again.
 */
package com.welreria.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;

public class ParkingExpireReceiver extends BroadcastReceiver {

    private static int soundId;
    private static SoundPool soundPool;


    public ParkingExpireReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IntegraNotification notify = new IntegraNotification(context, intent.getExtras(), R.drawable.ic_notification_icon);
        notify.createNotification();
    }

    public static void playSound() {

        if (soundPool == null) {

            // Up to two streams may play at once.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // Status 0 means the sample loaded; on failure nothing plays.
                    if (status == 0) {
                        pool.play(sampleId, 1, 1, 0, 0, 1);
                    }
                }
            });
            soundId = soundPool.load(IntegraApp.getContext(), R.raw.parking_expire_notification, 1);
            // Returns here because loading completes asynchronously and the callback above starts
            // playback.
            return;
        }

        soundPool.play(soundId, 1, 1, 0, 0, 1);

    }

    public static void releaseSound() {

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

    }

}
