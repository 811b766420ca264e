/*
 * Drives the park flow end to end through AppDriver against the stub server's CityData. Each test
 * edits that data before opening the park screen, so the app reads the changed zones, tariffs,
 * plates or options. A zone is reached by moving the map, by street and number, or through the
 * zone list. The flow then runs from confirm through refund warning, tariff choice, time, summary
 * and receipt. Assertions cover visible texts, the user's server balance in cents, the stored
 * DBModelParking, the expiry alarm and the widget broadcast.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.services.DesktopWidgetUpdaterBroadcastReceiver;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.privatelib.api.manager.SessionManager;

import org.joda.time.Minutes;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;

import stub.host.AppDriver;
import stub.server.CityData;

/** Starting a parking from the main menu's Park button: zone, tariff, time, summary, confirm, receipt. */
@RunWith(RobolectricTestRunner.class)
public class UserParkFragmentTest {

    /** Zone B away from the streets: its one selectable tariff is Long stay, not refunded. */
    private static final double[] ZONE_B = {43.2550, -2.9300};
    /** Main Street in zone A: its street section has the Short stay tariff. */
    private static final double[] MAIN_STREET_A = {43.2570, -2.9370};
    /** Church Street's second half in zone A: Short stay, with Residents offered beside it. */
    private static final double[] CHURCH_STREET_NORTH = {43.2580, -2.9360};
    /** Zone A away from the streets. */
    private static final double[] ZONE_A = {43.2550, -2.9385};
    /** North of the city: in no zone. */
    private static final double[] NO_ZONE = {43.2700, -2.9300};

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The stub server's live city data; whatever a test changes here before openPark is what the
     * app receives on its next requests.
     */
    private CityData data;
    /**
     * The first stub user; its balance and plates are the ones the signed-in app works with, as
     * the balance and plate assertions below show.
     */
    private CityData.User user;

    @Before
    public void setUp() throws Exception {
        data = app.server.service().data;
        user = data.users.get(0);
    }

    /**
     * Signs in and taps the main menu's parking entry, leaving the app on UserParkFragment.
     */
    private void openPark() {
        app.signIn();
        app.tapText(app.context.getString(R.string.uld_menu_parking));
    }

    /**
     * Confirm counts as ready only once it is visible and no request is pending; checking
     * visibility alone could tap it before the zone's tariff lookup has answered.
     */
    private void waitForConfirm() {
        app.waitFor("the zone and tariff", () -> app.view(R.id.btn_confirm).getVisibility() == View.VISIBLE && !app.busy());
    }

    /** The park screen's map (the maps stand-in), its camera moved by hand. */
    private GoogleMap map() {
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda, and the wait blocks until that callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) app.fragment().getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        app.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private void drag(GoogleMap map, double[] point) {
        // Moves the camera straight to the point at zoom 18; idling the main looper afterwards
        // lets the work posted by the camera move run before the next step.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(point[0], point[1])).zoom(18).build()));
        app.idle();
    }

    /**
     * Step 1 of the time bar on zone B's Long stay costs 0.80 €. Paying it takes 80 cents from the
     * balance, 6000 before paying as the expiry test shows, leaving 5920, which the receipt shows
     * as 59.20 €.
     */
    @Test
    public void aParkingOnTheMapIsPaidAndStored() {
        // Tariff 2 is zone B's Long stay here; capping it at 60 minutes makes the stored parking
        // run exactly those 60 minutes.
        data.tariff(2).max = 60;
        openPark();
        app.moveMap(ZONE_B[0], ZONE_B[1]);
        assertEquals("Green zone B", app.text(R.id.zone_value));
        assertEquals("Long stay", app.text(R.id.tariff_value));
        app.tap(R.id.btn_confirm);
        // Long stay is not refunded, so confirm passes through the refund warning before the time
        // screen.
        app.waitFor(RefundWarningFragment.class);
        app.tap(R.id.btn_continue);
        app.waitFor(UserParkTimeFragment.class);
        ((SeekBar) app.view(R.id.time_bar)).setProgress(1);
        assertEquals("0.80 €", app.text(R.id.amount));

        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertEquals("0.80 €", app.text(R.id.total_amount));
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkReceiptFragment.class);

        assertEquals(5920, user.balance);
        assertTrue(app.texts().contains("59.20 €"));
        // The second argument matches the stored zone id, as getByPlate is used with zone "10" in
        // DAOParkingTest.
        DBModelParking parking = OpenDatabaseHelper.getHelper(app.context).getParkingDAO().getByPlate("1234ABC", "2");
        assertEquals(60, Minutes.minutesBetween(parking.startDate, parking.endDate).getMinutes());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expiry alarm is set five minutes before the parking's end and its PendingIntent
        // targets ParkingExpireReceiver.
        assertEquals(parking.endDate.minusMinutes(5).getMillis(), alarm.triggerAtTime);
        assertEquals(ParkingExpireReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent widget = null;
        // Keeps the last broadcast with the expiration action; if none was sent, widget stays null
        // and the assertion below fails with a NullPointerException.
        for (Intent sent : shadowOf((Application) app.context).getBroadcastIntents()) {
            if (UserParkSummaryIncreaseFragment.INTENT_ACTION_PARKING_EXPIRATION.equals(sent.getAction())) widget = sent;
        }
        assertEquals(DesktopWidgetUpdaterBroadcastReceiver.class.getName(), widget.getComponent().getClassName());
        assertEquals("1234ABC", widget.getStringExtra(UserParkSummaryIncreaseFragment.EXTRA_PLATE));
    }

    /**
     * Church Street's section offers Residents beside Short stay, so confirm opens the additional
     * tariff list. The list must be rebuilt with both entries in order after leaving the screen
     * and coming back. Residents at step 1 costs 0.10 €, leaving 5990 of the 6000 cents.
     */
    @Test
    public void anAdditionalTariffOfTheSectionIsChosenAndPaidAtItsPrice() {
        openPark();
        app.moveMap(CHURCH_STREET_NORTH[0], CHURCH_STREET_NORTH[1]);
        waitForConfirm();
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkAdditionalTariffSelectionFragment.class);
        app.leaveAndReturn();
        assertEquals(Arrays.asList("Short stay", "Residents"), app.texts().subList(1, 3));
        app.tapText("Residents");
        app.waitFor(UserParkTimeFragment.class);
        ((SeekBar) app.view(R.id.time_bar)).setProgress(1);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkReceiptFragment.class);

        assertEquals("0.10 €", app.text(R.id.total_amount));
        assertEquals(5990, user.balance);
    }

    /**
     * After a parking on Main Street, the receipt button queues a DownloadManager request whose
     * URL carries the operation id and the current session id. Only the prefix is checked, so
     * further query parameters may follow.
     */
    @Test
    public void theReceiptButtonDownloadsTheOperationsReceipt() {
        app.signIn();
        app.park(MAIN_STREET_A[0], MAIN_STREET_A[1], 0);
        app.tap(R.id.btn_receipt);
        DownloadManager downloads = (DownloadManager) app.context.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        assertTrue(url, url.startsWith(app.server.baseUrl() + "receipt/parking?oper_id=1001&mose_session="
                + SessionManager.session().sessionId));
    }

    /**
     * The location screen resolves a street and building number to its section: the fourth street
     * in the spinner, index 3, with number 30 gives Blue zone A's Short stay. The DONE editor
     * action is sent as the keyboard would send it, before confirm.
     */
    @Test
    public void aStreetAndNumberGiveTheZoneAndTariffOfTheirSection() {
        openPark();
        app.tap(R.id.select_zone);
        app.waitFor(UserParkLocationFragment.class);
        Spinner streets = app.view(R.id.spinner);
        // The spinner fills from the server asynchronously; choosing index 3 before it holds more
        // than one entry would fail.
        app.waitFor("the streets", () -> streets.getCount() > 1);
        app.choose(R.id.spinner, 3);
        app.type(R.id.editText_building_number, "30");
        ((EditText) app.view(R.id.editText_building_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.tap(R.id.btn_confirm);

        app.waitFor(UserParkFragment.class);
        app.waitFor("the section's tariff", () -> "Short stay".equals(app.text(R.id.tariff_value)) && !app.busy());
        assertEquals("Blue zone A", app.text(R.id.zone_value));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void theStreetSearchResultsAreSizedByTheScreensDensity() {
        openPark();
        app.tap(R.id.select_zone);
        app.waitFor(UserParkLocationFragment.class);
        // Opening the search field and focusing it gives the drop-down its first height; the
        // search action then doubles it.
        app.tap(R.id.button_search);
        AutoCompleteTextView search = app.view(R.id.autoCompleteTextView);
        search.requestFocus();
        assertEquals(225, search.getDropDownHeight()); // 150 at density 1.5
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(450, search.getDropDownHeight()); // 300 at density 1.5
    }

    @Test
    public void aSectorFromTheZoneListTakesAPickedTariff() {
        // Sector C1 has a part of its own, so its row in zone C's list is a parent row.
        CityData.Zone west = data.zone(31), quay = new CityData.Zone();
        // The subzone gets its own id and description and borrows C1's polygon, becoming C1's only
        // child.
        quay.id = 311;
        quay.desc = "West quay C1a";
        quay.polygon = west.polygon;
        west.subzones = Arrays.asList(quay);
        openPark();
        app.setLocation(ZONE_B[0], ZONE_B[1]);
        app.tap(R.id.select_zone);
        app.waitFor(UserParkLocationFragment.class);
        app.tap(R.id.menu_select_zone);
        app.waitFor(UserParkZoneSelectionFragment.class);
        // Row 2 of the top-level list is zone C, which lists its sectors in the same view; row 1
        // of that sector list is Harbour east C2, which returns to the park screen with that
        // sector as the zone.
        app.choose(R.id.zone_list, 2);
        app.waitFor("the sectors of zone C", () -> app.texts().contains("Harbour east C2"));
        assertTrue(app.texts().contains("Harbour west C1"));
        app.choose(R.id.zone_list, 1);
        app.waitFor(UserParkFragment.class);
        String choose = app.context.getString(R.string.park_select_tariff);
        // Harbour east C2 comes back with the choose-a-tariff prompt in the tariff field; waiting
        // for it and for no pending request keeps the zone assertion from racing the lookup.
        app.waitFor("the zone's tariffs", () -> choose.equals(app.text(R.id.tariff_value)) && !app.busy());
        assertEquals("Harbour east C2", app.text(R.id.zone_value));

        // Picking Long stay from the tariff list enables confirm, which then shows the refund
        // warning as it does for zone B.
        app.tap(R.id.select_tariff);
        app.waitFor(UserParkTariffSelectionFragment.class);
        app.tapText("Long stay");
        app.waitFor(UserParkFragment.class);
        waitForConfirm();
        assertEquals("Long stay", app.text(R.id.tariff_value));
        app.tap(R.id.btn_confirm);
        app.waitFor(RefundWarningFragment.class);
    }

    /**
     * With parkbymapen set to 1 and zone 2 removed from tariff 2's zones, zone B is still found
     * but has no selectable tariff, so confirm only toasts the choose-a-tariff text.
     */
    @Test
    public void aZoneWithoutASelectableTariffAsksForOneOnConfirm() {
        data.city.options.addProperty("parkbymapen", 1);
        data.tariff(2).zones.remove(Integer.valueOf(2));
        openPark();
        app.setLocation(ZONE_B[0], ZONE_B[1]);
        waitForConfirm();
        app.tap(R.id.btn_confirm);
        assertEquals(app.context.getString(R.string.park_select_tariff), app.toast());
    }

    @Test
    public void aTariffLookupOnceTheMapLeftEveryZoneIsDropped() {
        // A first pass from zone A to no zone is waited out so the app is idle. The timed pass
        // then gives the zone A lookup a second of main-looper time before the map leaves every
        // zone. The reply arriving after the last drag must leave confirm gone.
        openPark();
        app.moveMap(ZONE_B[0], ZONE_B[1]);
        GoogleMap map = map();
        drag(map, ZONE_A);
        drag(map, NO_ZONE);
        app.waitFor("the lookup", () -> !app.busy());
        drag(map, ZONE_B);
        drag(map, ZONE_A);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drag(map, NO_ZONE);
        app.waitFor("the reply", () -> !app.busy());
        assertEquals(View.GONE, app.view(R.id.btn_confirm).getVisibility());
    }

    /**
     * With no plates the plate field shows its prompt, and confirm stops at a toast with the
     * upsps_title text.
     */
    @Test
    public void withoutAPlateTheParkingAsksForOne() {
        user.plates.clear();
        openPark();
        app.moveMap(ZONE_B[0], ZONE_B[1]);
        assertEquals(app.context.getString(R.string.park_select_plate), app.text(R.id.plate_value));
        app.tap(R.id.btn_confirm);
        assertEquals(app.context.getString(R.string.upsps_title), app.toast());
    }

    /**
     * Giving the user the plate of the first meter ticket makes confirm open
     * CrossExtensionErrorFragment instead of the time screen.
     */
    @Test
    public void aPlateParkedAtAMeterCannotBeParkedAgain() {
        user.plates.set(0, data.meterTickets.get(0).plate);
        openPark();
        app.moveMap(ZONE_B[0], ZONE_B[1]);
        app.tap(R.id.btn_confirm);
        app.waitFor(CrossExtensionErrorFragment.class);
    }

    /**
     * Tariff 1's first rule price changes on the server after the summary has quoted it. Confirm
     * then shows the expired-operation dialog, the balance stays at 6000 cents, and the dialog's
     * button1 returns to the park screen.
     */
    @Test
    public void aPriceChangedSinceTheQuoteExpiresTheConfirmation() {
        openPark();
        app.moveMap(MAIN_STREET_A[0], MAIN_STREET_A[1]);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkTimeFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        data.tariff(1).rules.get(0).price = 30;
        app.tap(R.id.btn_confirm);
        app.waitFor("the expiry dialog", () -> app.texts().contains(app.context.getString(R.string.error_operation_expired)));
        assertEquals(6000, user.balance);

        app.tap(android.R.id.button1);
        app.waitFor(UserParkFragment.class);
    }

    /**
     * With parkbymapen on and an empty zone list, the zone selection screen still opens, with zero
     * rows.
     */
    @Test
    public void aCityWithAnEmptyZoneListOffersNoZoneToChoose() {
        data.city.options.addProperty("parkbymapen", 1);
        data.zones.clear();
        openPark();
        app.tap(R.id.select_zone);
        app.waitFor(UserParkLocationFragment.class);
        app.tap(R.id.menu_select_zone);
        app.waitFor(UserParkZoneSelectionFragment.class);
        assertEquals(0, ((android.widget.ListView) app.view(R.id.zone_list)).getCount());
    }
}
