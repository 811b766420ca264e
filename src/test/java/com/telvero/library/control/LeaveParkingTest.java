/*
 * Drives leaving a parking before its end and checks the refund, the cleanup and the plate choice.
 * The first test parks through the UI and leaves from the main menu's panel. It then checks the
 * server balance, the local parking store, the alarm manager and the broadcast sent to the home
 * screen widget. The others create parkings by server calls and use the menu's leave option,
 * either through a plate list or, with the city's layout set to 1, straight to the leave screen.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.services.DesktopWidgetUpdaterBroadcastReceiver;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.library.utils.UiUtils;
import com.telvero.utilslib.Enums;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

/** Leaving a parking early: the unused time is refunded, the expiry alarm, the stored parking and the widget's clock go. */
@RunWith(RobolectricTestRunner.class)
public class LeaveParkingTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The server's first user, read after the flow for the balance the refund left.
     */
    private CityData.User user;

    @Before
    public void setUp() throws Exception {
        user = app.server.service().data.users.get(0);
    }

    @Test
    public void leavingFromThePanelRefundsTheUnusedTimeAndForgetsTheParking() {
        app.signIn();
        // The same Main Street A point that the extension tests use.
        app.park(43.2570, -2.9370, 1);
        app.tap(R.id.btn_menu);
        app.waitFor(MainMenuFragment.class);
        app.tap(R.id.linearlayout_parkingtime);
        // Read before leaving, since leaving deletes the stored parking and its end date is needed
        // for the check below.
        DBModelParking parking = OpenDatabaseHelper.getHelper(app.context).getParkingDAO().getByPlate("1234ABC", "1");
        app.tap(R.id.btn_unpark);

        app.waitFor(LeaveParkingFragment.class);
        TextView previousEnd = app.view(R.id.ul_prev_end_time);
        assertEquals(UiUtils.formatTime(parking.endDate), previousEnd.getText().toString());
        // The old end is drawn with the strike-through paint flag set.
        assertTrue((previousEnd.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        app.tap(R.id.btn_confirm);
        app.waitFor(LeaveParkingReceiptFragment.class);

        // 30 minutes paid (0.50 €), a minute used, charged as the tariff's 15-minute minimum (0.25 €)
        assertEquals(5975, user.balance);
        assertEquals("59.75 €", app.text(R.id.lp_updated_balance));
        // Leaving removes the parking from the local store.
        assertNull(OpenDatabaseHelper.getHelper(app.context).getParkingDAO().getByPlate("1234ABC", "1"));
        // No alarm aimed at ParkingExpireReceiver is left, so no expiry notification fires for
        // this parking.
        assertTrue(shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream().noneMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ParkingExpireReceiver.class.getName())));
        // Keeps the last broadcast with the expiration action, so if several were sent, the latest
        // one is checked.
        Intent widget = null;
        for (Intent sent : shadowOf((Application) app.context).getBroadcastIntents()) {
            if (UserParkSummaryIncreaseFragment.INTENT_ACTION_PARKING_EXPIRATION.equals(sent.getAction())) widget = sent;
        }
        assertEquals(DesktopWidgetUpdaterBroadcastReceiver.class.getName(), widget.getComponent().getClassName());
        assertEquals(String.valueOf(Enums.eNotificationsType.ParkingExhausted.getValue()), widget.getStringExtra("type"));
        // An end time no later than now tells the widget that the parking is over.
        assertTrue(widget.getLongExtra("endTimeMillis", 0) <= System.currentTimeMillis());
    }

    @Test
    public void theMenusLeaveOptionListsTheParkedPlatesAndLeavesTheOneChosen() {
        // The second plate is added before sign-in so that the session starts with both plates.
        user.plates.add("5555XYZ");
        app.signIn();
        app.parkOnServer("1234ABC", 1, 1, 11, 15);
        app.parkOnServer("5555XYZ", 1, 1, 11, 30);
        app.tapText(app.context.getString(R.string.uld_menu_leave));
        app.waitFor(UserParkSelectPlateFragment.class);
        // Both parked plates must be listed, and the list fills only after a wait.
        app.waitFor("the parked plates", () -> app.texts().contains("5555XYZ") && app.texts().contains("1234ABC"));

        app.tapText("5555XYZ");
        app.waitFor(LeaveParkingFragment.class);
        assertEquals("5555XYZ", app.text(R.id.ul_plate));
        app.tap(R.id.btn_confirm);
        app.waitFor(LeaveParkingReceiptFragment.class);
        assertEquals(6000 - 25 - 25, user.balance);
        JsonObject left = app.serverCall("QueryUnParkingOperationJSON");
        // Exactly one refund is recorded, for the one plate left.
        assertEquals(1, left.getAsJsonObject("refunds").getAsJsonArray("refund").size());
    }

    @Test
    public void aRefundWithADetailedLayoutOpensTheLeaveScreen() {
        // With layout 1 and one parked plate, the leave option goes straight to the leave screen
        // with that plate filled in.
        app.server.service().data.city.layout = 1;
        app.signIn();
        app.parkOnServer("1234ABC", 1, 1, 11, 15);
        app.tapText(app.context.getString(R.string.uld_menu_leave));

        app.waitFor(LeaveParkingFragment.class);
        assertEquals("1234ABC", app.text(R.id.ul_plate));
    }
}
