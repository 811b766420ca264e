/*
 * Checks the parking proofs screen, which turns a chosen date range into a report URL for the
 * system download manager. Each test signs in and opens the screen from the drawer's fourth entry;
 * pick sets one date through the real date picker dialog. The tests then read the shadow download
 * manager to see whether one request was made, and which URI it carries, or whether none was made
 * because the dates were refused.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stub.host.AppDriver;

/** The parking proofs: the report of the parkings between two dates, downloaded by the system. */
@RunWith(RobolectricTestRunner.class)
public class ParkingProofsFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Collects the download requests the screen hands to the system.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        downloads = shadowOf((DownloadManager) app.context.getSystemService(Context.DOWNLOAD_SERVICE));
        app.signIn();
        // Drawer entry 3 is the proofs screen.
        app.choose(R.id.left_drawer, 3);
        app.waitFor(ParkingProofsFragment.class);
    }

    private void pick(int field, LocalDate date) {
        app.tap(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run from 1 to 12 and the picker's from 0 to 11, so March, which is 3, is
        // passed as 2.
        picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    @Test
    public void theReportOfTheChosenDatesIsDownloaded() {
        LocalDate today = LocalDate.now();
        pick(R.id.date_from, today.minusDays(7));
        app.tap(R.id.btn_confirm);

        assertEquals(1, downloads.getRequestCount());
        // The end is left at its default, today; both dates appear as yyyyMMdd, followed by the
        // session id and the language parameter.
        assertEquals(UserModel.single().getUserInfo().parkingsReportURL + "date_ini=" + today.minusDays(7).toString("yyyyMMdd")
                        + "&date_end=" + today.toString("yyyyMMdd") + "&mose_session=" + SessionManager.session().sessionId + "&lang_id=2",
                shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void todayPickedAsTheEndOfTheOpeningRangeIsAccepted() {
        // Today picked as the end, on a range that was just opened, must still count as a valid
        // end.
        pick(R.id.date_to, LocalDate.now());
        app.tap(R.id.btn_confirm);

        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void aStartAfterTheEndIsRefused() {
        // Tomorrow as the start lies after the default end of today, so a toast appears and no
        // download starts.
        pick(R.id.date_from, LocalDate.now().plusDays(1));
        app.tap(R.id.btn_confirm);

        assertEquals(app.context.getString(R.string.proofs_message_bad_date), app.toast());
        assertEquals(0, downloads.getRequestCount());
    }
}
