/*
 * Parks on Main Street, then fires the expiry alarm that the parking scheduled and checks what
 * ParkingExpireReceiver does. It posts a notification naming the plate with the park icon. It
 * plays the expiry sound from its static SoundPool once loading completes. Its content intent
 * opens the parking's summary in HomeActivity.
 */
package com.telvero.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;

import com.telvero.library.R;
import com.telvero.library.control.HomeActivity;
import com.telvero.library.control.UserParkSummaryIncreaseFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import stub.host.AppDriver;

/** The parking's expiry alarm: the notification with its sound, and the parking it opens. */
@RunWith(RobolectricTestRunner.class)
public class ParkingExpireReceiverTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void theExpiryAlarmWarnsWithASoundAndItsNotificationOpensTheParking() throws Exception {
        app.signIn();
        app.park(43.2570, -2.9370, 0);
        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm after parking is the expiry alarm, whose PendingIntent targets
        // ParkingExpireReceiver.
        ShadowAlarmManager.ScheduledAlarm expiry = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(ParkingExpireReceiver.class.getName(), shadowOf(expiry.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(alarms).fireAlarm(expiry);
        // Idling the main looper lets the receiver's work run and post the notification.
        app.idle();

        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("1234ABC"));
        assertEquals(R.drawable.ic_park_notification, notification.getSmallIcon().getResId());
        // soundPool is a static field, so reflection reads it with a null receiver. Robolectric's
        // SoundPool reports a finished load only after notifyResourceLoaded, and the sound is
        // asserted as played after that.
        Field pool = ParkingExpireReceiver.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        shadowOf((SoundPool) pool.get(null)).notifyResourceLoaded(R.raw.parking_expire_notification, true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.parking_expire_notification));

        ((HomeActivity) app.activity).onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        app.waitFor(UserParkSummaryIncreaseFragment.class);
        assertTrue(app.texts().contains("1234ABC"));
    }
}
