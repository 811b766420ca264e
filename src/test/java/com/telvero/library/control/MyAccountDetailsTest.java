/*
 * Edits the signed-in user's account details through the settings screens and checks the stub
 * server's user record, the app's cached user info, and what the next sign-in returns. Every test
 * signs in first; the openDetails and openScreen helpers navigate from the main menu to the
 * details screen or one of its edit screens. Refused input is checked by its toast text, and the
 * test then waits out the toast so the next message can show. user() reads the server's side of
 * the data and userData() reads the app's cached copy, so tests can compare the two.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stub.host.AppDriver;
import stub.server.CityData;

/** My account → account details: the user info refresh, phone, e-mail, password and billing address. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountDetailsTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signIn();
    }

    @Test
    public void theDetailsFetchTheUserInfoAgainOnceTheCachedCopyIsOld() throws Exception {
        // The phone is changed on the server only, so the app's cached copy is out of date.
        user().phone = "611000111";
        app.idleFor(Duration.ofMillis(1100)); // the sign-in's copy lasts seextime = 1 s
        openDetails();
        // Opening the details makes the app fetch the user info again; the wait passes once the
        // cached copy carries the new number.
        app.waitFor("the fetched user info", () -> "611000111".equals(userData().userPhone));
        app.tap(R.id.menu_modify_phone);
        assertEquals("611000111", app.text(R.id.editText_mobile_number));
    }

    @Test
    public void aNewMobileNumberIsStoredAndTheNextSignInHasIt() {
        openScreen(R.id.menu_modify_phone, UserSettingsModifyPhoneFragment.class);
        // Position 1 of the country spinner is the entry stored as country code 72.
        app.choose(R.id.spinner_area_code, 1);
        app.type(R.id.editText_mobile_number, "622333444");
        app.tap(R.id.btn_confirm);
        app.waitFor(UserSettingsMyAccountInfoFragment.class);
        assertEquals("622333444", user().phone);
        assertEquals(72, user().ccode); // France's id in res/xml/collections.xml
        // A new sign-in loads the user info again, proving the new number comes from the server
        // and not from the screen.
        signOutAndIn(AppDriver.USER, AppDriver.PASSWORD);
        assertEquals("622333444", userData().userPhone);
        assertEquals(72, userData().userPhoneCountryCode);
    }

    @Test
    public void thePhoneScreenListsEachCountryOnceAndAnEmptyNumberKeepsTheFocus() {
        openScreen(R.id.menu_modify_phone, UserSettingsModifyPhoneFragment.class);
        Spinner countries = app.view(R.id.spinner_area_code);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) items.add(countries.getItemAtPosition(i).toString());
        // The spinner would hold duplicate labels if the set of labels were smaller than the list.
        assertEquals(items.size(), new HashSet<>(items).size());

        // The field is emptied and unfocused; confirming must put the focus back on it and send
        // nothing, so the server keeps the number it was seeded with.
        app.type(R.id.editText_mobile_number, "");
        app.view(R.id.editText_mobile_number).clearFocus();
        assertFalse(app.view(R.id.editText_mobile_number).hasFocus());
        app.tap(R.id.btn_confirm);
        assertTrue(app.view(R.id.editText_mobile_number).hasFocus());
        assertEquals("600111222", user().phone);
    }

    @Test
    public void aNewEmailIsStoredAndTheNextSignInUsesIt() {
        openScreen(R.id.menu_modify_email, UserSettingsModifyEmailFragment.class);
        assertEquals(AppDriver.USER, app.text(R.id.editText_email));
        // The address is typed in mixed case with a trailing space; it must still match the
        // lowercase confirmation and is stored trimmed and lowercase.
        app.type(R.id.editText_email, "New.Driver@example.com ");
        app.type(R.id.editText_email_confirmation, "new.driver@example.com");
        app.tap(R.id.btn_confirm);
        app.waitFor(UserSettingsMyAccountInfoFragment.class);
        assertEquals("new.driver@example.com", user().email);
        signOutAndIn("new.driver@example.com", AppDriver.PASSWORD);
        assertEquals("new.driver@example.com", SessionManager.session().userName);
    }

    @Test
    public void emptyMismatchedAndMalformedEmailsShowTheirMessages() {
        openScreen(R.id.menu_modify_email, UserSettingsModifyEmailFragment.class);
        // Each refusal is tried on the same screen: both fields empty, two different addresses,
        // and an address with no "@".
        assertEmailRefused("", "", "Please type the e-mail address twice.");
        assertEmailRefused("a@example.com", "b@example.com", "The e-mail addresses do not match.");
        assertEmailRefused("driver.example.com", "driver.example.com", app.context.getString(R.string.urs_error_email));
        assertEquals(AppDriver.USER, user().email);
    }

    @Test
    public void aNewPasswordIsStoredAndTheNextSignInUsesIt() {
        openScreen(R.id.menu_modify_password, UserSettingsModifyPasswordFragment.class);
        // Current password, new password, then its confirmation; typePasswords also taps confirm.
        typePasswords(AppDriver.PASSWORD, "secret99", "secret99");
        app.waitFor(UserSettingsMyAccountInfoFragment.class);
        assertEquals("secret99", user().password);
        signOutAndIn(AppDriver.USER, "secret99");
        assertTrue(SessionManager.isSignedIn());
    }

    @Test
    public void aWrongCurrentPasswordAShortOneAndAMismatchShowTheirMessages() {
        openScreen(R.id.menu_modify_password, UserSettingsModifyPasswordFragment.class);
        // Refused cases in turn: a current password that is not the user's, a four-character new
        // one, and a confirmation that differs.
        assertPasswordRefused("parking2", "secret99", "secret99", "The current password is wrong.");
        assertPasswordRefused(AppDriver.PASSWORD, "abcd", "abcd", "The new password is too short.");
        assertPasswordRefused(AppDriver.PASSWORD, "secret99", "secret98", "The new passwords do not match.");
        assertEquals(AppDriver.PASSWORD, user().password);
    }

    @Test
    public void theBillingAddressIsStoredThoughItsEntryStaysHidden() {
        openDetails();
        // The details screen hides the billing address entry, so the test opens the edit screen
        // through the activity directly.
        assertEquals(View.GONE, app.view(R.id.menu_modify_address).getVisibility());
        ((HomeActivity) app.activity).switchFragment(new UserSettingsModifyBillingAddressFragment());
        app.waitFor(UserSettingsModifyBillingAddressFragment.class);
        assertEquals("Sample Driver", app.text(R.id.editText_company));
        app.type(R.id.editText_company, "Driver Ltd");
        app.type(R.id.editText_address_city, "Other Town");
        app.tap(R.id.btn_confirm);
        app.waitFor(UserSettingsMyAccountInfoFragment.class);
        CityData.User user = user();
        // Only the company and the city were typed; the other four fields keep the server's
        // values, which shows the screen sends the whole address.
        assertEquals("Driver Ltd|Main Street|12|48001|Other Town|12345678Z", String.join("|", user.coname, user.coaddr,
                user.coaddrno, user.coaddrpcode, user.coaddrcity, user.coaddrvat));
        assertEquals("Driver Ltd", userData().companyName);
    }

    /**
     * Types both addresses and confirms, then checks the toast and that the screen did not close.
     */
    private void assertEmailRefused(String email, String confirmation, String message) {
        app.type(R.id.editText_email, email);
        app.type(R.id.editText_email_confirmation, confirmation);
        app.tap(R.id.btn_confirm);
        assertEquals(message, app.toast());
        assertEquals("UserSettingsModifyEmailFragment", app.fragmentName());
        // Waits out the toast so the next refusal's message is not dropped.
        toastTimeOver();
    }

    /**
     * Same pattern as assertEmailRefused, for the three password fields.
     */
    private void assertPasswordRefused(String current, String password, String confirmation, String message) {
        typePasswords(current, password, confirmation);
        assertEquals(message, app.toast());
        assertEquals("UserSettingsModifyPasswordFragment", app.fragmentName());
        toastTimeOver();
    }

    private void typePasswords(String current, String password, String confirmation) {
        app.type(R.id.editText_password_current, current);
        app.type(R.id.editText_password_new, password);
        app.type(R.id.editText_password_confirmation, confirmation);
        app.tap(R.id.btn_confirm);
    }

    /** The app's toast takes no new message for 3.5 s. */
    private void toastTimeOver() {
        // Four seconds is longer than the 3.5 s during which the toast takes no new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** From the main menu: the drawer (opened by the menu's logout button), its first entry, then the account details. */
    private void openDetails() {
        app.tap(R.id.logout);
        app.choose(R.id.left_drawer, 0);
        app.waitFor(UserSettingsMyAccountFragment.class);
        app.tap(R.id.menu_account_info);
        app.waitFor(UserSettingsMyAccountInfoFragment.class);
    }

    /**
     * Opens the details, taps the given entry, and waits for its screen.
     */
    private void openScreen(int entry, Class<? extends androidx.fragment.app.Fragment> screen) {
        openDetails();
        app.tap(entry);
        app.waitFor(screen);
    }

    /** Signs out from the drawer's last entry and in again. */
    private void signOutAndIn(String user, String password) {
        // The logout button is on the main menu, so the test returns there before opening the
        // drawer.
        app.tap(R.id.btn_menu);
        app.waitFor(MainMenuFragment.class);
        app.tap(R.id.logout);
        app.choose(R.id.left_drawer, 5);
        app.waitFor(UserLoginFragment.class);
        app.signIn(user, password);
    }

    /**
     * The first user in the stub server's data, that is, the user the tests sign in as.
     */
    private CityData.User user() {
        return app.server.service().data.users.get(0);
    }

    /**
     * The app's cached user info, the copy the screens read.
     */
    private static UserInfo.UserData userData() {
        return UserModel.single().getUserInfo().getUserData();
    }
}
