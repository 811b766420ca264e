/*
 * Drives the account screens to set the parking-end alarm and to delete the account, checking the
 * result in the app's configuration, in the envelope icon and in the stub server's users. Every
 * test starts signed in with no fines on the server, so any lit envelope is caused by the stored
 * parking alone. The restart test stops and starts the app, then signs in again, so the stored
 * alarm choice has to outlive the process.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.Spinner;

import com.telvero.library.R;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** My account: the parking-end alarm and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountAlarmAndDeletionTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.server.service().data.fines.clear(); // no unread fine messages: only parkings count
        // Signs in after the fines are cleared, so the first count of notifications already sees
        // none.
        app.signIn();
    }

    @Test
    public void theChosenAlarmMinutesDecideWhenAParkingCountsAsEndingSoon() throws Exception {
        DBModelParking parking = new DBModelParking(); // a parking the app recorded, ending in 10 min
        parking.user = AppDriver.USER;
        parking.tariffId = parking.zoneId = "1";
        parking.parkingDetails = parking.zoneDescription = "";
        parking.plate = "1234ABC";
        parking.startDate = parking.insertedDate = DateTime.now();
        parking.endDate = DateTime.now().plusMinutes(10);
        OpenDatabaseHelper.getHelper(app.activity).getParkingDAO().create(parking);

        openAlarm();
        // Spinner position 2 is the entry that the next assertion reads back as 15 minutes.
        app.choose(R.id.spinner_alert_time, 2);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserSettingsMyAccountFragment.class);
        assertEquals(15, AppConfigurationManager.getInstance().getConfiguration().getLocalParkingExpireNotificationMinutes());
        ImageView envelope = app.view(R.id.icon_information_notification);
        // The parking ends in 10 minutes, which is within the 15 chosen, so the envelope lights
        // once the notification count runs again.
        app.waitFor("the notification count's next pass", () -> shadowOf(envelope.getDrawable()).getCreatedFromResId() == R.drawable.ic_envelop_on);
    }

    @Test
    public void theChosenAlarmWinsOverTheCityDefaultAfterARestart() throws Exception {
        openAlarm();
        // Before any choice the spinner shows the default, "5".
        assertEquals("5", ((Spinner) app.view(R.id.spinner_alert_time)).getSelectedItem());
        // Position 1, which after the restart reads back as "10".
        app.choose(R.id.spinner_alert_time, 1);
        app.tap(R.id.btn_confirm);
        app.waitFor(UserSettingsMyAccountFragment.class);
        app.stop();
        app.start(); // as a new process: the sign-in's city query builds the configuration again
        app.signIn();
        // The configuration is rebuilt from the sign-in's city query, so the test waits until it
        // carries the stored 10 and not the city default.
        app.waitFor("the configuration built with the stored choice",
                () -> AppConfigurationManager.getInstance().getConfiguration().getLocalParkingExpireNotificationMinutes() == 10);
        openAlarm();
        assertEquals("10", ((Spinner) app.view(R.id.spinner_alert_time)).getSelectedItem());
    }

    @Test
    public void deletingTheAccountSignsOutAndTheUserCanNoLongerSignIn() {
        openMyAccount();
        // The delete entry opens a confirmation screen; accepting it signs out and removes the
        // user from the server.
        app.tap(R.id.menu_remove_account);
        app.waitFor(DeleteUserAccountFragment.class);
        app.tap(R.id.btn_accept);
        app.waitFor(UserLoginFragment.class);
        assertFalse(SessionManager.isSignedIn());
        assertTrue(app.server.service().data.users.isEmpty());

        // The same credentials are tried again; the server no longer has the user, so a toast
        // appears and the login screen stays.
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor("the refusal", () -> app.toast() != null);
        assertFalse(SessionManager.isSignedIn());
        assertEquals("UserLoginFragment", app.fragmentName());
    }

    /**
     * From the main menu, the logout button opens the drawer, and its first entry is My account.
     */
    private void openMyAccount() {
        app.tap(R.id.logout);
        app.choose(R.id.left_drawer, 0);
        app.waitFor(UserSettingsMyAccountFragment.class);
    }

    /**
     * Opens My account first, then its parking-end alarm entry.
     */
    private void openAlarm() {
        openMyAccount();
        app.tap(R.id.menu_parking_end_alarm);
        app.waitFor(UserSettingsParkingEndAlarmFragment.class);
    }
}
