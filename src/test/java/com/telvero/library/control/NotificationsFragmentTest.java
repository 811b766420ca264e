/*
 * Exercises the notifications screen, which lists the user's fine messages from the stub server
 * next to stored parkings that are about to end, and the envelope icon whose drawable shows
 * whether anything is unread. storeParking writes a local parking with details built by the same
 * bundle code the park flow uses, so the parking detail screen can show its rate. The tests open
 * the list, follow a parking to leave, extend or ignore it, and check that the envelope goes off
 * after reading and on again once a parking comes due.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.utils.UiUtils;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

/** The notifications: the user's fine messages, the parkings about to end, and the envelope's count. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** Stores a 15-minute parking of the plate in zone 1 ending in minutes, as the park flow's summary does. */
    private void storeParking(int minutes) throws Exception {
        // The parking lasts 15 minutes and ends the given number of minutes from now.
        DateTime end = DateTime.now().plusMinutes(minutes);
        Bundle bundle = ParkingDetails.getBundle("1234ABC", "1", "1", UiUtils.formatNormalizedDate(end.minusMinutes(15)), 25, 25,
                25, 0, 0, 0, "EUR", 15, 0, 0, 25, UiUtils.formatNormalizedDate(end), "Short stay", "300001");
        DBModelParking parking = new DBModelParking();
        // Stored under the signed-in login, so the notifications for that user include it.
        parking.user = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
        parking.plate = "1234ABC";
        parking.zoneId = "1";
        parking.zoneDescription = "Blue zone A";
        parking.tariffId = "1";
        parking.amount = 25;
        parking.insertedDate = DateTime.now();
        parking.startDate = end.minusMinutes(15);
        parking.endDate = end;
        // The details go through the bundle and back to JSON, which gives the same shape the park
        // flow stores.
        parking.parkingDetails = new Gson().toJson(ParkingDetails.fromBundle(bundle));
        OpenDatabaseHelper.getHelper(app.context).getParkingDAO().create(parking);
    }

    /**
     * Opens the list from the envelope and waits until the adapter is set and holds exactly the
     * expected number of rows.
     */
    private ListView openNotifications(int rows) {
        app.tap(R.id.icon_information_notification);
        app.waitFor(NotificationsFragment.class);
        ListView list = app.view(R.id.list_notifications);
        app.waitFor(rows + " notifications", () -> list.getAdapter() != null && list.getCount() == rows);
        return list;
    }

    /**
     * The resource id the envelope's drawable was created from, used to tell the on icon from the
     * off icon.
     */
    private int envelope() {
        ImageView icon = app.view(R.id.icon_information_notification);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationsListTheParkingAndTheFineAndIgnoringHidesTheParking() throws Exception {
        app.signIn();
        app.parkOnServer("1234ABC", 1, 1, 11, 15);
        // A parking ending in 3 minutes, close enough to its end to be listed as ending soon.
        storeParking(3);

        // Two rows: the stored parking and the fine message for the same plate.
        openNotifications(2);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("1234ABC", "Blue zone A", "Fine for plate 1234ABC")));

        // Row 0 is the parking; its detail screen shows the rate stored in its details.
        app.choose(R.id.list_notifications, 0);
        app.waitFor(NotificationDetailParkingFragment.class);
        assertEquals("Short stay", app.text(R.id.parking_rate));
        // Ignoring hides the parking, so after going back to the menu and opening the list again
        // only the fine is left.
        app.tap(R.id.btn_ignore);
        app.waitFor(NotificationsFragment.class);

        app.tapText("Menu");
        openNotifications(1);
        assertTrue(app.texts().contains("Fine for plate 1234ABC"));
    }

    @Test
    public void theParkingNotificationLeadsToLeavingAndExtending() throws Exception {
        app.signIn();
        app.parkOnServer("1234ABC", 1, 1, 11, 15);
        storeParking(3);

        openNotifications(2);
        app.choose(R.id.list_notifications, 0);
        app.waitFor(NotificationDetailParkingFragment.class);
        app.tap(R.id.btn_unpark);
        app.waitFor(LeaveParkingFragment.class);

        // Back returns to the list, and the same parking row can be opened again to extend it.
        app.back();
        app.waitFor(NotificationsFragment.class);
        app.choose(R.id.list_notifications, 0);
        app.waitFor(NotificationDetailParkingFragment.class);
        app.tap(R.id.btn_extend_park);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
    }

    @Test
    public void theEnvelopeLightsForUnreadFinesAndParkingsAboutToEnd() throws Exception {
        // Every fine except one is marked paid, so exactly one fine message is unread.
        for (CityData.Fine fine : app.server.service().data.fines) {
            fine.paid = !fine.number.equals("1000011");
        }
        app.signIn();
        assertEquals(R.drawable.ic_envelop_on, envelope());

        openNotifications(1);
        app.choose(R.id.list_notifications, 0);
        // Opening the fine message marks it read, and the envelope goes off.
        app.waitFor(TicketSummaryFragment.class);
        assertEquals(R.drawable.ic_envelop_off, envelope());

        // A parking ending in 3 minutes lights the envelope again on the next pass of the periodic
        // count, which the test waits for.
        storeParking(3);
        app.waitFor("the 10-second count", () -> envelope() == R.drawable.ic_envelop_on);
    }
}
