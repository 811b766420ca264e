/*
 * Checks the screen the app shows when location services are off. Where the city leaves location
 * optional, cancel goes on to sign-in. Where the city makes it mandatory, cancel is disabled and
 * the update button opens the system location settings until location is back on.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.Spinner;

import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** The screen shown while the device's location services are off. */
@RunWith(RobolectricTestRunner.class)
public class GPSDisabledFargmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void withLocationOffTheUserMayGoOnWhenTheCityLeavesItOptional() {
        // Location is off before launch, so the app goes straight to this screen.
        app.setLocationEnabled(false);
        app.launch();
        app.waitFor(GPSDisabledFargment.class);

        app.tap(R.id.btn_cancel);

        app.waitFor(UserLoginFragment.class);
    }

    @Test
    public void mandatoryLocationLeavesNoWayOnUntilItIsTurnedOn() {
        app.server.service().data.city.gpsMandatory = true;
        app.launch();
        Spinner cities = app.view(R.id.sp_city);
        // Waiting for the cities makes sure the server's city data has arrived before location is
        // turned off.
        app.waitFor("the server's cities", () -> cities.getCount() > 0);
        app.setLocationEnabled(false);
        // Leaving and returning makes the app check location again on resume.
        app.leaveAndReturn();
        app.waitFor(GPSDisabledFargment.class);
        assertFalse(app.view(R.id.btn_cancel).isEnabled());

        app.tap(R.id.btn_update);
        // Only the settings intent's action is checked, because the settings screen itself does
        // not run here.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        app.setLocationEnabled(true);
        app.leaveAndReturn();

        app.waitFor(UserLoginFragment.class);
    }
}
