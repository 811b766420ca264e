/*
 * Checks HomeActivity's start. The launcher opens sign-in with language and city pickers. Closing
 * the activity ends the one timer thread it starts. A signed-in user has the session set and
 * UpdateInfoService started.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Spinner;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stub.host.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void theLauncherOpensTheSignInScreenWithLanguageAndCity() {
        // launch returns the activity that the launcher intent started.
        assertTrue(app.launch() instanceof HomeActivity);
        app.waitFor(UserLoginFragment.class);
        assertTrue(app.view(R.id.sp_lang) instanceof Spinner);
        Spinner cities = app.view(R.id.sp_city);
        // The city list comes from the server, so the spinner fills after a wait rather than at
        // once.
        app.waitFor("the server's cities", () -> cities.getCount() > 0);
    }

    @Test
    public void closingTheAppStopsItsNotificationTimer() throws Exception {
        // Threads alive before setup are excluded, so only timers the activity starts are counted;
        // java.util.Timer names its threads "Timer-" followed by a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)).collect(Collectors.toList());
        assertEquals(1, timers.size());

        // Runs pause, stop and destroy in order, then waits up to five seconds for the timer
        // thread to end.
        home.pause().stop().destroy();
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void theReadyUserSignsInToTheMainMenu() {
        app.signIn();
        assertTrue(SessionManager.isSignedIn());
        assertEquals(AppDriver.USER, SessionManager.session().userName);
        // Signing in started UpdateInfoService, found among the services the application recorded.
        assertTrue(shadowOf((Application) app.context).getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent().getClassName().equals(UpdateInfoService.class.getName())));
    }
}
