/*
 * Covers two ways of reaching a fine's summary: the in-app notifications list and a fine push that
 * becomes a system notification. setUp signs in, and the stub server supplies one message for fine
 * 1000011. Paying from the list must also empty the user's message list, and the push must lead to
 * the same summary screen.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telvero.library.R;
import com.telvero.library.utils.CloudMessagingService;
import com.telvero.privatelib.api.model.UserModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** Opening a fine to pay from the notifications list or from a fine push. */
@RunWith(RobolectricTestRunner.class)
public class PayFineFromNotificationTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signIn();
    }

    @Test
    public void aFineInTheNotificationsIsPaidAndLeavesTheList() {
        app.tap(R.id.icon_information_notification);
        app.waitFor(NotificationsFragment.class);
        ListView list = app.view(R.id.list_notifications);
        // The adapter is filled after the screen opens, so the test waits until it exists and
        // holds exactly one row.
        app.waitFor("the fine's notification", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Choosing the only row opens that fine's summary.
        app.choose(R.id.list_notifications, 0);

        app.waitFor(TicketSummaryFragment.class);
        assertEquals("1000011", app.text(R.id.fine_number));
        app.tap(R.id.btn_confirm);
        app.waitFor("the receipt", () -> app.view(R.id.btn_receipt).getVisibility() == View.VISIBLE);
        // After payment the user's messages are empty, so the fine's notice leaves the list.
        assertTrue(UserModel.single().getUserInfo().getUserMessages().isEmpty());
    }

    @Test
    public void aFinePushOpensTheFine() {
        // The push carries a type, the fine number under "f", the city id and the message text.
        Intent push = new Intent().putExtra(CloudMessagingService.PARAM_TYPE, "1").putExtra("f", "1000011")
                .putExtra(HomeActivity.EXTRA_CITY_ID, "300001").putExtra("message", "You have a fine");
        // Creating the service and delivering one start command posts the notification; the first
        // posted one is used.
        Robolectric.buildService(CloudMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // HomeActivity is singleTop and on top: the tapped notification reaches it as a new intent.
        ((HomeActivity) app.activity).onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());

        // The fine from the push shows with its summary visible.
        app.waitFor(TicketSummaryFragment.class);
        assertEquals("1000011", app.text(R.id.fine_number));
        assertEquals(View.VISIBLE, app.view(R.id.lt_summary).getVisibility());
    }
}
