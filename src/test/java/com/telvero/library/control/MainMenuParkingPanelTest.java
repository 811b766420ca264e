/*
 * Stores parkings directly in the app's local database and then drives the main menu's parking
 * panel. The first test walks the panel forward and back between an ended parking and a running
 * one, then hides the ended one. The second test leaves a parking that exists only on the phone
 * and expects the server to refuse it. The DAO is fetched before each test so that store can write
 * rows before signIn.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.utils.UiUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** The main menu's panel of the parkings stored on the phone: stepping through them, hiding an ended one, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuParkingPanelTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The app's own parking DAO, so rows written here are the ones the panel reads.
     */
    private DAOParking parkings;

    @Before
    public void setUp() throws Exception {
        parkings = OpenDatabaseHelper.getHelper(app.context).getParkingDAO();
    }

    /** Stores the user's parking of the plate in zone 1, ending in minutes (ended when negative). */
    private DBModelParking store(String plate, int minutes) throws Exception {
        DBModelParking parking = new DBModelParking();
        parking.user = AppDriver.USER;
        parking.plate = plate;
        parking.zoneId = "1";
        parking.zoneDescription = "Blue zone A";
        parking.tariffId = "1";
        parking.parkingDetails = "{}";
        parking.insertedDate = DateTime.now();
        // Example: minutes = -10 gives an end ten minutes ago. The milliseconds are cut so the
        // stored end is a whole second.
        parking.endDate = DateTime.now().plusMinutes(minutes).withMillisOfSecond(0);
        // Each stored parking lasts exactly one hour, so with -10 it started 70 minutes ago.
        parking.startDate = parking.endDate.minusMinutes(60);
        parkings.create(parking);
        return parking;
    }

    /**
     * Waits until the panel shows the plate, then checks that the end time is formatted by the
     * same helper the app uses.
     */
    private void shows(DBModelParking parking) {
        app.waitFor(parking.plate, () -> parking.plate.equals(app.text(R.id.parking_plate)));
        assertEquals(UiUtils.formatTimeDate(parking.endDate), app.text(R.id.parking_end_time));
    }

    @Test
    public void thePanelStepsThroughTheParkingsAndHidesAnEndedOne() throws Exception {
        // One parking ended ten minutes ago and one ends in 40 minutes; the ended one ends first.
        DBModelParking ended = store("1111AAA", -10), running = store("1234ABC", 40);
        app.signIn();

        // the first to end has ended: its panel opens by itself, with a hide button instead of leave
        app.waitFor("the ended parking", () -> app.view(R.id.btn_hide_park).getVisibility() == View.VISIBLE);
        shows(ended);
        assertEquals(View.VISIBLE, app.view(R.id.parking_expired_warning).getVisibility());
        // With two parkings the panel wraps around: next from the ended one reaches the running
        // one, and previous from the ended one also reaches the running one.
        app.tap(R.id.linearlayout_next_parking);
        shows(running);
        app.waitFor("its leave button", () -> app.view(R.id.btn_unpark).getVisibility() == View.VISIBLE);
        // The remaining time is shown in whole minutes, so 39 is accepted as well as 40.
        assertTrue(app.text(R.id.parking_current_time).matches("(39|40)'"));
        app.tap(R.id.linearlayout_previous_parking);
        shows(ended);
        app.tap(R.id.linearlayout_previous_parking);
        shows(running);
        app.tap(R.id.linearlayout_next_parking);
        shows(ended);

        app.waitFor("the hide button", () -> app.view(R.id.btn_hide_park).getVisibility() == View.VISIBLE);
        app.tap(R.id.btn_hide_park);
        shows(running);
        // Hiding deletes the row from the local database, not just from the panel.
        assertNull(parkings.getByPlate("1111AAA", "1"));
    }

    @Test
    public void leavingAParkingTheServerDoesNotHoldIsRefused() throws Exception {
        // Only the phone holds this parking, because the server was never asked to park it.
        store("1234ABC", 40);
        app.signIn();
        app.tap(R.id.linearlayout_parkingtime);
        app.tap(R.id.btn_unpark);
        app.waitFor("the answer", () -> !app.busy());
        assertEquals(app.context.getString(R.string.error_plate_no_rights_unparking), app.toast());
        // After the refusal the app stays on the main menu.
        assertEquals("MainMenuFragment", app.fragmentName());
    }
}
