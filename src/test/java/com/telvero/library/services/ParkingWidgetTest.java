/*
 * Places home-screen widgets through Robolectric's ShadowAppWidgetManager and drives them with
 * AppDriver. Each widget is configured with the first saved plate, a parking is made on Main
 * Street, and the widget's plate, end-time and remaining-minutes texts are read. Widget buttons
 * start HomeActivity, and the tests hand that intent to onNewIntent to reach the extend and leave
 * screens. The second test runs DesktopWidgetUpdaterService by hand to check that repeated starts
 * keep one update alarm, then fires that alarm with the clock frozen.
 */
package com.telvero.library.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.control.HomeActivity;
import com.telvero.library.control.LeaveParkingFragment;
import com.telvero.library.control.LeaveParkingReceiptFragment;
import com.telvero.library.control.UserParkSummaryIncreaseFragment;
import com.telvero.library.db.OpenDatabaseHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import stub.host.AppDriver;

/** The home-screen widget: configured with a saved plate, it follows that plate's parking and opens extend and leave. */
@RunWith(RobolectricTestRunner.class)
public class ParkingWidgetTest {

    /** Main Street in zone A: Short stay, 15 minutes at the first step. */
    private static final double[] MAIN_STREET_A = {43.2570, -2.9370};

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Robolectric's shadow of the app's AppWidgetManager; it creates widgets and renders their
     * current views for reading.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app.signIn();
        widgets = shadowOf(AppWidgetManager.getInstance(app.context));
    }

    @After
    public void restoreClock() {
        // The second test freezes Joda time; restoring it after every test keeps a failed
        // assertion from leaving the clock fixed for later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Places a widget; its configure screen adds it with the plate chosen there, the first saved one. */
    private int placeWidget() {
        // createWidget only registers the widget. The configure activity, started with that id,
        // saves the chosen plate when add is clicked and answers RESULT_OK.
        int id = widgets.createWidget(ParkingWidget.class, R.layout.parking_widget);
        Activity configure = Robolectric.buildActivity(ParkingWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        configure.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    private String text(int widget, int id) {
        // Reads a text from the widget's view as the app last rendered it.
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /** Taps a widget button; the started intent reaches HomeActivity, singleTop and on top, as a new intent. */
    private void tapWidget(int widget, int button) {
        // If the button's PendingIntent starts nothing, the assertion below says so instead of
        // failing later on a null intent.
        widgets.getViewFor(widget).findViewById(button).performClick();
        Intent started = shadowOf((Application) app.context).getNextStartedActivity();
        assertNotNull("the button opens nothing", started);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        ((HomeActivity) app.activity).onNewIntent(started);
    }

    @Test
    public void theWidgetShowsTheParkingAndOpensItsExtendAndLeaveScreens() {
        // Before any parking the counter shows 00:00. After the 15-minute parking the end time is
        // printed as hh:mm with an h suffix, and the counter shows 14', one below the first step's
        // 15.
        int widget = placeWidget();
        assertEquals("1234ABC", text(widget, R.id.appwidget_plate));
        assertEquals("00:00", text(widget, R.id.appwidget_text));

        app.park(MAIN_STREET_A[0], MAIN_STREET_A[1], 0);
        DateTime end = OpenDatabaseHelper.getHelper(app.context).getParkingDAO().getByPlate("1234ABC", "1").endDate;
        assertEquals(end.toString("hh:mm") + "h", text(widget, R.id.appwidget_endtime));
        assertEquals("14'", text(widget, R.id.appwidget_text));

        tapWidget(widget, R.id.appwidget_button_extend_time);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertTrue(app.texts().contains("1234ABC"));

        // Leaving the parking through the widget's leave button resets the counter to 00:00.
        tapWidget(widget, R.id.appwidget_button_leave_parking);
        app.waitFor(LeaveParkingFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(LeaveParkingReceiptFragment.class);
        assertEquals("00:00", text(widget, R.id.appwidget_text));
    }

    @Test
    public void theUpdateAlarmIsSetOnceAndEachWidgetOfThePlateOpensTheParking() throws Exception {
        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        // HomeActivity starts the updater service at each start; the service's worker calls onHandleIntent.
        Intent start = shadowOf((Application) app.context).getNextStartedService();
        DesktopWidgetUpdaterService updater = Robolectric.buildService(DesktopWidgetUpdaterService.class, start).create().get();
        // Two runs 500 ms apart must leave one scheduled alarm with the first run's trigger time,
        // so a second start neither pushes the update later nor adds an alarm.
        updater.onHandleIntent(start);
        ShadowAlarmManager.ScheduledAlarm update = shadowOf(alarms).peekNextScheduledAlarm();
        app.idleFor(Duration.ofMillis(500));
        updater.onHandleIntent(start);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(update.triggerAtTime, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        int first = placeWidget();
        placeWidget();
        // Both widgets follow the same plate, so the fired update alarm redraws both with this
        // parking.
        app.park(MAIN_STREET_A[0], MAIN_STREET_A[1], 0);
        // Both widgets redrawn within one millisecond of the day, their buttons' request code.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis());
        // Firing the captured alarm with a fixed clock gives both widgets' button intents the same
        // request code; the first widget's extend button must still open the parking summary.
        shadowOf(alarms).fireAlarm(update);
        app.idle();
        DateTimeUtils.setCurrentMillisSystem();

        tapWidget(first, R.id.appwidget_button_extend_time);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
    }
}
