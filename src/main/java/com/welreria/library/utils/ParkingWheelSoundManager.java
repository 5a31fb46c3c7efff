/*
 * Plays one short sound through a static, lazily built SoundPool: the first call loads the sample
 * and plays it once loading completes, later calls replay it, and releaseSound frees the pool so
 * the next call reloads it.
 */
package com.welreria.library.utils;

import android.media.SoundPool;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;

public class ParkingWheelSoundManager {

    private static int soundId;
    private static SoundPool soundPool;


    public static void playSound() {

        if (soundPool == null) {

            // The builder's defaults apply, so stream limits and audio attributes are the
            // platform's.
            SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();

            soundPool = soundPoolBuilder.build();

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        pool.play(sampleId, 1, 1, 0, 0, 1);
                    }
                }
            });

            soundId = soundPool.load(IntegraApp.getContext(), R.raw.ui_switch_on_haptic, 1);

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
