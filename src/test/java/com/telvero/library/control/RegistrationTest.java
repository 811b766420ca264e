/*
 * Drives the sign-up form against the stub server and checks where it leads. openForm waits for
 * the server's options, seen as the terms text becoming visible; submit fills the five fields and
 * taps continue. setOptions writes subscription types and payment methods into the city data
 * before the form opens, and these decide whether the subscription-type and payment-method screens
 * appear. The server's user list, which starts with one user, shows whether an account was created
 * and with what values.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.telvero.library.R;
import com.telvero.privatelib.api.manager.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stub.host.AppDriver;
import stub.server.CityData;

/** Registering a new user from the sign-in screen, choosing how to pay, and the terms links. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String EMAIL = "new@example.com";
    private static final String PASSWORD = "secret1";

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData data;

    @Before
    public void setUp() throws Exception {
        data = app.server.service().data;
    }

    /** Opens the form from the sign-in screen and waits for the server's options (the terms text shows). */
    private void openForm() {
        app.launch();
        app.waitFor(UserLoginFragment.class);
        app.tap(R.id.create_new_user);
        app.waitFor(QuickBasicUserInformationFragment.class);
        app.waitFor("the options", () -> app.view(R.id.legal_terms_info).getVisibility() == View.VISIBLE);
    }

    private void submit(String email, String confirmEmail, String password, String confirmPassword, String phone) {
        app.type(R.id.et_email, email);
        app.type(R.id.et_confirm_email, confirmEmail);
        app.type(R.id.et_password, password);
        app.type(R.id.et_confirm_password, confirmPassword);
        app.type(R.id.et_mobile_phone, phone);
        app.tap(R.id.btn_continue);
    }

    /**
     * Linear search of the server's users by e-mail; null when none matches.
     */
    private CityData.User serverUser(String email) {
        for (CityData.User user : data.users) if (user.email.equals(email)) return user;
        return null;
    }

    /**
     * Both values are parsed from JSON text, the first added to the city's options under
     * subscription_type, the second replacing the payment methods.
     */
    private void setOptions(String subscriptionTypes, String paymentMethods) {
        data.city.options.add("subscription_type", JsonParser.parseString(subscriptionTypes));
        data.city.paymentMethods = JsonParser.parseString(paymentMethods).getAsJsonObject();
    }

    @Test
    public void aNewUserRegistersAndSignsInFromAccountCreated() {
        // Only type 1, marked "1", and no payment methods, so continuing goes straight to the
        // account-created screen.
        setOptions("{\"st\":[{\"@id\":1,\"#text\":\"1\"}]}", "{\"st\":[]}");
        openForm();
        submit(EMAIL, EMAIL, PASSWORD, PASSWORD, "600999888");

        app.waitFor(AccountCreatedFragment.class);
        assertEquals(EMAIL, app.text(R.id.user_name));
        // The phone typed on the form reaches the server's record.
        assertEquals("600999888", serverUser(EMAIL).phone);

        // Signing in from the account-created screen opens the sign-in form filled with the new
        // credentials.
        app.tap(R.id.btn_login);
        app.waitFor(UserLoginFragment.class);
        assertEquals(EMAIL, app.text(R.id.edit_user_name));
        assertEquals(PASSWORD, app.text(R.id.edit_password));
        app.tap(R.id.btn_login);
        // The terms accepted on the form are not asked again.
        app.waitFor(MainMenuFragment.class);
        assertEquals(EMAIL, SessionManager.session().userName);
    }

    @Test
    public void aNewUserChoosesPrepaymentAndPaysLater() {
        // Two types are marked "1"; type 1 lists methods 1 and 0, type 2 lists method 1, so the
        // user first picks a type, then a method.
        setOptions("{\"st\":[{\"@id\":1,\"#text\":\"1\"},{\"@id\":2,\"#text\":\"1\"}]}",
                "{\"st\":[{\"@id\":1,\"pm\":[{\"@id\":1,\"#text\":\"1\"},{\"@id\":0,\"#text\":\"1\"}]},{\"@id\":2,\"pm\":[{\"@id\":1,\"#text\":\"1\"}]}]}");
        openForm();
        submit(EMAIL, EMAIL, PASSWORD, PASSWORD, "");

        app.waitFor(SubscriptionTypeFragment.class);
        assertEquals(View.VISIBLE, app.view(R.id.btn_pertransaction).getVisibility());
        app.tap(R.id.btn_prepayment);
        app.waitFor(PaymentMethodFragment.class);
        assertEquals(View.VISIBLE, app.view(R.id.btn_paymeth_bank_card).getVisibility());
        // Putting payment off still completes the registration.
        app.tap(R.id.btn_paymeth_do_it_later);

        app.waitFor(AccountCreatedFragment.class);
        assertEquals(EMAIL, app.text(R.id.user_name));
    }

    @Test
    public void theTermsLinksOpenTheServersPages() {
        openForm();
        TextView terms = app.view(R.id.legal_terms_info);
        // The first two clickable spans in the terms text are taken as the legal-terms and
        // conditions links, in that order.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        String[] titles = {"Legal terms", "Conditions of use"};
        String[] urls = {app.server.baseUrl() + "legal/terms", app.server.baseUrl() + "legal/conditions"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(terms);
            app.waitFor(WebViewFragment.class);
            assertEquals(titles[i], app.text(R.id.webview_screen_name));
            assertEquals(urls[i], shadowOf((WebView) app.view(R.id.webview)).getLastLoadedUrl());
            app.tap(R.id.btn_back);
            app.waitFor(QuickBasicUserInformationFragment.class);
            // The view is fetched again after returning, so the next click goes to the view now on
            // screen.
            terms = app.view(R.id.legal_terms_info);
        }
    }

    @Test
    public void theFormMarksEachWrongFieldAndSendsNothing() {
        openForm();
        // Each row gives the four typed values, the id name of the field that must carry the error
        // and the error text; a too-short password is marked on the confirm field.
        String[][] cases = {
                {"new@example", "new@example", PASSWORD, PASSWORD, "et_email", "This is not a valid e-mail address."},
                {EMAIL, "other@example.com", PASSWORD, PASSWORD, "et_confirm_email", "The e-mail addresses do not match."},
                {EMAIL, EMAIL, PASSWORD, "secret2", "et_confirm_password", "The passwords do not match."},
                {EMAIL, EMAIL, "abcd", "abcd", "et_confirm_password", "The password is too short."},
        };
        for (String[] c : cases) {
            submit(c[0], c[1], c[2], c[3], "");
            // The id name from the row is resolved to a view id.
            EditText field = app.view(app.id(c[4]));
            assertEquals(c[5], String.valueOf(field.getError()));
        }
        assertTrue(app.fragment() instanceof QuickBasicUserInformationFragment);
        // No bad submission created a user: the server still holds only the one it started with.
        assertEquals(1, data.users.size());
    }

    @Test
    public void aTakenEmailOrPhoneIsToldAndTheFormStays() {
        openForm();
        // The existing user's name is submitted as the address, which the server reports as taken.
        submit(AppDriver.USER, AppDriver.USER, PASSWORD, PASSWORD, "");
        app.waitFor("the e-mail toast", () -> "This e-mail address is already registered.".equals(app.toast()));
        // The app's toast ignores another one for 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // A fresh address with the existing user's phone is refused for the phone.
        submit(EMAIL, EMAIL, PASSWORD, PASSWORD, data.users.get(0).phone);
        app.waitFor("the phone toast", () -> "This mobile number is already registered.".equals(app.toast()));
        assertTrue(app.fragment() instanceof QuickBasicUserInformationFragment);
        assertEquals(1, data.users.size());
    }

    /** With one subscription type offered, the account is created with that type, not "none". */
    @Test
    public void aPayPerUseOnlyCityRegistersAPayPerUseUser() {
        // Type 1 is marked "0" and type 2 "1", so one type is on offer and no type screen is
        // shown.
        setOptions("{\"st\":[{\"@id\":1,\"#text\":\"0\"},{\"@id\":2,\"#text\":\"1\"}]}",
                "{\"st\":[{\"@id\":1,\"pm\":[{\"@id\":1,\"#text\":\"1\"}]},{\"@id\":2,\"pm\":[{\"@id\":1,\"#text\":\"1\"}]}]}");
        openForm();
        submit(EMAIL, EMAIL, PASSWORD, PASSWORD, "");

        app.waitFor(PaymentMethodFragment.class);
        // The server created the account with type 2.
        assertEquals(2, serverUser(EMAIL).subscriptionType);
        List<String> texts = app.texts();
        // The payment step offers a bank card but no option to pay later.
        assertTrue(texts.toString(), texts.contains("Bank card") && !texts.contains("Later"));
    }
}
