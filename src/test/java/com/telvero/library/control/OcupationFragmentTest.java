/*
 * Drives the street occupation map with a simulated GPS fix and the stub server's sections,
 * checking the info panel for the section under the camera and the fill colour of each section's
 * polygon. openOccupation places the device inside a section before opening the screen, so the
 * panel has a section to show. map() gets the screen's GoogleMap so tests can move the camera or
 * read the polygons. The other tests cover a point off the streets, a section the server no longer
 * lists, coming back from another screen, and a server reply that arrives after the screen has
 * closed.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.host.AppDriver;
import stub.server.CityData;

/** The street occupation map: sections coloured by how full they are, and the section under the camera. */
@RunWith(RobolectricTestRunner.class)
public class OcupationFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** The device reports a fix at the point, as its GPS would. */
    private void locate(double lat, double lon) {
        // A GPS fix 10 m accurate with the current time, so it is taken as fresh.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Feeds the fix through the shadow location manager, and idle lets the app's listeners
        // run.
        shadowOf((LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        app.idle();
    }

    private GoogleMap map(OcupationFragment screen) {
        // A one-element array lets the callback hand the map out of the lambda; idle runs the
        // callback before the read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        app.idle();
        return map[0];
    }

    private OcupationFragment openOccupation() {
        // This point lies in section 11, the one whose occupation the first test checks.
        locate(43.257, -2.937);
        app.tapText("Occupation");
        OcupationFragment screen = app.waitFor(OcupationFragment.class);
        app.waitFor("the section's occupation", () -> app.view(R.id.textview_occupation_percentage).isShown());
        return screen;
    }

    @Test
    public void theSectionUnderTheCameraShowsItsOccupationAndSectionsTakeTheirLevelColour() {
        // Section 11 gets room for two cars, and section 12 gets none.
        app.server.service().data.section(11).capacity = 2;
        app.server.service().data.section(12).capacity = 0;
        app.signIn();
        // One parking in section 11 gives 1 of 2 places taken, which is shown as 50%.
        app.parkOnServer("1234ABC", 1, 1, 11, 15);

        OcupationFragment screen = openOccupation();
        assertEquals("50%", app.text(R.id.textview_occupation_percentage));
        assertEquals("Blue zone A", app.text(R.id.textview_occupation_zone));
        assertEquals("Main Street", app.text(R.id.textview_occupation_street));
        assertEquals("1 / 2", app.text(R.id.textview_occupation_places));

        List<Integer> colours = new ArrayList<>();
        for (Polygon polygon : map(screen).getPolygons()) {
            colours.add(polygon.getFillColor());
        }
        // Eight sections in all: the two whose capacity changed each take their own colour, and
        // the six others share one.
        assertEquals(8, colours.size());
        assertEquals(1, colours.stream().filter(c -> c == 0xFFFFC107).count());
        assertEquals(1, colours.stream().filter(c -> c == 0xFFF44336).count());
        assertEquals(6, colours.stream().filter(c -> c == 0xFF4CAF50).count());
    }

    @Test
    public void theInfoFollowsTheCameraAndHidesOffTheStreets() {
        app.signIn();
        GoogleMap map = map(openOccupation());

        // This point is off every street, so the panel hides.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(43.255, -2.931)).zoom(18).build()));
        app.idle();
        assertFalse(app.view(R.id.textview_occupation_street).isShown());

        // This point lies on River Road, which has no parkings: 0 of 15 places taken, 0%.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(43.253, -2.931)).zoom(18).build()));
        app.idle();
        assertEquals(Arrays.asList("Green zone B", "River Road", "0 / 15", "0%"), Arrays.asList(app.text(R.id.textview_occupation_zone),
                app.text(R.id.textview_occupation_street), app.text(R.id.textview_occupation_places), app.text(R.id.textview_occupation_percentage)));
    }

    @Test
    public void aSectionMissingFromTheOccupationShowsNoInfo() {
        app.signIn();
        CityData data = app.server.service().data;
        // With section 11 gone from the server, the fix falls in no known section and the panel
        // stays hidden.
        data.sections.remove(data.section(11));
        locate(43.257, -2.937);
        app.tapText("Occupation");
        app.waitFor(OcupationFragment.class);

        app.waitFor("the map", () -> app.view(R.id.mapview).isShown());
        assertFalse(app.view(R.id.textview_occupation_percentage).isShown());
    }

    @Test
    public void theMapShowsAgainOnReturnFromAnotherScreen() {
        app.signIn();
        openOccupation();
        app.tap(R.id.icon_information_notification);
        app.waitFor(NotificationsFragment.class);

        // Back from the notifications must show the map and the panel again, not leave them blank.
        app.back();
        app.waitFor(OcupationFragment.class);
        app.waitFor("the section's occupation", () -> app.view(R.id.textview_occupation_percentage).isShown());
        assertTrue(app.view(R.id.mapview).isShown());
    }

    @Test
    public void aReplyAfterLeavingOpensNoLocationSettings() throws Exception {
        app.signIn();
        // With location off, a reply that arrives while the screen is open could lead to the
        // location settings.
        app.setLocationEnabled(false);
        app.tapText("Occupation");
        app.waitFor(OcupationFragment.class);
        synchronized (app.server.service()) { // the server answers once the screen is gone
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map is set up and the occupation asked for
            app.back();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The server's lock is released here, so its reply arrives after the screen has already
        // been left.
        app.idleFor(Duration.ofSeconds(1));
        assertEquals("MainMenuFragment", app.fragmentName());
        Intent started;
        // Drains every activity that was started; none may be the location settings screen.
        while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
            assertNotEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        }
    }
}
