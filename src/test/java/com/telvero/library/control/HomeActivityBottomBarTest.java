/*
 * Checks the bottom bar after sign-in and again after the periodic refresh. The test edits the
 * server's data directly. It then runs UpdateInfoService by hand with the intent the activity
 * started and advances the main looper by the service's rate. The bar's balance, time balance and
 * envelope icon must then follow the new data.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.host.AppDriver;
import stub.server.CityData;

/** The bottom bar: the user's balance and the envelope of unread messages. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityBottomBarTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Drawables loaded from one resource share a constant state, so comparing the states tells
     * which resource the envelope shows even though the instances differ.
     */
    private boolean envelopeShows(int drawable) {
        ImageView envelope = app.view(R.id.icon_information_notification);
        return envelope.getDrawable().getConstantState() == app.activity.getDrawable(drawable).getConstantState();
    }

    @Test
    public void theBarShowsTheBalanceAndUnreadMessagesAndFollowsTheRefresh() {
        app.signIn();
        // The user's 6000-cent balance shows as 60.00 €, with the time balance icon still hidden.
        assertEquals("60.00 €", app.text(R.id.balance));
        assertEquals(View.INVISIBLE, app.view(R.id.time_balance_icon).getVisibility());
        assertTrue(envelopeShows(R.drawable.ic_envelop_on));

        // meanwhile the balance changed and the fine was paid elsewhere
        CityData data = app.server.service().data;
        data.users.get(0).balance = 2500;
        data.users.get(0).timeBalance = 45;
        data.fines.get(0).paid = true;
        Intent started;
        // Skips other started services until it finds UpdateInfoService's intent.
        do {
            started = shadowOf(app.activity).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UpdateInfoService.class.getName()));
        // Robolectric records started services without running them, so the service is built and
        // started here with that same intent.
        Robolectric.buildService(UpdateInfoService.class, started).create().startCommand(0, 1);
        // Advancing the main looper by the refresh rate lets the service's scheduled update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UpdateInfoService.UPDATE_INFO_RATE));

        // The 2500 cents now show as 25.00 €.
        app.waitFor("the refreshed balance", () -> app.text(R.id.balance).equals("25.00 €"));
        assertNotEquals("", app.text(R.id.time_balance));
        assertEquals(View.VISIBLE, app.view(R.id.time_balance_icon).getVisibility());
        assertTrue(envelopeShows(R.drawable.ic_envelop_off));
    }
}
