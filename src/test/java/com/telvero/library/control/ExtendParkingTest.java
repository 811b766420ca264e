/*
 * Drives extending a running parking and checks the result in the screens, in the server's user
 * balance and in the locally stored parking. Each test signs in and parks 30 minutes on Main
 * Street A through the driver rule. It then reaches the extension either from the main menu's
 * parking panel or from the notification the expiry alarm posts. The last test lowers the tariff's
 * maximum so that the server refuses the extension.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.SeekBar;

import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.library.utils.UiUtils;

import org.joda.time.Minutes;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.host.AppDriver;
import stub.server.CityData;

/** Extending the current parking: from the main menu's panel, from the expiry notification, and past the tariff's maximum. */
@RunWith(RobolectricTestRunner.class)
public class ExtendParkingTest {

    /** Main Street in zone A: Short stay, 15-minute steps at 0.25 € up to an hour. */
    private static final double[] MAIN_STREET_A = {43.2570, -2.9370};

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The server's first user, held so its balance can be read after the flow to see what was
     * charged.
     */
    private CityData.User user;

    @Before
    public void setUp() throws Exception {
        user = app.server.service().data.users.get(0);
    }

    /**
     * Re-reads the locally stored parking for plate 1234ABC on every call, so a call made after
     * the extension sees the new end date rather than the one read earlier.
     */
    private DBModelParking stored() {
        return OpenDatabaseHelper.getHelper(app.context).getParkingDAO().getByPlate("1234ABC", "1");
    }

    /** Parks 30 minutes (0.50 €) and goes back to the main menu with the parking's panel open. */
    private void parkAndOpenThePanel() {
        app.signIn();
        app.park(MAIN_STREET_A[0], MAIN_STREET_A[1], 1);
        app.tap(R.id.btn_menu);
        app.waitFor(MainMenuFragment.class);
        app.tap(R.id.linearlayout_parkingtime);
    }

    @Test
    public void thePanelExtendsTheParkingAndItsEndMoves() {
        parkAndOpenThePanel();
        DBModelParking before = stored();
        app.tap(R.id.btn_extend_park);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertEquals(app.context.getString(R.string.upsr_increase), app.text(R.id.button_text));
        app.tap(R.id.btn_confirm);

        app.waitFor(UserParkTimeFragment.class);
        // The extension starts where the current parking ends, so the picker's start time is the
        // end date stored before extending.
        assertEquals(UiUtils.formatTime(before.endDate), app.text(R.id.start_time));
        ((SeekBar) app.view(R.id.time_bar)).setProgress(1);
        // Progress 1 is the bar's second 15-minute step: 30 minutes at 0.25 € per step gives 0.50
        // €.
        assertEquals("0.50 €", app.text(R.id.amount));
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkReceiptFragment.class);

        // The 6000 cents at sign-in, minus 50 for the first 30 minutes and 50 for the extension,
        // leave 5900.
        assertEquals(5900, user.balance);
        // The stored end moved by exactly the 30 minutes bought, measured against the end read
        // before extending.
        assertEquals(30, Minutes.minutesBetween(before.endDate, stored().endDate).getMinutes());
        app.tap(R.id.btn_menu);
        app.waitFor(MainMenuFragment.class);
        app.tap(R.id.linearlayout_parkingtime);
        // The reopened panel must show the extended end, not the end it showed before.
        assertEquals(UiUtils.formatTimeDate(stored().endDate), app.text(R.id.parking_end_time));
    }

    @Test
    public void theExpiryNotificationOpensTheExtension() throws Exception {
        app.signIn();
        app.park(MAIN_STREET_A[0], MAIN_STREET_A[1], 1);
        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        // Fires only the scheduled alarms whose intent targets ParkingExpireReceiver, as if the
        // parking had just expired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ParkingExpireReceiver.class.getName())) alarm.operation.send();
        }
        // Runs the queued work so that the receiver posts its notification before the notification
        // is read.
        app.idle();
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opens the app with the content intent of the first posted notification, as tapping it
        // would.
        app.launch(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());

        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertEquals(app.context.getString(R.string.upsr_increase), app.text(R.id.button_text));
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkTimeFragment.class);
        // Here the end date is read after the flow rather than before, since nothing was bought.
        assertEquals(UiUtils.formatTime(stored().endDate), app.text(R.id.start_time));
    }

    @Test
    public void aParkingAtTheTariffsMaximumCannotBeExtended() {
        // A 30-minute cap leaves the 30-minute parking already at the maximum, so the server
        // refuses any extension.
        app.server.service().data.tariff(1).max = 30;
        parkAndOpenThePanel();
        app.tap(R.id.btn_extend_park);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        app.tap(R.id.btn_confirm);
        // The refusal leaves the screen in place and shows only a toast, so the wait is for the
        // driver to stop being busy rather than for a fragment.
        app.waitFor("the refusal", () -> !app.busy());
        assertEquals(app.context.getString(R.string.upr_error_ope_extensionnotpossible), app.toast());
        // Only the first parking's 0.50 € was charged: 6000 − 50.
        assertEquals(5950, user.balance);
    }
}
