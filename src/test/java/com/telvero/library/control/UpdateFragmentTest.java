package com.telvero.library.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The update screen as UserLoginFragment shows it: the login reply (result -42 or -43) as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {

    private static final String REPLY = "{\"r\":-43,\"SessionID\":\"S-77\",\"urlmarket\":\"https://market.test/app\","
            + "\"urlmarketvers\":\"2.1.0\",\"urlmarketmsg\":{\"msg\":[\"Version 2.1 is out\"]}}";

    private HomeActivity showUpdateScreen(UpdateFragment.LayoutModification modification) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UserLoginInformationSaver.getInstance().saveUserData("ana", "secret");
        activity.switchFragment(new UpdateFragment(modification, REPLY));
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void skippingAnOptionalUpdateRecordsTheVersionAndSignsIn() {
        HomeActivity activity = showUpdateScreen(UpdateFragment.LayoutModification.UPDATE_WITHOUT_MANDATORY);
        assertEquals("Version 2.1 is out", ((TextView) activity.findViewById(R.id.update_message)).getText().toString());

        activity.findViewById(R.id.btn_skip).performClick();

        assertEquals(UserModel.single().getAppVersion("2.1.0"), UserModel.single().getSkipVersion());
        assertTrue(SessionManager.isSignedIn());
        assertEquals("S-77", SessionManager.session().sessionId);
        assertEquals("ana", SessionManager.session().userName);
    }

    @Test
    public void aMandatoryUpdateOffersOnlyTheMarket() {
        HomeActivity activity = showUpdateScreen(UpdateFragment.LayoutModification.UPDATE_WITH_MANDATORY);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());

        activity.findViewById(R.id.btn_update).performClick();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://market.test/app", market.getDataString());
    }
}
