/*
 * Checks the step between sign-in and the main menu that fetches the street-sections data. A
 * normal sign-in must leave the unpacked text file, no downloaded archive, and as many streets
 * loaded as the server holds. When the server cannot build the package, the prerequisites screen
 * must stay and show the server error.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.host.AppDriver;

/** The street-sections map data a sign-in fetches before the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PrerequisitesFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void theSignInFetchesUnpacksAndLoadsTheMapDataBeforeTheMainMenu() {
        app.signIn();

        File files = app.context.getFilesDir();
        assertTrue(new File(files, "streetssections.txt").exists());
        // The archive is gone after unpacking; only the extracted file remains.
        assertFalse(new File(files, "mapdata.zip").exists());
        assertEquals(app.server.service().data.streets.size(), UserParkFragment.getStreetList().size());
    }

    @Test
    public void aFailedDownloadShowsTheServerError() {
        app.server.service().data.streets = null; // the server cannot build the package
        // Sign-in is done step by step so the test can stop on the prerequisites screen that the
        // failure keeps open.
        app.launch();
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor(PrerequisitesFragment.class);

        // The error icon, the server error text and a hidden progress bar together mark the
        // failure.
        app.waitFor("the error icon", () -> app.view(R.id.iv_prerequisites_error).getVisibility() == View.VISIBLE);
        assertEquals(app.context.getString(R.string.error_server), app.text(R.id.text_prerequisite));
        assertEquals(View.GONE, app.view(R.id.progress_prerequisites).getVisibility());
    }
}
