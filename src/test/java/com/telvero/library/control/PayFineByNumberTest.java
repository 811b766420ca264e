/*
 * Drives the app through paying a parking fine by typing its number, against a stub server, and
 * checks the screens, the local operation store and both the app's and the server's copy of the
 * balance. setUp signs in and walks to the number-entry screen, so every test starts there. query
 * types digits and waits for the summary screen; pay confirms and waits until the receipt button
 * shows. The city field is the server's own city record, and tests change it before querying so
 * the summary is built from the changed fees and layout.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;

import com.telvero.library.R;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.host.AppDriver;
import stub.server.CityData;

/** Paying a parking fine by its number, from the main menu's fine option. */
@RunWith(RobolectricTestRunner.class)
public class PayFineByNumberTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData.City city;

    @Before
    public void setUp() throws Exception {
        // Held so tests can change the city's fee and layout; each change is made before query, so
        // the summary built by the next query reflects it.
        city = app.server.service().data.city;
        app.signIn();
        // The main menu's entry is found by its label text, the ticket_cancel string, rather than
        // by a view id.
        app.tapText(app.context.getString(R.string.ticket_cancel));
        app.waitFor(PayTicketMenuFragment.class);
        app.tap(R.id.fine_number);
        app.waitFor(TicketNumberFragment.class);
    }

    private void query(String digits) {
        app.type(R.id.if_et_input, digits);
        app.tap(R.id.btn_confirm);
        app.waitFor(TicketSummaryFragment.class);
    }

    private void pay() {
        app.tap(R.id.btn_confirm);
        // pay counts as done only once the receipt button is visible; the label names what the
        // wait was for.
        app.waitFor("the receipt", () -> app.view(R.id.btn_receipt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFineIsPaidByItsNumber() throws Exception {
        query("1000011");
        assertEquals("1000011", app.text(R.id.fine_number));
        assertEquals("1234ABC", app.text(R.id.license));
        assertEquals(String.format("%.2f \u20ac", 40.0), app.text(R.id.amount));
        // Counted before paying, so the check after pay proves exactly one new operation row,
        // whatever rows sign-in already stored.
        long stored = OpenDatabaseHelper.getHelper(app.context).getOperationDAO().countOf();

        pay();

        assertEquals(app.context.getString(R.string.ticket_success), app.text(R.id.ticket_title));
        // Both balances are in cents and start at 6000: the 40.00 € fine leaves 6000 - 4000 =
        // 2000, in the app's cached user and in the server's record alike.
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());
        assertEquals(2000, app.server.service().data.users.get(0).balance);
        assertEquals(stored + 1, OpenDatabaseHelper.getHelper(app.context).getOperationDAO().countOf());
    }

    @Test
    public void theReceiptButtonDownloadsTheFineReceipt() throws Exception {
        query("1000011");
        pay();

        app.tap(R.id.btn_receipt);

        DownloadManager downloads = (DownloadManager) app.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping the receipt queues exactly one download request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        // The URL is the user's receipt URL followed by tck_id=, and it must carry the current
        // session id.
        assertTrue(url, url.startsWith(UserModel.single().getUserInfo().parkingFinePaymentReceiptURL + "tck_id="));
        assertTrue(url, url.contains("&mose_session=" + SessionManager.session().sessionId));
        // The URL is really fetched, and the served receipt must name the fine.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Fine: 1000011"));
        }
    }

    @Test
    public void theFieldKeepsDigitsWithItsDashAndRefusesAShorterNumber() {
        // Letters and the space are dropped and seven digits are kept; the dash ends up before the
        // last digit, not where it was typed.
        app.type(R.id.if_et_input, "10a00-01 1");
        assertEquals("100001-1", app.text(R.id.if_et_input));

        // Six digits are too few: the confirm tap shows the empty-number toast and the entry
        // screen stays.
        app.type(R.id.if_et_input, "123456");
        app.tap(R.id.btn_confirm);

        assertEquals(app.context.getString(R.string.tkeys_error_empty_fine_number), app.toast());
        assertTrue(app.fragment() instanceof TicketNumberFragment);
    }

    @Test
    public void aFineThatCannotBePaidShowsWhy() {
        // Each row holds a number and the name of the string resource with the expected error; a
        // 15-digit number is also reported as not found.
        String[][] cases = {{"1000099", "pt_summary_error_fine_number_not_found"},
                {"123456789012345", "pt_summary_error_fine_number_not_found"},
                {"1000022", "pt_summary_error_fine_number_already_paid"},
                {"1000033", "pt_summary_error_fine_type_is_not_payable"},
                {"1000044", "pt_summary_error_payment_period_has_expired"}};
        for (String[] c : cases) {
            query(c[0]);
            // The table holds resource names, so each is turned into an id before its text is
            // compared.
            int message = app.context.getResources().getIdentifier(c[1], "string", app.context.getPackageName());
            assertEquals(app.context.getString(message), app.text(R.id.text_error));
            // An error hides both the confirm button and the summary block, so nothing can be
            // paid.
            assertEquals(View.GONE, app.view(R.id.btn_confirm).getVisibility());
            assertEquals(View.GONE, app.view(R.id.lt_summary).getVisibility());
            // Going back to the entry screen lets the next case type into a fresh field.
            app.back();
            app.waitFor(TicketNumberFragment.class);
        }
    }

    @Test
    public void feeLayoutsShowTheFeesAndChargeTheTotal() {
        // A fee of 150 cents shows as 1.50 €; with VAT 0.32 the total is 40.00 + 1.50 + 0.32 =
        // 41.82 €.
        city.serviceFee = 150;
        city.layout = 1;
        query("1000011");
        assertEquals(String.format("%.2f \u20ac", 1.5), app.text(R.id.service_amount));
        assertEquals(String.format("%.2f \u20ac", 0.32), app.text(R.id.vat_amount));
        assertEquals(String.format("%.2f \u20ac", 41.82), app.text(R.id.amount));

        app.back();
        // Layout 2 hides the service block and folds the fee into the rate (40.00 + 1.50 = 41.50
        // €), while the total stays 41.82 €.
        city.layout = 2;
        query("1000011");
        assertEquals(View.GONE, app.view(R.id.service_block).getVisibility());
        assertEquals(String.format("%.2f \u20ac", 41.5), app.text(R.id.rate_amount));
        assertEquals(String.format("%.2f \u20ac", 41.82), app.text(R.id.amount));

        pay();
        // Paying the 41.82 € total takes 4182 cents from the 6000 starting balance.
        assertEquals(6000 - 4182, UserModel.single().getUserInfo().getBalance());
    }
}
