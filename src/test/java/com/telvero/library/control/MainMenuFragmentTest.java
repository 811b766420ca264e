/*
 * Checks, against the stub server that the AppDriver rule runs, that the main menu lays out the
 * city's buttons, that each one opens its screen and returns to the menu, and that the current
 * parking's clock counts down on the city's clock. Both tests sign in through the rule after
 * changing the server's data or the local database, so the app reads the prepared state when it
 * starts.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneOffset;
import java.util.TimeZone;

import stub.host.AppDriver;
import stub.server.CityData;

/** The main menu: the city's buttons, the screens they open, and the clock of the current parking. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Waits for the menu fragment and for the "History" label, so later taps find the buttons
     * already laid out.
     */
    private void menuShown() {
        app.waitFor(MainMenuFragment.class);
        app.waitFor("the menu buttons", () -> app.texts().contains("History"));
    }

    /**
     * Taps a button, waits for its screen, then goes back and waits for the menu again, so the
     * calls can be chained one after another.
     */
    private void opens(String button, Class<? extends Fragment> screen) {
        app.tapText(button);
        app.waitFor(screen);
        app.back();
        menuShown();
    }

    @Test
    public void theCityMenuPlacesItsButtonsAndEachOpensItsScreen() {
        // a pay-per-use user with a card: the card button replaces it on the city's card page
        CityData.User user = app.server.service().data.users.get(0);
        // These two fields on the server's first user are what the card button depends on; they
        // must be set before signIn so the app reads them.
        user.subscriptionType = 2;
        user.paymeth = 6;
        app.signIn();
        menuShown();

        View area = app.view(R.id.main_menu_scroll_container);
        RelativeLayout menu = app.view(R.id.main_menu_container);
        // The fourth child of the menu container is the button whose place the layout computes
        // from the scroll area's measured size.
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) menu.getChildAt(3).getLayoutParams();
        // Worked example for a 1080 by 1920 area: the left margin and the width are both 540, and
        // the top margin is (int) (1920 * 0.33f) = 633.
        assertEquals(area.getMeasuredWidth() / 2, place.leftMargin);
        assertEquals((int) (area.getMeasuredHeight() * 0.33f), place.topMargin);
        assertEquals(area.getMeasuredWidth() / 2, place.width);

        opens("Park", UserParkFragment.class);
        opens("Pay a fine", PayTicketMenuFragment.class);
        opens("Occupation", OcupationFragment.class);
        opens("History", HistoryFragment.class);
        opens("Replace the card", RechargePerTransactionInfoFragment.class);
        // No parking is stored, so leaving is refused with a toast and the app stays on the menu.
        app.tapText("Leave parking");
        menuShown();
        assertEquals(app.context.getString(R.string.error_plate_no_rights_unparking), app.toast());
    }

    @Test
    public void theParkingClockCountsDownOnTheCityTime() throws Exception {
        // The phone's own UTC offset in seconds, for example 3600 for UTC+1; the city is then set
        // to 3 hours more, "+04:00".
        int phoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        app.server.service().data.city.timeZone = ZoneOffset.ofTotalSeconds(phoneOffset + 3 * 3600).getId();
        DBModelParking parking = new DBModelParking();
        parking.user = AppDriver.USER;
        parking.plate = "1234ABC";
        parking.tariffId = "1";
        parking.zoneId = "1";
        parking.zoneDescription = "";
        parking.parkingDetails = "{}";
        // Against the phone's clock the end is 270 minutes away, but against the city's clock, 3
        // hours ahead, it is 90 minutes away; the assertion expects 90.
        parking.startDate = DateTime.now().plusHours(3);
        parking.insertedDate = DateTime.now();
        parking.endDate = parking.startDate.plusMinutes(90);
        OpenDatabaseHelper.getHelper(app.context).getParkingDAO().create(parking);

        app.signIn();

        // The clock shows whole minutes, so 89 is also accepted in case a minute passes before the
        // view is read.
        app.waitFor("the parking clock", () -> app.view(R.id.parking_time).getVisibility() == View.VISIBLE
                && app.text(R.id.parking_time).matches("(89|90)'"));
    }
}
