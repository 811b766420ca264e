/*
 * Checks a card payment held for a 3-D Secure check while paying a fine. payAFine sets the stub
 * server's city gateway, the first user's subscription type and payment method, and makes the
 * gateway ask for the check, then signs in and pays the first fine until the card-check screen
 * shows. Each test then completes the check in the browser, with or without the gateway's
 * approval, and reads the fine's paid flag on the server.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telvero.library.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;
import stub.server.PaymentGateway;

/** A pay-per-use user's card payment in a Redsys city, held for a 3-D Secure check, through a fine payment. */
@RunWith(RobolectricTestRunner.class)
public class ThreeDSecureTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData.Fine fine;
    private PaymentGateway gateway;

    @Before
    public void payAFine() throws Exception {
        CityData data = app.server.service().data;
        // The provider, type and method values are set as the server keeps them.
        data.city.gateway.addProperty("ccprovider", "8");
        data.users.get(0).subscriptionType = 2;
        data.users.get(0).paymeth = 6;
        fine = data.fines.get(0);
        gateway = app.server.service().gateway;
        // The gateway holds the payment for a check instead of settling it at once.
        gateway.threeDSecure = true;
        app.signIn();
        app.tapText(app.context.getString(R.string.ticket_cancel));
        app.waitFor(PayTicketMenuFragment.class);
        app.tap(R.id.fine_number);
        app.waitFor(TicketNumberFragment.class);
        app.type(R.id.if_et_input, fine.number);
        app.tap(R.id.btn_confirm);
        app.waitFor(TicketSummaryFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(RedsysCallFragment.class);
        assertEquals("Check your card", app.text(R.id.card_title));
    }

    @Test
    public void thePaymentIsSentAgainWithTheCheckAndGoesThrough() throws Exception {
        // Approval is set before the check, so the resent payment settles.
        gateway.approve = true;
        app.payInBrowser();
        // Done only when the app is back on the summary and the receipt button shows.
        app.waitFor("the receipt", () -> app.fragment() instanceof TicketSummaryFragment
                && app.view(R.id.btn_receipt).getVisibility() == View.VISIBLE);
        assertEquals(app.context.getString(R.string.ticket_success), app.text(R.id.ticket_title));
        assertTrue(fine.paid);
    }

    @Test
    public void aFailedCheckIsToldAndTheFineStaysUnpaid() throws Exception {
        // Approval is left unset, so the check fails with the gateway's message.
        app.payInBrowser();
        app.waitFor("the gateway's message", () -> "The card could not be validated.".equals(app.toast()));
        app.waitFor(TicketSummaryFragment.class);
        assertFalse(fine.paid);
    }
}
