/*
 * Draws each parking widget from stored preferences: the plate assigned to the widget id, then
 * that plate's end time and parking details, turned into an end clock time, a minutes-remaining
 * countdown and three click targets. onUpdate is the entry point for both the system and
 * DesktopWidgetUpdaterBroadcastReceiver, and the configuration screen calls updateAppWidget
 * directly after a plate is chosen. onReceive routes broadcasts carrying WIDGET_IDS_KEY straight
 * to onUpdate and hands all others to the default provider handling. The extend and leave buttons
 * open HomeActivity with the stored details and a notification type, and tapping the plate reopens
 * the configuration screen.
 */
package com.telvero.library.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.telvero.library.R;
import com.telvero.library.control.HomeActivity;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.utils.CloudMessagingService;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class ParkingWidget extends AppWidgetProvider {

    private static final String TAG = "ParkingWidget";
    /**
     * Extra whose presence routes a broadcast to the custom branch of onReceive; its value is the
     * array of widget ids to redraw.
     */
    private static final String WIDGET_IDS_KEY ="Widget_ids_key";
    private static final String UPDATE_STATE ="Update_state";
    private static final String SHOW_SYMBOL ="Show_symbol";

    /**
     * Builds the complete RemoteViews for one widget id and pushes it to the host, replacing the
     * previous views; a plate with no stored end time shows "00:00" in both the end time and
     * remaining fields.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Get the layout for the widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.parking_widget);

        CharSequence widgetText = ParkingWidgetConfigureActivity.loadPlatePref(context, appWidgetId);
        views.setTextViewText(R.id.appwidget_plate, widgetText);

        long endTimeMillis = ParkingWidgetConfigureActivity.loadEndTimePref(context, widgetText.toString());
        if (endTimeMillis <=0)
            views.setTextViewText(R.id.appwidget_endtime, "00:00");
        else {
            DateTime dateTime = new DateTime(endTimeMillis);
            // Joda's "hh" is the 12-hour clock hour, so an end time of 14:05 local time renders as
            // "02:05h".
            views.setTextViewText(R.id.appwidget_endtime, dateTime.toString("hh:mm")+"h");
        }
        long millis = System.currentTimeMillis();
        String minutesRemaining = "00:00";
        // Counts remaining whole minutes, with seconds dropped by toStandardMinutes: 90 s left
        // gives "01'" and 125 minutes gives "125'"; an end time now or past keeps "00:00".
        if (endTimeMillis - millis > 0) {
            Period period = new Period(millis, endTimeMillis);
            minutesRemaining = String.format("%02d'", period.toStandardMinutes().getMinutes());
        }
        views.setTextViewText(R.id.appwidget_text, minutesRemaining);

        ParkingDetails parkingDetails = ParkingWidgetConfigureActivity.loadParkingDetailsPref(context, widgetText.toString());

        // Without stored parking details neither action button gets a click PendingIntent, while
        // the plate always opens the configuration screen.
        PendingIntent pendingIntent = getExtendParkingPendingIntent(context, parkingDetails);
        if (pendingIntent != null)
            views.setOnClickPendingIntent(R.id.appwidget_button_extend_time, pendingIntent);

        pendingIntent = getLeaveParkingPendingIntent(context, parkingDetails);
        if (pendingIntent != null)
            views.setOnClickPendingIntent(R.id.appwidget_button_leave_parking, pendingIntent);

        pendingIntent = getConfigureIntent(context, appWidgetId);
        if (pendingIntent != null)
            views.setOnClickPendingIntent(R.id.appwidget_plate, pendingIntent);

        // Instruct the widget manager to update the widget using the onClick pendingIntents above
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Handles broadcasts carrying the widget ids extra by updating those widgets; any other
     * broadcast is passed on to the default AppWidgetProvider handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // If we did not request an update, treat this normally
        if (!intent.hasExtra(WIDGET_IDS_KEY)) {
            // Standard widget broadcasts such as ACTION_APPWIDGET_UPDATE go to AppWidgetProvider,
            // which dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent);
            return;
        }

        if (intent.hasExtra(SHOW_SYMBOL)) {
            Log.d(TAG, "Button pushed");
        }

        if (intent.hasExtra(UPDATE_STATE)) {
            intent.getExtras().getInt(UPDATE_STATE);
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Redraws exactly the ids carried in the extra, not every placed widget.
        final int[] appWidgetIds = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
        this.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds a broadcast back to this provider carrying the widget ids and a state value. The
     * state is appended to the action because extras do not tell PendingIntents apart, so each
     * state gets its own PendingIntent even though all share request code 0; FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing one.
     */
    private static PendingIntent getUpdateStatePendingIntent(Context context, int[] appWidgetIds, int newState) {

        Intent intent = new Intent(context, ParkingWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".update_state."+newState);
        intent.putExtra(WIDGET_IDS_KEY, appWidgetIds);
        intent.putExtra(UPDATE_STATE, newState);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context
                , 0
                , intent
                , PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;

    }
    /**
     * Works like getUpdateStatePendingIntent but with a fixed action and a SHOW_SYMBOL flag, which
     * onReceive only logs before redrawing the listed widgets.
     */
    private static PendingIntent getShowSymbolPendingIntent(Context context, int[] appWidgetIds) {

        Intent intent = new Intent(context, ParkingWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".show_symbol");
        intent.putExtra(WIDGET_IDS_KEY, appWidgetIds);
        intent.putExtra(SHOW_SYMBOL, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context
                , 0
                , intent
                , PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;

    }


    /**
     * Returns null when no details are stored. The request code is the current millisecond of the
     * day, so PendingIntents built at different moments stay distinct, and FLAG_UPDATE_CURRENT
     * does not overwrite the extras of one still held by another widget. The bundle tags the
     * launch with the ParkingExhausted type.
     */
    private static PendingIntent getExtendParkingPendingIntent(Context context, ParkingDetails details) {
        if (details != null) {
            int rCode = new DateTime().getMillisOfDay();

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("extend_parking");
            Bundle bundle = ParkingDetails.getBundle(details);
            bundle.putString(CloudMessagingService.PARAM_TYPE, Integer.toString(Enums.eNotificationsType.ParkingExhausted.getValue()));
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return PendingIntent.getActivity(context,
                    rCode,   //requestCode
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        }
        return null;
    }

    /**
     * Built the same way as the extend intent, but with the "leave_parking" action and the
     * LeaveParking notification type for HomeActivity.
     */
    private static PendingIntent getLeaveParkingPendingIntent(Context context, ParkingDetails details) {
        if (details != null) {
            int rCode = new DateTime().getMillisOfDay();

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("leave_parking");
            Bundle bundle = ParkingDetails.getBundle(details);
            bundle.putString(CloudMessagingService.PARAM_TYPE, Integer.toString(Enums.eNotificationsType.LeaveParking.getValue()));
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return PendingIntent.getActivity(context,
                    rCode,   //requestCode
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        }
        return null;
    }

    /**
     * Reopens the configuration screen for this widget id. The id travels only as an extra, so the
     * time-based request code is what keeps each widget's PendingIntent separate.
     */
    private static PendingIntent getConfigureIntent(Context context, int appWidgetId) {
        int rCode = new DateTime().getMillisOfDay();

        Intent intent = new Intent(context, ParkingWidgetConfigureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, rCode /* requestCode */,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Nothing is removed here, so a deleted widget's plate entry, and its plate's end time and
     * details, stay in preferences.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

}
