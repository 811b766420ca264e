/*
 * Posts a high-priority notification whose text comes from the Bundle's message extra and whose
 * tap opens an activity loaded by class name, with that same Bundle as extras. createNotification
 * first writes a fresh id into the Bundle, so the opened screen can read EXTRA_NOTIFICATION_ID and
 * pass it to the static closeIntegraNotification to cancel the notification. After posting, it
 * plays the alert sound through ParkingExpireReceiver.
 */
package com.telvero.library.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.telvero.utilslib.Log;

public class IntegraNotification {


    // Constants
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_MESSAGE = "message";

    public static final String ACTION_NOTIFICATION = "notification";
    public static final String ACTION_LEAVE_PARKING = "leave_parking";
    public static final String ACTION_EXTEND_PARKING = "extend_parking";



    private Context context;
    /**
     * The caller's Bundle itself, not a copy: createNotification adds the notification id to it,
     * so the caller sees that change too.
     */
    private Bundle bundle;
    private int iconId = com.telvero.library.R.drawable.ic_launcher;

    public IntegraNotification(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    public IntegraNotification(Context context, Bundle bundle, int iconId) {
        this(context, bundle);
        this.iconId = iconId;
    }


    public void createNotification(){
        // Null when the extra is absent; the same value is used as ticker, title and body text.
        String message = bundle.getString(EXTRA_MESSAGE);

        // Create an unique ID for the notification
        int reqCode = (new org.joda.time.DateTime()).getMillisOfDay();
        // The id is the milliseconds since midnight in the default zone (0 to 86,399,999). It
        // serves as both the notification id and the PendingIntent request code, so two calls in
        // the same millisecond share an id and the later one replaces the earlier notification.
        bundle.putInt(EXTRA_NOTIFICATION_ID, reqCode);

        // Add action to intent
        Intent launchIntent = null;
        try {
            // The activity is resolved by name at runtime; if it cannot be found, launchIntent
            // stays null and no notification is posted and no sound is played.
            launchIntent = new Intent(context, Class.forName("com.telvero.library.control.HomeActivity"));
        } catch (ClassNotFoundException e) {
            Log.e("IntegraNotification", "com.telvero.library.control.HomeActivity" + " class NOT FOUND. Aborting notification.");
        }

        if (launchIntent != null) {
            launchIntent.setAction(ACTION_NOTIFICATION);
            // The extras carry the id stored above, which the opened activity needs in order to
            // cancel this notification.
            launchIntent.putExtras(bundle);

            // Creates the INTENT
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT cancels any PendingIntent already holding this request code and
            // creates a new one, so a tap always delivers this call's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Creates the Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "eus_bilbaopark");
            builder.setContentIntent(pendingIntent);

            builder.setSmallIcon(iconId);

            builder.setTicker(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);

            builder.setContentTitle(message);
            builder.setContentText(message);

            builder.setPriority(Notification.PRIORITY_HIGH);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // On Android 8.0 and later a notification is shown only if its channel exists, so
                // the channel is created before notify, under the same id the builder was given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android >= 8.0
                    NotificationChannel channel = new NotificationChannel("eus_bilbaopark", "eus_bilbaopark", NotificationManager.IMPORTANCE_HIGH);
                    manager.createNotificationChannel(channel);
                    manager.notify(reqCode, notification);
                } else {
                    // Android < 8.0
                    manager.notify(reqCode, notification);
                }
            }

            // Runs whenever the launch intent was built, even if no NotificationManager was
            // returned.
            ParkingExpireReceiver.playSound();
        }
    }


    /**
     * Dismiss the notification if not already dismissed.
     * @param notificationId id of the notification to cancel
     */
    public static void closeIntegraNotification(Context context, Integer notificationId){
        // A null id or context is ignored, so callers can pass the possibly missing extra straight
        // through.
        if(notificationId == null || context == null)
            return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }
}
