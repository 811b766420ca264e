/*
 * Stores login credentials, the save-credentials choice, the last chosen city, a locale string and
 * a parking-end alarm value. They live in a SecurePreferences file built with a string from a
 * native method, loaded from the "ndk" library in the static block. getInstance creates the single
 * instance lazily, and its constructor writes the prefs version marker. For missing keys, string
 * getters return null, the city getter returns -1 and the save flag returns false. getUserLocale
 * turns the stored language_country string into a Locale.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.utilslib.IntegraApp;

import java.util.Locale;

public class UserLoginInformationSaver {
    private static final String PREFS_CURRENT_VERSION = "1.0";
    private static final String PREFS_USER_LOGIN_INFO_FILENAME = "userLoginInformation";
    private static final String PREFS_VERSION = "prefs_version";
    private static final String PREFS_USER_LOGIN = "userLogin";
    private static final String PREFS_USER_PASS = "userPass";
    private static final String PREFS_USER_LOCALE = "userLocale";
    private static final String PREFS_LAST_SELECTED_CITYID = "cityId";
    private static final String PREFS_PARKING_END_ALARM = "parking_alarm";
    private static final String PREFS_IS_SAVING_ENABLED = "saving_enabled";

    private String prefsVersion = "1";
    private static UserLoginInformationSaver instance;
    private SecurePreferences prefs;

    private UserLoginInformationSaver(Context context) {
        // The version marker is written right after the store opens, so it exists before any
        // getter or setter is used.
        prefs = new SecurePreferences(context, invokeNativeGet(), PREFS_USER_LOGIN_INFO_FILENAME);
        managePreferencesVersion(context);
    }

    public static UserLoginInformationSaver getInstance() {
        if (instance == null) {
            instance = new UserLoginInformationSaver(IntegraApp.getContext());
        }
        return instance;
    }

    /**
     * Both values go through one editor and one commit, so they are written together.
     */
    public void saveUserData(String userLogin, String userPass) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREFS_USER_LOGIN, userLogin);
        prefsEditor.putString(PREFS_USER_PASS, userPass);
        prefsEditor.commit();
    }

    public void setSaveInfo(boolean isChecked) {
        prefs.edit().putBoolean(PREFS_IS_SAVING_ENABLED, isChecked).commit();
    }

    public void saveUserCitySelection(int cityId) {
        prefs.edit().putInt(PREFS_LAST_SELECTED_CITYID, cityId).commit();
    }

    public void saveUserLocale(String locale) {
        prefs.edit().putString(PREFS_USER_LOCALE, locale).commit();
    }

    public void saveParkingEndAlarm(String alarm) {
        prefs.edit().putString(PREFS_PARKING_END_ALARM, alarm).commit();
    }

    public int getSavedUserCitySelection() {
        return prefs.getInt(PREFS_LAST_SELECTED_CITYID, -1);
    }

    public boolean getSaveInfo() {
        return prefs.getBoolean(PREFS_IS_SAVING_ENABLED, false);
    }

    public String getCurrentUserLogin() {
        return prefs.getString(PREFS_USER_LOGIN, null);
    }

    public String getCurrentUserPass() {
        return prefs.getString(PREFS_USER_PASS, null);
    }

    public String getUserLocaleString() {
        return prefs.getString(PREFS_USER_LOCALE, null);
    }

    public String getParkingEndAlarm() {
        return prefs.getString(PREFS_PARKING_END_ALARM, null);
    }

    /**
     * Example: "de_AT" gives Locale("de", "AT"). "de" alone or a missing value gives null, and
     * parts after the second are ignored.
     */
    public Locale getUserLocale() {
        Locale res = null;
        String userLocale = getUserLocaleString();
        String[] localeData = null;
        if (userLocale != null) {
            localeData = userLocale.split("_");
        }
        if ((localeData != null) && (localeData.length > 1)) {
            res = new Locale(localeData[0], localeData[1]);
        }
        return res;
    }

    public void clearUserPass() {
        // Writes null under the password key and leaves the login untouched.
        prefs.edit().putString(PREFS_USER_PASS, null).commit();
    }

    public void clearAll() {
        // Removes every key, including the version marker; since the constructor runs once per
        // instance, the marker stays absent for the rest of the process.
        prefs.edit().clear().commit();
    }

    private void managePreferencesVersion(Context context) {
        // Whatever was stored is replaced: the marker is always rewritten as PREFS_CURRENT_VERSION
        // and committed synchronously.
        prefsVersion = prefs.getString(PREFS_VERSION, "");
        prefsVersion = PREFS_CURRENT_VERSION;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_VERSION, prefsVersion);
        editor.commit();
    }

    private static native String invokeNativeGet();

    static {
        System.loadLibrary("ndk");
    }
}
