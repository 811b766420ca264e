/*
 * Lets the user pick one of the saved plate numbers for a newly placed widget, and holds the
 * static SharedPreferences helpers that ParkingWidget and DesktopWidgetUpdaterBroadcastReceiver
 * use to share widget state. All values live in one preferences file: the plate under a key built
 * from the widget id, and the end time and JSON-serialized ParkingDetails under keys built from
 * the plate number, so widgets showing the same plate share those values. onCreate reads the
 * widget id from the launch intent and fills the spinner. The add button then saves the selection,
 * redraws the widget and returns RESULT_OK with the id.
 */
package com.telvero.library.services;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration screen for the ParkingWidget AppWidget.
 */
public class ParkingWidgetConfigureActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries an id, and onCreate finishes the
     * activity in that case, so the add button only acts with a real id.
     */
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Plate last reported by the spinner; it stays null until the spinner reports a selection, and
     * the add button saves it as it is.
     */
    private String mSelectedPlate;
    /**
     * One preferences file holds every widget's entries; the three prefixes below keep the plate,
     * end time and details keys apart.
     */
    private static final String PREFS_NAME = "com.integrapark.library.services.ParkingWidget";
    private static final String PLATE_PREFIX_KEY = "appwidget_plate_";
    private static final String ENDTIME_PREFIX_KEY = "appwidget_endTime_";
    private static final String PARKINGDETAILS_PREFIX_KEY = "appwidget_parkingDetails_";
    private AQuery aq;

    /**
     * Row layouts used by SpinnerPlatesAdapter for the closed spinner and its dropdown.
     */
    private int resource_spinner_plates = android.R.layout.simple_spinner_item;
    private int resource_spinner_plates_dropdown = android.R.layout.simple_spinner_dropdown_item;


    /**
     * Maps a widget id to a plate, for example id 7 to key "appwidget_plate_7". apply updates
     * memory at once and writes to disk in the background, so a load right after sees the new
     * value.
     */
    public static void savePlatePref(Context context, int appWidgetId, String widgetText) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PLATE_PREFIX_KEY + appWidgetId, widgetText);
        prefs.apply();
    }

    /**
     * Keyed by plate, not widget id, so every widget showing this plate reads the same end time.
     */
    public static void saveEndTimePref(Context context, String plateNumber, long endTime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putLong(ENDTIME_PREFIX_KEY + plateNumber, endTime);
        prefs.apply();
    }

    /**
     * Stores the details as Gson JSON under the plate; loadParkingDetailsPref reverses this with
     * the same class.
     */
    public static void saveParkingDetailsPref(Context context, String plateNumber, ParkingDetails details) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        Gson gson=new Gson();
        String json = gson.toJson(details);
        prefs.putString(PARKINGDETAILS_PREFIX_KEY + plateNumber, json);
        prefs.apply();
    }

    /**
     * Returns an empty string instead of null for an unconfigured widget, so updateAppWidget's
     * toString calls on the result never receive null.
     */
    public static String loadPlatePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String platePref = prefs.getString(PLATE_PREFIX_KEY + appWidgetId, null);
        if (platePref != null) {
            return platePref;
        } else {
            return "";
        }
    }

    /**
     * A missing entry reads as 0, which updateAppWidget treats as no end time and shows as
     * "00:00".
     */
    public static long loadEndTimePref(Context context, String plateNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getLong(ENDTIME_PREFIX_KEY + plateNumber, 0);
    }

    /**
     * Returns null when nothing is stored; ParkingWidget then attaches no extend or leave click
     * actions.
     */
    public static ParkingDetails loadParkingDetailsPref(Context context, String plateNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String str = prefs.getString(PARKINGDETAILS_PREFIX_KEY + plateNumber, null);
        if (str!=null) {
            Gson gson=new Gson();
            return gson.fromJson(str, ParkingDetails.class);
        } else {
            return null;
        }
    }

    /**
     * Removal helpers for the three key families: the plate helper takes a widget id, the other
     * two take a plate number.
     */
    public static void deletePlatePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PLATE_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    public static void deleteEndTimePref(Context context, String plateNumber) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(ENDTIME_PREFIX_KEY + plateNumber);
        prefs.apply();
    }
    public static void deleteParkingDetailsPref(Context context, String plateNumber) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PARKINGDETAILS_PREFIX_KEY + plateNumber);
        prefs.apply();
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // AQuery is bound to the inflated root so loadPlates can look up and toggle the spinner,
        // button and warning views.
        View parentView = getLayoutInflater().inflate(R.layout.parking_widget_configure, null);
        setContentView(parentView);
        aq = new AQuery(parentView);

        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing extras bundle leaves the id invalid, which leads to the finish below with the
        // canceled result still set.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        loadPlates();
    }

    private void loadPlates() {
        aq.id(R.id.widget_spinner_plates);
        final Spinner spinner = (Spinner) (aq.getView());

        // A null list from PlateNumbersManager is treated as an empty one.
        ArrayList<String> savedPlates = PlateNumbersManager.getInstance(this).getSavedPlateNumbers();
        if (savedPlates == null)
            savedPlates = new ArrayList<>();

        final SpinnerPlatesAdapter adapter = new SpinnerPlatesAdapter(this, savedPlates);
         spinner.setAdapter(adapter);

        // Keeps mSelectedPlate in step with the spinner's current item, which the add button
        // saves.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPlate = (String) spinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no saved plates the spinner is disabled, the add button hidden and a warning shown,
        // so no widget can be confirmed and leaving keeps the canceled result.
        if (savedPlates.size() > 0) {
            spinner.setEnabled(true);
            aq.id(R.id.add_button).visible();
            aq.id(R.id.widget_warning_text).gone();
        } else {
            spinner.setEnabled(false);
            aq.id(R.id.add_button).gone();
            aq.id(R.id.widget_warning_text).visible();
        }

    }

    /**
     * Shows each plate in the Roboto typeface from FontManager, both in the closed spinner and in
     * its dropdown, using the activity's two layout fields.
     */
    public class SpinnerPlatesAdapter extends ArrayAdapter<String> {


        public SpinnerPlatesAdapter(Context ctx, List<String> entries) {
            super(ctx, resource_spinner_plates, entries);
            setDropDownViewResource(resource_spinner_plates_dropdown);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);

            view.setText(getItem(position));
            view.setTypeface(FontManager.ROBOTO);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(getItem(position));
            view.setTypeface(FontManager.ROBOTO);

            return view;
        }

        /**
         * Every row reports id 0; the selection listener reads the item through getSelectedItem
         * instead of the id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }
    }


    /**
     * Saves the plate for this widget, draws the widget at once through
     * ParkingWidget.updateAppWidget, then returns RESULT_OK with the same id so the host keeps the
     * widget, replacing the earlier canceled result.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = ParkingWidgetConfigureActivity.this;

            // When the button is clicked, store the string locally

            savePlatePref(context, mAppWidgetId, mSelectedPlate);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ParkingWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

}
