/*
 * Feeds push data messages to a CloudMessagingService built by Robolectric and reads the
 * notifications it posts. Each message carries a parking bundle from ParkingDetails.getBundle plus
 * a type and a message text. The tests check which types post a notification and what it shows.
 * They also check which screen its content intent opens: for the signed-in user's city, for
 * another city, and after signing in with saved credentials.
 */
package com.telvero.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvero.library.R;
import com.telvero.library.control.HomeActivity;
import com.telvero.library.control.MainMenuFragment;
import com.telvero.library.control.UserParkSummaryIncreaseFragment;
import com.telvero.library.model.ParkingDetails;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stub.host.AppDriver;

/** Push messages about parkings: which types notify, and the screen a tapped one opens (fines: PayFineFromNotificationTest). */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The system notification manager, whose shadow lists what each push posted.
     */
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Pushes a data message of the type about the user's 15-minute parking in zone 1 of the city; returns the notifications it posted. */
    private List<Notification> push(String type, String city) {
        // Clearing first makes the returned list hold only this push's notifications.
        manager.cancelAll();
        Bundle data = ParkingDetails.getBundle("1234ABC", "1", "1", "100012171226", 25, 25, 25, 0, 0, 0, "EUR", 15, 0, 0, 25,
                "101512171226", "Short stay", city);
        Intent push = new Intent().putExtras(data).putExtra(CloudMessagingService.PARAM_TYPE, type).putExtra("message", "Parking 1234ABC");
        // create and startCommand run the service's start path with the push intent as the data
        // message.
        Robolectric.buildService(CloudMessagingService.class, push).create().startCommand(0, 1);
        return shadowOf(manager).getAllNotifications();
    }

    private Intent tapped(Notification notification) {
        // The intent that the notification's content PendingIntent would launch when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aParkingPushOpensTheParkingOfTheUsersCityOnly() throws Exception {
        // A parking push for city 300002 opens nothing within a second and the main menu stays.
        // The same push for 300001, the signed-in user's city here, opens that parking's summary.
        app.signIn();
        ((HomeActivity) app.activity).onNewIntent(tapped(push("2", "300002").get(0)));
        app.idleFor(Duration.ofSeconds(1));
        assertTrue(app.fragment() instanceof MainMenuFragment);

        // The notification's text is the push's message extra, and its small icon is the park
        // notification drawable.
        Notification notification = push("2", "300001").get(0);
        assertEquals("Parking 1234ABC", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_park_notification, notification.getSmallIcon().getResId());
        ((HomeActivity) app.activity).onNewIntent(tapped(notification));
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertTrue(app.texts().containsAll(List.of("1234ABC", "Short stay")));
    }

    @Test
    public void onlyFineAndParkingTypesPostANotification() {
        // Types 1 to 4 post one notification each; 0, 5, 9 and a non-numeric type post none.
        String[] types = {"0", "1", "2", "3", "4", "5", "9", "x"};
        int[] posted = {0, 1, 1, 1, 1, 0, 0, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals("type " + types[i], posted[i], push(types[i], "300001").size());
        }
    }

    @Test
    public void aPushTappedWhileSignedOutSignsInWithTheSavedCredentialsFirst() {
        // The first launch ticks the save-password option before signing in; launching again
        // leaves the app signed out, as the assertion checks.
        app.launch();
        app.tap(R.id.layout_save_password);
        app.signIn();
        app.launch();
        assertFalse(SessionManager.isSignedIn());

        // Tapping a parking push while signed out first signs in with the saved login and then
        // opens that parking's summary.
        app.launch(tapped(push("3", "300001").get(0)));

        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertTrue(SessionManager.isSignedIn());
        assertTrue(app.texts().contains("1234ABC"));
    }
}
