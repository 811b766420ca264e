/*
 * Covers HomeActivity's session edges. Signing out from the drawer must clear the bottom bar and
 * keep only the user name for the next sign-in. A notification intent received while signed out
 * must wait for sign-in and then open its own screen.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.host.AppDriver;

/** Signing out from the drawer, and a notification opened while signed out. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivitySessionTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void signingOutFromTheDrawerReturnsToSignInWithTheBottomBarCleared() {
        app.signIn();
        // Waiting for the balance first means the empty text after sign-out is a real clearing,
        // not a bar that never loaded.
        app.waitFor("the balance", () -> app.text(R.id.balance).length() > 0);

        app.choose(R.id.left_drawer, 5);

        app.waitFor(UserLoginFragment.class);
        assertFalse(SessionManager.isSignedIn());
        assertEquals(View.GONE, app.view(R.id.bottom_bar).getVisibility());
        assertEquals("", app.text(R.id.balance));
        // The user name stays filled after sign-out while the password is emptied.
        assertEquals(AppDriver.USER, app.text(R.id.edit_user_name));
        assertEquals("", app.text(R.id.edit_password));
    }

    @Test
    public void aNotificationOpenedWhileSignedOutShowsItsScreenAfterSigningIn() throws Exception {
        // The extras carry the notification type, the city and the fine; the app is launched while
        // signed out, so sign-in comes first.
        app.launch(new Intent(app.context, HomeActivity.class).setAction("notification")
                .putExtra("type", "1").putExtra(HomeActivity.EXTRA_CITY_ID, "300001").putExtra("f", "1000011"));
        app.waitFor(UserLoginFragment.class);
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);

        app.waitFor(TicketSummaryFragment.class);
        // Idling a second and checking again confirms that nothing navigates away from the ticket
        // screen after it first appears.
        app.idleFor(Duration.ofSeconds(1));
        assertTrue(app.fragment() instanceof TicketSummaryFragment);
        assertTrue(app.texts().contains("1000011"));
    }
}
