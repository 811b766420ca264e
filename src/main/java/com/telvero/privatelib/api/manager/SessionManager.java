/*
 * Owns the single current user Session. It loads the session from a SecurePreferences file when
 * first created, keeps it in memory, and persists it only while it is signed in. signIn and
 * signOut replace the session, store or clear it, and then notify the registered listeners in
 * order. signOut also reads the user's saved login details from UserLoginInformationSaver before
 * switching to an anonymous session, and writes them back afterwards unless the saved login is
 * empty. The static helpers session and isSignedIn go through the lazily created singleton.
 */
package com.telvero.privatelib.api.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    /** A tag string */
    private static final String TAG = "SessionManager";

    private static SessionManager instance;

    /**
     * Created on first use with the context from IntegraApp; its constructor loads the stored
     * session.
     */
    public static SessionManager single() {
        if (instance == null) {
            instance = new SessionManager(IntegraApp.getContext());
        }
        return instance;
    }

    public static Session session() {
        return single().getSession();
    }

    public static boolean isSignedIn() {
        Session session = session();
        // Status alone is not enough: a signed-in session with an empty id or user name still
        // counts as not signed in.
        return session.status == Session.Status.SIGNED_IN && !TextUtils.isEmpty(session.sessionId) &&
                !TextUtils.isEmpty(session.userName);
    }

    /**
     * Serves both as the preferences file name and as the key holding the session JSON.
     */
    private static String PREFS_FILE = "session";

    private List<OnChangeUserSessionListener> listeners = new ArrayList<OnChangeUserSessionListener>();

    private Context context;
    private Session session;

    // native library providing the preferences key
    static {
        System.loadLibrary("ndk");
    }

    private SessionManager(Context context) {
        this.context = context;
        this.session = loadSession();
    }

    public void signIn(String userName, String password, String sessionId) {
        session = new Session(userName, password, sessionId);
        storeSession(session);

        // Listeners run after the session is stored, so they see the new state; null entries are
        // skipped.
        for (OnChangeUserSessionListener listener : listeners) {
            if (listener != null) {
                listener.onUserSessionSignIn();
            }
        }
    }

    public void signOut() {
        // If the session is already anonymous, nothing is stored or restored and no listener is
        // called.
        if (session.status == Session.Status.ANONYMOUS) {
            return;
        }
        UserLoginInformationSaver info = UserLoginInformationSaver.getInstance();

        // These values are read before the session is replaced, so they can be written back below.
        String login = info.getCurrentUserLogin();
        String pass = info.getCurrentUserPass();
        boolean saveInfo = info.getSaveInfo();
        int citySel = info.getSavedUserCitySelection();
        String locale = info.getUserLocaleString();
        String alarm = info.getParkingEndAlarm();

        session = new Session(Session.Status.ANONYMOUS);
        storeSession(session);

        // Skipped only when the saved login is exactly the empty string; a null login still takes
        // this branch.
        if (!"".equals(login)) {
            info.setSaveInfo(saveInfo);
            info.saveUserData(login, pass);
            info.saveUserCitySelection(citySel);
            info.saveUserLocale(locale);
            info.saveParkingEndAlarm(alarm);
        }

        for (OnChangeUserSessionListener listener : listeners) {
            if (listener != null) {
                listener.onUserSessionSignOut();
            }
        }
    }

    private Session loadSession() {
        SharedPreferences prefs = new SecurePreferences(context, invokeNativeGet(), PREFS_FILE);

        String json = prefs.getString(PREFS_FILE, null);
        Session session = null;
        if (json != null) {
            try {
                session = (new Gson()).fromJson(json, Session.class);
            } catch (Exception e) {
                // ignore
            }
        }
        // A missing or unparseable stored session becomes an anonymous one, so loadSession never
        // returns null.
        return session != null ? session : new Session(Session.Status.ANONYMOUS);
    }

    public void updateSession(String sessionId) {
        // Changes the held session in place. If it is not signed in, storeSession clears storage,
        // so the new id is kept only in memory.
        Session session = getSession();
        session.sessionId = sessionId;
        storeSession(session);
    }

    private void storeSession(Session session) {
        SharedPreferences.Editor e = new SecurePreferences(context, invokeNativeGet(), PREFS_FILE).edit();
        // Only signed-in sessions are written; any other status wipes the whole file.
        if (session.status == Session.Status.SIGNED_IN) {
            String json = new Gson().toJson(session);
            e.putString(PREFS_FILE, json).commit();
        } else {
            e.clear().commit();
        }
    }

    public Session getSession() {
        return session;
    }

    public static interface OnChangeUserSessionListener {
        public void onUserSessionSignIn();

        public void onUserSessionSignOut();
    }

    public void addChangeUserSessionListener(OnChangeUserSessionListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is called at most once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeUserSessionListener(OnChangeUserSessionListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    private static native String invokeNativeGet();
}
