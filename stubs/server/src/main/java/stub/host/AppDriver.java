/*
 * The app's host driver (not part of the app): runs the app in Robolectric, the Android host here,
 * against the stand-in web service. It starts the stand-in server on a free loopback port with the
 * API user, password and hash key of res/values/settings.xml, points the app's API and geocoding
 * addresses at it, switches location on, and launches the manifest's launcher activity. It then
 * drives the screens as a user would: tap, type, choose a spinner item, press back, wait, read the
 * visible texts and save the screen as a PNG. The start (StartSession) and the tests use it.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvero.library.R;
import com.telvero.library.control.RefundWarningFragment;
import com.telvero.library.control.UserParkReceiptFragment;
import com.telvero.library.control.UserParkSummaryIncreaseFragment;
import com.telvero.library.control.UserParkTimeFragment;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.utilslib.IntegraApp;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stub.server.ParkingServer;

public class AppDriver extends ExternalResource {

    /** The ready user of the stand-in server's data file. */
    public static final String USER = "driver@example.com";
    public static final String PASSWORD = "parking1";

    private static final long TIMEOUT_MS = 20000;

    /**
     * The app keeps these in static fields; each session starts as a new process would, with none
     * of them (Robolectric runs several sessions in one class loader).
     */
    private static final String[][] SINGLETONS = {
            {"com.telvero.privatelib.api.manager.SessionManager", "instance"},
            {"com.telvero.privatelib.api.manager.AppConfigurationManager", "instance"},
            {"com.telvero.privatelib.api.manager.PlateNumbersManager", "instatnce"},
            {"com.telvero.privatelib.api.model.UserModel", "instance"},
            {"com.telvero.privatelib.api.saver.UserLoginInformationSaver", "instance"},
            {"com.telvero.privatelib.api.saver.UserAccountSaver", "instance"},
            {"com.telvero.privatelib.api.saver.CityDataSaver", "instance"},
            {"com.telvero.privatelib.api.IntegraApiClient", "requestQueue"},
            {"com.telvero.library.db.OpenDatabaseHelper", "helper"},
            {"com.telvero.library.model.ParkingParamsContainer", "instance"},
            {"com.telvero.library.utils.LocationSmartManager", "instance"},
            {"com.telvero.library.utils.FontManager", "instance"},
            {"com.telvero.library.view.Toast", "instance"},
            {"com.telvero.library.control.UserParkFragment", "fragmentView"},
    };

    public Context context;
    public ParkingServer server;
    public FragmentActivity activity;
    private ActivityController<? extends Activity> controller;

    /** As a test rule, the driver starts before each test and stops after it. */
    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public AppDriver start() throws IOException {
        forgetSingletons();
        activity = null;
        context = RuntimeEnvironment.getApplication();
        server = new ParkingServer(context.getString(R.string.api_user), context.getString(R.string.api_password),
                context.getString(R.string.api_hash_key)).start(0);
        IntegraApp.setNewApiURL(server.baseUrl());
        IntegraApiClient.GOOGLE_GEOCODING_BASE_URL = server.geocodingUrl();
        setLocationEnabled(true);
        return this;
    }

    public void stop() {
        // The app is closed as the system closes it, so nothing of it (its notification timer)
        // goes on into the next session.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    public void setLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    /** Gives the device a GPS fix at the point, from now on. */
    public void setLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public FragmentActivity launch() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public FragmentActivity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
            activity = (FragmentActivity) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return activity;
    }

    /** The user leaves the app for another screen (the system settings, say) and comes back to it. */
    public void leaveAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Signs the ready user in through the sign-in screen and waits for the main menu. */
    public void signIn() {
        signIn(USER, PASSWORD);
    }

    public void signIn(String user, String password) {
        if (activity == null) {
            launch();
        }
        type(R.id.edit_user_name, user);
        type(R.id.edit_password, password);
        tap(R.id.btn_login);
        waitFor("the main menu", () -> "MainMenuFragment".equals(fragmentName()));
    }

    /** Runs what is due on the main thread now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread's clock and in real time, for the network. */
    public void idleFor(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        while (System.currentTimeMillis() < end) {
            step();
        }
        idle();
    }

    /** 50 ms on the main thread's clock, and a moment of real time for the network's threads. */
    private void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /**
     * Lets time pass (the main thread's clock and real time, for the network) until the condition
     * holds; fails after a deadline.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; screen: " + fragmentName() + " " + texts());
            }
            try {
                step();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public <T extends Fragment> T waitFor(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(fragment()) && fragment().getView() != null);
        return screen.cast(fragment());
    }

    /** The screen HomeActivity shows in its fragment container. */
    public Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public String fragmentName() {
        Fragment fragment = activity == null ? null : fragment();
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    /** The view with that id in a showing dialog, else on the activity's screen. */
    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (found == null) {
            found = activity.findViewById(id);
        }
        if (found == null) {
            throw new AssertionError("No view " + context.getResources().getResourceEntryName(id) + " on " + fragmentName());
        }
        return (V) found;
    }

    public int id(String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No view id " + name);
        }
        return id;
    }

    public void tap(int id) {
        if (!view(id).performClick()) {
            throw new AssertionError("Nothing handles a tap on " + context.getResources().getResourceEntryName(id));
        }
        idle();
    }

    /** Taps the view showing that text, or its nearest clickable parent (the main menu's buttons have no id). */
    public void tapText(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null || !v.performClick()) {
            throw new AssertionError("Nothing to tap shows \"" + text + "\" on " + fragmentName() + " " + texts());
        }
        idle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(int id, String text) {
        EditText field = view(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Chooses the item at position in a spinner or list, as a user's choice does. */
    public void choose(int id, int position) {
        AdapterView<?> list = view(id);
        if (list instanceof android.widget.AbsListView) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        } else {
            list.setSelection(position);
        }
        idle();
    }

    /** True while a progress dialog (a call to the server) is showing. */
    public boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressWindowDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drags the park screen's map (the maps stand-in) until its pin, the camera target, is on the
     * point, once the screen has placed the map (it waits half a second for a location fix first)
     * and looked up the tariff of where it started.
     */
    public void moveMap(double latitude, double longitude) {
        waitFor("the park screen's map", () -> view(R.id.progress_loading_map).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the tariff of where the map starts", () -> !busy());
        SupportMapFragment mapFragment = (SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        waitFor("the map", () -> map[0] != null);
        map[0].moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude)).zoom(18).build()));
        waitFor("the zone and tariff there", () -> !busy());
    }

    /**
     * Starts a parking from the main menu as a user does: Park, the map's pin on the point (its
     * zone, street section and tariff), confirm, the refund warning if shown, the time step at
     * that position of the bar, the summary's confirm; ends on the receipt.
     */
    public void park(double latitude, double longitude, int step) {
        tapText(context.getString(R.string.uld_menu_parking));
        moveMap(latitude, longitude);
        waitFor("the confirm button", () -> view(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        tap(R.id.btn_confirm);
        waitFor("the time screen", () -> fragment() instanceof RefundWarningFragment || fragment() instanceof UserParkTimeFragment);
        if (fragment() instanceof RefundWarningFragment) {
            tap(R.id.btn_continue);
        }
        waitFor(UserParkTimeFragment.class);
        ((SeekBar) view(R.id.time_bar)).setProgress(step);
        tap(R.id.btn_confirm);
        waitFor(UserParkSummaryIncreaseFragment.class);
        tap(R.id.btn_confirm);
        waitFor(UserParkReceiptFragment.class);
    }

    /**
     * Plays the browser for the payment page the gateway screen's WebView was told to load (the
     * host's WebView runs no page): fetches it from the stand-in server as a browser would and hands
     * the address it redirects to to the screen's WebViewClient, as a WebView does. It trusts the
     * stand-in's self-signed certificate (the eKashu page is served over HTTPS), as a browser told to.
     */
    public void payInBrowser() throws IOException {
        WebView web = view(R.id.webview);
        waitFor("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        if (page instanceof HttpsURLConnection) {
            ((HttpsURLConnection) page).setSSLSocketFactory(ParkingServer.tls().getSocketFactory());
        }
        page.setInstanceFollowRedirects(false);
        String next = page.getHeaderField("Location");
        page.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text of the last toast shown, or null. */
    public String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        List<String> texts = new ArrayList<>();
        if (toast.getView() != null) {
            collectTexts(toast.getView(), texts);
        }
        return texts.isEmpty() ? ShadowToast.getTextOfLatestToast() : String.join(" ", texts);
    }

    /** The texts on screen, top to bottom: the activity's window, then a showing dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (real pixels need Robolectric's native graphics). */
    public void savePng(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Calls the stand-in server as the signed-in user, as the app's own request would, to give it
     * state a test needs (values are sent as text, as the server reads them).
     */
    public JsonObject serverCall(String name, Object... pairs) {
        JsonObject in = new JsonObject();
        in.addProperty("SessionID", SessionManager.session().sessionId);
        in.addProperty("u", SessionManager.session().userName);
        for (int i = 0; i < pairs.length; i += 2) {
            in.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return server.service().call(name, in);
    }

    /** Parks the plate for minutes on the server (quote, then confirm at the quoted price); returns the operation id. */
    public int parkOnServer(String plate, int zone, int tariff, int section, int minutes) {
        Object[] parking = {"p", plate, "g", zone, "ad", tariff, "strse", section};
        for (JsonElement step : serverCall("QueryParkingOperationWithTimeStepsJSON", parking).getAsJsonObject("steps").getAsJsonArray("step")) {
            if (step.getAsJsonObject().get("t").getAsInt() == minutes) {
                JsonObject done = serverCall("ConfirmParkingOperationJSON", "p", plate, "g", zone, "ad", tariff, "strse", section,
                        "t", minutes, "q_total", step.getAsJsonObject().get("q_total").getAsInt());
                return done.get("operationid").getAsInt();
            }
        }
        throw new IllegalArgumentException("The tariff has no step of " + minutes + " minutes");
    }

    private static void forgetSingletons() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The app's static " + singleton[0] + "." + singleton[1] + " is gone", e);
            }
        }
    }
}
