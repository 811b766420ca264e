/*
 * Persists the user's account as Gson JSON, a tariff-info visibility flag and an API URL. They are
 * held in a SecurePreferences store whose second constructor argument comes from a native method.
 * The static block loads the "ndk" library at class initialisation, before the constructor first
 * calls that method. getCurrentUserEmail picks its source by session state: the stored login while
 * signed in, otherwise the saved account's email.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.IntegraApp;

public class UserAccountSaver {
    private static UserAccountSaver instance;
    private SharedPreferences prefs;

    public static final String USER_ACCOUNT = "UserAccount";
    public static final String USER_ACCOUNT_SHARED = "UserAccountShared";
    public static final String API_URL = "WEBSERVICE_API_URL";
    public static final String TARIFF_INFO_IS_VISIBLE = "TariffInfoIsVisible";

    public UserAccountSaver(Context context) {
        prefs = new SecurePreferences(context, invokeNativeGet(), USER_ACCOUNT_SHARED);
    }

    public static UserAccountSaver getInstance() {
        if (instance == null) {
            instance = new UserAccountSaver(IntegraApp.getContext());
        }
        return instance;
    }

    public static String getCurrentUserEmail() {
        if (SessionManager.isSignedIn()) {
            return UserLoginInformationSaver.getInstance().getCurrentUserLogin();
        } else {
            return UserAccountSaver.getInstance().getUserAccount().email;
        }
    }

    public void saveUserAccount(UserAccount userAccount) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(userAccount);
        prefs.edit().putString(USER_ACCOUNT, jsonString).commit();
    }

    /**
     * Never returns null: with nothing saved it returns a new empty UserAccount, whose email field
     * getCurrentUserEmail then returns.
     */
    public UserAccount getUserAccount() {
        Gson gson = new Gson();
        String json = prefs.getString(USER_ACCOUNT, null);
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, UserAccount.class);
        }
        return new UserAccount();
    }

    public void saveTariffInfoIsVisible(boolean isVisible) {
        prefs.edit().putBoolean(TARIFF_INFO_IS_VISIBLE, isVisible).commit();
    }

    public boolean getTariffInfoIsVisible() {
        // Defaults to visible when the flag was never saved.
        return prefs.getBoolean(TARIFF_INFO_IS_VISIBLE, true);
    }

    public String getApiUrl() {
        // Returns an empty string when no URL is stored.
        return prefs.getString(API_URL, "");
    }

    public void clearAll() {
        // apply queues the write and returns at once, unlike the commit calls elsewhere in this
        // class.
        prefs.edit().clear().apply();
    }

    private static native String invokeNativeGet();

    static {
        System.loadLibrary("ndk");
    }
}
