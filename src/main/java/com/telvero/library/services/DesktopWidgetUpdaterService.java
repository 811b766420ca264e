package com.telvero.library.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * Service which restarts the alarm that periodically updates the widget.
 */
public class DesktopWidgetUpdaterService extends IntentService {

    private static final String TAG = "DesktopWidgetService";

    // Receiver instance for this service
    public DesktopWidgetUpdaterBroadcastReceiver desktopWidgetUpdaterBroadcastReceiver
            = new DesktopWidgetUpdaterBroadcastReceiver();

    public DesktopWidgetUpdaterService() {
        super("DesktopWidgetUpdaterService");
    }


    /**
     * Runs on the IntentService worker thread. The restart call schedules nothing if a matching
     * PendingIntent already exists.
     */
    @Override
    public void onHandleIntent(Intent workIntent) {
        // Once started, this IntentService instance will die itself if no further work is added
        // to this IntentService (by calling onStartCommand()).
        desktopWidgetUpdaterBroadcastReceiver.restartPeriodicTaskHeartBeat(this);
    }
}
