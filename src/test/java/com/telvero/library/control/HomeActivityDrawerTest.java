/*
 * Checks HomeActivity's navigation drawer: its six rows and what each one opens. The first test
 * builds the activity directly and inspects the adapter's rows. The others sign in through the
 * driver, open the drawer with the main menu's button while drawing frames so that it slides open,
 * and choose entries by position. Entry 4 starts an outside activity for rating, falling back to a
 * web page when nothing handles the market link, and entry 5 signs out.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityDrawerTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void slideMenuListsTheSixEntriesWithTitleAndIcon() {
        // Built without the driver, since only the drawer's adapter is inspected and no sign-in is
        // needed.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);

        ListAdapter adapter = drawer.getAdapter();
        assertEquals(6, titles.length);
        assertEquals(6, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convert view makes the adapter build a fresh row for each position.
            View row = adapter.getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.drawer_item_title)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.drawer_item_icon)).getDrawable());
        }
    }

    /** Opens the drawer with the main menu's button and chooses an entry. */
    private void choose(int entry) {
        app.waitFor(MainMenuFragment.class);
        app.tap(R.id.logout);
        DrawerLayout drawer = app.view(R.id.drawer_layout);
        View window = app.activity.getWindow().getDecorView();
        // One bitmap sized to the window, reused by every poll below as the surface the decor view
        // draws into.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // the drawer slides in as frames are drawn, which the host does not do by itself
        app.waitFor("the open drawer", () -> {
            window.draw(frame);
            return drawer.isDrawerOpen(app.view(R.id.slide_menu));
        });
        // Chooses by position in the drawer list, which follows the same order as the titles
        // array.
        app.choose(R.id.left_drawer, entry);
    }

    @Test
    public void theMenuButtonOpensTheDrawerWhoseEntriesOpenTheirScreens() {
        // a pay-per-use user with a card: the card entry replaces it on the city's card page
        CityData.User user = app.server.service().data.users.get(0);
        user.subscriptionType = 2;
        user.paymeth = 6;
        app.signIn();

        // Entries 0 to 3 each open a screen, and back must return to the main menu before the next
        // choice.
        choose(0);
        app.waitFor(UserSettingsMyAccountFragment.class);
        app.back();
        choose(1);
        app.waitFor(RechargePerTransactionInfoFragment.class);
        app.back();
        choose(2);
        app.waitFor(HistoryFragment.class);
        app.back();
        choose(3);
        app.waitFor(ParkingProofsFragment.class);
        app.back();
        choose(4);
        // The rating entry opens no screen, so the data of the started activity is checked
        // instead.
        Intent rate = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.context.getPackageName(), rate.getDataString());
        // No back is needed here, since the rating entry left the main menu showing.
        choose(5);
        app.waitFor(UserLoginFragment.class);
        // Entry 5 signs out and returns to sign-in.
        assertFalse(SessionManager.isSignedIn());
    }

    @Test
    public void withoutAMarketAppTheRatingOpensTheWebPage() {
        app.signIn();
        // The web address used as the fallback; a browser is registered for exactly this intent.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.context.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves throws, as the
        // market link does here, so the app must fall back to the web page.
        shadowOf(app.activity.getApplication()).checkActivities(true);

        choose(4);

        assertEquals(web.getDataString(), shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
