/*
 * Covers the sign-in screen with the stub server answering. openSignIn launches the app and waits
 * until the city spinner is filled from the server. toastShown reads the latest toast and then
 * lets 4 s pass, so the next message can show. The tests cover empty fields, a wrong password, a
 * failing city list, the language choice, the hidden server-address editor, the city name and
 * "remember me"; a local page that is no service reply must give the server error.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvero.library.R;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.utilslib.IntegraApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.host.AppDriver;

/** The sign-in screen: its checks, the server-address editor, the language and city choices and "remember me". */
@RunWith(RobolectricTestRunner.class)
public class UserLoginFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    private Spinner openSignIn() {
        app.launch();
        app.waitFor(UserLoginFragment.class);
        Spinner cities = app.view(R.id.sp_city);
        // The city list comes from the server, so an empty spinner means it has not arrived yet.
        app.waitFor("the server's cities", () -> cities.getCount() > 0);
        return cities;
    }

    /** The last toast's text; the app shows the next one only once this one has gone (3.5 s). */
    private String toastShown() {
        String text = app.toast();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return text;
    }

    private String string(int id) {
        return app.context.getString(id);
    }

    @Test
    public void missingFieldsAndAWrongPasswordEachGetTheirMessage() {
        openSignIn();
        app.tap(R.id.btn_login);
        // Both empty-field checks happen on the device, before any request.
        assertEquals(string(R.string.ul_error_empty_user_name), toastShown());

        app.type(R.id.edit_user_name, AppDriver.USER);
        app.tap(R.id.btn_login);
        assertEquals(string(R.string.ul_error_empty_password), toastShown());

        app.type(R.id.edit_password, "wrong");
        app.tap(R.id.btn_login);
        // The enabled button marks the request as finished; a wrong password gives the failure
        // toast and no session.
        app.waitFor("the server's answer", () -> app.toast() != null && app.view(R.id.btn_login).isEnabled());
        assertEquals(string(R.string.ul_error_fail), app.toast());
        assertFalse(SessionManager.isSignedIn());
    }

    @Test
    public void aFailedCityListIsToldAndLeavesSignInOpen() {
        // The API address points at a path the server does not serve, so the city list fails.
        IntegraApp.setNewApiURL(app.server.baseUrl() + "unreachable/");
        app.launch();
        app.waitFor(UserLoginFragment.class);

        app.waitFor("the failure", () -> app.toast() != null);
        assertEquals(string(R.string.error_server), app.toast());
        // After the failure, sign-in stays usable.
        assertTrue(app.view(R.id.btn_login).isEnabled());
    }

    @Test
    public void choosingALanguageRelabelsTheScreen() {
        openSignIn();
        // Entry 0 of the language list relabels the screen in Spanish.
        app.choose(R.id.sp_lang, 0);

        assertEquals("Entrar", app.text(R.id.button_text));
        assertEquals("Contraseña", ((EditText) app.view(R.id.edit_password)).getHint().toString());
    }

    @Test
    public void anAddressTypedInTheServerEditorIsUsedToSignIn() {
        openSignIn();
        // Four taps on the login icon reveal the server-address editor.
        for (int tap = 0; tap < 4; tap++) app.tap(R.id.iconLogin);
        assertEquals(View.VISIBLE, app.view(R.id.linearLayoutUrlConfig).getVisibility());
        app.type(R.id.editTextUrl, app.server.baseUrl());
        app.tap(R.id.buttonChangeUrl);

        app.signIn();
        // The typed address is saved as the API address used for the sign-in.
        assertEquals(app.server.baseUrl(), AppConfigurationManager.getInstance().getSavedAPIURL());
    }

    @Test
    public void theCityListShowsTheServersCities() {
        // Renamed before launch, so the spinner shows the new name.
        app.server.service().data.city.name = "Other Town";
        Spinner cities = openSignIn();
        assertEquals("Other Town", ((TextView) cities.getSelectedView()).getText().toString());
    }

    @Test
    public void rememberMeFillsInTheFieldsNextTime() {
        openSignIn();
        // Remember me is switched on before signing in, so the next launch fills in both fields.
        app.tap(R.id.layout_save_password);
        app.signIn();

        app.launch();
        app.waitFor(UserLoginFragment.class);
        assertEquals(AppDriver.USER, app.text(R.id.edit_user_name));
        assertEquals(AppDriver.PASSWORD, app.text(R.id.edit_password));
    }

    @Test
    public void aPageThatIsNoServiceReplyGivesTheServerError() throws IOException {
        openSignIn();
        // A local server on a free port answers every path with a 200 HTML page, and the app is
        // pointed at it.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        IntegraApp.setNewApiURL("http://127.0.0.1:" + page.getAddress().getPort() + "/");
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor("the server's answer", () -> app.toast() != null && app.view(R.id.btn_login).isEnabled());
        // Stopped once the app has answered, before the toast is checked.
        page.stop(0);
        assertEquals(string(R.string.error_server), app.toast());
    }
}
