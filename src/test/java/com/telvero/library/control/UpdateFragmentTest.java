/*
 * Checks the update screen shown when the server advertises a newer app version. setUp sets the
 * latest version to 9.0 so every sign-in reaches it, and submitSignIn types the credentials and
 * stops on that screen. Skipping an optional update records the skipped version and finishes the
 * sign-in; a minimum version of 9.0 makes the update mandatory, hides skip and sends the user to
 * the market page.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

/** The update screen a sign-in shows when the server has a newer version of the app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData.City city;

    @Before
    public void setUp() throws Exception {
        city = app.server.service().data.city;
        city.latestAppVersion = "9.0";
    }

    private void submitSignIn() {
        app.launch();
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor(UpdateFragment.class);
    }

    @Test
    public void skippingAnOptionalUpdateRecordsTheVersionAndSignsIn() {
        submitSignIn();
        // The screen shows the server's market message for the city.
        assertEquals(city.marketMessage, app.text(R.id.update_message));

        app.tap(R.id.btn_skip);

        app.waitFor(MainMenuFragment.class);
        assertTrue(SessionManager.isSignedIn());
        // The skipped version is compared in the form the user model makes from "9.0".
        assertEquals(UserModel.single().getAppVersion("9.0"), UserModel.single().getSkipVersion());
    }

    @Test
    public void aMandatoryUpdateOffersOnlyTheMarket() {
        city.minAppVersion = "9.0";
        submitSignIn();
        // With a mandatory update there is no way on but the market.
        assertEquals(View.GONE, app.view(R.id.btn_skip).getVisibility());

        app.tap(R.id.btn_update);

        // Update opens the city's market URL as a view intent.
        Intent market = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(city.marketUrl, market.getDataString());
    }
}
