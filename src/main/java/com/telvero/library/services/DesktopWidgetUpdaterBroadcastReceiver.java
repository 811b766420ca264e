/*
 * Receives two kinds of broadcasts and redraws every placed ParkingWidget in response. A repeating
 * broadcast carrying INTENT_ACTION redraws the widgets so their countdown advances;
 * restartPeriodicTaskHeartBeat, which DesktopWidgetUpdaterService calls, schedules it through
 * AlarmManager. A "ParkingExpirationAction" broadcast of the ParkingExhausted type first stores
 * the plate's new end time and parking details through ParkingWidgetConfigureActivity's preference
 * helpers, then redraws. Both paths stop early when no widget is placed, and otherwise call
 * ParkingWidget.onUpdate directly on a new instance rather than sending an update broadcast.
 */
package com.telvero.library.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telvero.library.model.ParkingDetails;
import com.telvero.utilslib.Enums;

public class DesktopWidgetUpdaterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action that marks the repeating alarm broadcast; restartPeriodicTaskHeartBeat sets it on the
     * alarm intent and onReceive compares against it, so both uses must stay identical.
     */
    private static final String INTENT_ACTION = "com.integrapark.iparkme.PERIODIC_TASK_WIDGET_UPDATE";
    private static final String TAG = "WidgetBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only broadcasts with a non-empty action are handled; an empty action does nothing.
        if (!intent.getAction().isEmpty()) {
            Application application = (Application) context.getApplicationContext();

            // Resolve task depending on intent received
            if (intent.getAction().equals(INTENT_ACTION)) {
                // Periodic task triggered by AlarmManager
                doPeriodicTask(context, application);
            } else if (intent.getAction().equals("ParkingExpirationAction")) {
                // Notification of change of parking state

                Bundle extras = intent.getExtras();

                // Starts as None, so a missing, empty or unparsable "type" extra matches no case
                // below and nothing is refreshed; for example "abc" is logged and ignored.
                int notificationType = Enums.eNotificationsType.None.getValue();
                try {
                    String type = intent.getStringExtra("type");
                    if (!TextUtils.isEmpty(type))
                        notificationType = Integer.parseInt(type);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, Log.getStackTraceString(nfe));
                }

                // Only the ParkingExhausted type triggers a refresh, and other parsed types have
                // no effect. A missing "endTimeMillis" becomes 0, which the widget shows as
                // "00:00".
                if (notificationType == Enums.eNotificationsType.ParkingExhausted.getValue()) {
                    String plateNumber = intent.getStringExtra("plate");
                    long endTimeMillis = intent.getLongExtra("endTimeMillis", 0);
                    ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);
                    refreshTask(context, application, plateNumber, endTimeMillis, parkingDetails);
                }
            }
        }
    }

    /**
     * Restarts the periodic heart beat task routine.
     *
     * @param context	App context
     */
    public void restartPeriodicTaskHeartBeat(Context context) {
        AlarmManager alarmManager;
        Intent intent = new Intent(context, DesktopWidgetUpdaterBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION);
        // FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent (request code 0,
        // same component and action) already exists, so a new alarm is scheduled only when none is
        // pending and repeat calls leave the running schedule alone.
        boolean isPendingIntentEnabled = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE) != null;

        if (!isPendingIntentEnabled) {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // This alarm dispatches AlarmManager's IntentSender intent upon triggering, which in
            // turn, execute the intent defined behind.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

            // 10 * 1 * 1000 = 10000 ms, a ten-second period; setInexactRepeating lets the system
            // shift deliveries, and ELAPSED_REALTIME_WAKEUP counts from boot, wakes the device and
            // makes the first delivery due at once.
            int INTERVAL = 10 * 1 * 1000;	// updates in interval specified in milliseconds

            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), INTERVAL , pi);
        }
    }

    private void doPeriodicTask(Context context, Application application) {
        ComponentName thisWidget;
        AppWidgetManager appWidgetManager;
        int[] allWidgetIds;

        appWidgetManager = AppWidgetManager.getInstance(application);
        thisWidget = new ComponentName(context, ParkingWidget.class);
        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // With no placed widgets there is nothing to redraw, so this alarm tick does nothing.
        if(allWidgetIds.length == 0) {
            return;
        }

        // Update the ParkingWidgets
        new ParkingWidget().onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);
    }

    /**
     * Stores the end time, and the details when present, under the plate number before checking
     * for widgets, so the values are kept even when no widget is placed; updateAppWidget later
     * reads them back through the plate assigned to each widget.
     */
    private void refreshTask(Context context, Application application, String plateNumber, long endTimeMillis, ParkingDetails parkingDetails) {
        ComponentName thisWidget;
        AppWidgetManager appWidgetManager;
        int[] allWidgetIds;

        appWidgetManager = AppWidgetManager.getInstance(application);
        //update the new endtimemillis
        ParkingWidgetConfigureActivity.saveEndTimePref(context, plateNumber, endTimeMillis);
        if (parkingDetails != null)
            ParkingWidgetConfigureActivity.saveParkingDetailsPref(context, plateNumber, parkingDetails);

        thisWidget = new ComponentName(context, ParkingWidget.class);
        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if(allWidgetIds.length == 0) {
            return;
        }

        // Update the ParkingWidgets
        new ParkingWidget().onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);
    }
}
