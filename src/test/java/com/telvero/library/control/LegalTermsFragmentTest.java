/*
 * Checks the terms screen that a sign-in reaches while the user has not accepted the current
 * terms. setUp clears the user's acceptance and signs in through the form, which leaves the
 * session closed. The tests then either accept the terms or go back.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

/** The legal terms a sign-in shows while the user has not accepted the current ones. */
@RunWith(RobolectricTestRunner.class)
public class LegalTermsFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData.User user;

    @Before
    public void setUp() throws Exception {
        user = app.server.service().data.users.get(0);
        // With no accepted version on the server, sign-in stops at the terms instead of opening
        // the session.
        user.legalTermsAccepted = null;
        app.launch();
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor(LegalTermsFragment.class);
        // The session stays closed until the terms are accepted.
        assertFalse(SessionManager.isSignedIn());
    }

    @Test
    public void acceptingSignsInAndRecordsTheTerms() {
        app.tap(R.id.btn_accept);

        app.waitFor(MainMenuFragment.class);
        assertTrue(SessionManager.isSignedIn());
        // Accepting records on the server exactly the city's current terms version.
        assertEquals(app.server.service().data.city.legalTermsVersion, user.legalTermsAccepted);
    }

    @Test
    public void backLeavesThemUnacceptedAndSignedOut() {
        app.tap(R.id.btn_back);

        app.waitFor(UserLoginFragment.class);
        assertFalse(SessionManager.isSignedIn());
        // Going back records nothing and leaves the session closed.
        assertNull(user.legalTermsAccepted);
    }
}
