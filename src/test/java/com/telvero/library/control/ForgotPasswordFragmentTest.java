/*
 * Covers the forgotten-password screen reached from sign-in. An empty field is refused on the
 * spot. A known email returns to sign-in with a check-your-mail toast, and an unknown one shows a
 * failure and stays.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.telvero.library.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** The forgotten-password screen the sign-in screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Every test starts on this screen, reached by tapping the link on the sign-in screen.
     */
    @Before
    public void setUp() throws Exception {
        app.launch();
        app.waitFor(UserLoginFragment.class);
        app.tap(R.id.text_forgot_password);
        app.waitFor(ForgotPasswordFragment.class);
    }

    @Test
    public void aKnownEmailIsToldToCheckItsMailAndGoesBackToSignIn() {
        app.tap(R.id.btn_restore);
        EditText email = app.view(R.id.fp_edit_email);
        // Tapping restore with the field empty sets the empty-parameter error on the field itself.
        assertEquals(app.context.getString(R.string.ul_error_empty_request_parameter), email.getError().toString());

        app.type(R.id.fp_edit_email, AppDriver.USER);
        app.tap(R.id.btn_restore);

        app.waitFor(UserLoginFragment.class);
        assertEquals(app.context.getString(R.string.ul_check_email), app.toast());
    }

    @Test
    public void anUnknownEmailFailsAndStays() {
        app.type(R.id.fp_edit_email, "nobody@example.com");
        app.tap(R.id.btn_restore);

        // The failure shows only as a toast, so the wait polls until one appears.
        app.waitFor("the answer", () -> app.toast() != null);
        assertEquals(app.context.getString(R.string.ul_error_fail), app.toast());
        // The app stays on this screen instead of returning to sign-in.
        assertEquals("ForgotPasswordFragment", app.fragmentName());
    }
}
