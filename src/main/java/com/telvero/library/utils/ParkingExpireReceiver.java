/*
 * When the parking-expiry broadcast arrives, shows a notification built from the intent's extras
 * with the parking icon. The static helpers keep one shared SoundPool: IntegraNotification plays
 * through it after posting, and releaseSound discards it.
 */
package com.telvero.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telvero.utilslib.IntegraApp;

public class ParkingExpireReceiver extends BroadcastReceiver {

    private static SoundPool soundPool;
    private static int soundId;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Send the notification

        IntegraNotification notification = new IntegraNotification(context, intent.getExtras(), com.telvero.library.R.drawable.ic_park_notification);
        notification.createNotification();
    }

    public static void playSound(){
        if(soundPool == null){
            // Allows two sounds at once on the music stream.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            // Loading is asynchronous, so the first play waits until the sample is ready.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    pool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            });
            // The returned id is kept for later calls, because the load listener only covers this
            // first load.
            soundId = soundPool.load(IntegraApp.getContext(), com.telvero.library.R.raw.parking_expire_notification, 1);
        } else {
            // Later calls replay the sample already loaded. After releaseSound the pool is null
            // again, so the next call reloads the sample and plays it from the listener.
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    public static void releaseSound(){
        if(soundPool != null){
            soundPool.release();
            // Clearing the field makes the next playSound build a new pool instead of using a
            // released one.
            soundPool = null;
        }
    }
}
