/*
 * Keeps the signed-in user's profile as Gson JSON in a private preferences file, along with a
 * cached city list and a skipped app version. Every change loads the stored UserInfo through
 * getUserInfo, alters it and writes it back through saveUserInfo. saveUserInfo then tells every
 * registered listener about both balance and notification changes. Reading a missing or unparsable
 * profile signs the session out by default and yields an empty UserInfo, so callers never get
 * null. getAppVersion turns version strings into comparable longs, and saveSkipVersion stores them
 * in that form.
 */
package com.telvero.privatelib.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginResponse;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

public class UserModel {
    private static UserModel instance;
    private SharedPreferences prefs;

    public interface OnChangeUserInfoListener {
        void onChangeBalance();
        void onChangeNotifications();
    }

    /**
     * Listeners are called in registration order, and a duplicate entry is called once per entry.
     * A listener must not add or remove listeners inside its callback, or the for-each loop throws
     * ConcurrentModificationException.
     */
    private List<OnChangeUserInfoListener> listeners = new ArrayList<OnChangeUserInfoListener>();

    private static final String PREF_USER_INFO = "user_info";
    private static final String PREFS_CITIES = "saved cities";
    private static final String PREFS_APP_VERSION = "skipped_app_version";

    private UserModel(Context context) {
        prefs = context.getSharedPreferences(UserModel.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static final UserModel single() {
        if (instance == null) {
            instance = new UserModel(IntegraApp.getContext());
        }
        return instance;
    }

    /**
     * getUserInfo() never returns null: with no stored profile it has already signed out and
     * returned an empty UserInfo, which then gets the balance and is saved.
     */
    public void adjustBalance(int freeBalance) {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setBalance(freeBalance);
            saveUserInfo(userInfo);
        } else {
            SessionManager.single().signOut();
        }
    }

    /**
     * Same as the one-argument form, but also stores inSpBalance as the balance time.
     */
    public void adjustBalance(int freeBalance, int inSpBalance) {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.setBalance(freeBalance);
            userInfo.setBalanceTime(inSpBalance);
            saveUserInfo(userInfo);
        } else {
            SessionManager.single().signOut();
        }
    }

    /**
     * Only the first message whose fine number equals number is removed; the profile is saved and
     * listeners notified even when nothing matched.
     */
    public void processNotification(String number) {
        UserInfo userInfo = getUserInfo();
        List<UserMessage> messageHistory = userInfo.getUserMessages();
        for (int i = 0; i < messageHistory.size(); ++i) {
            if (messageHistory.get(i).getFineNumber().equals(number)) {
                messageHistory.remove(i);
                break;
            }
        }
        saveUserInfo(userInfo);
    }

    public void updateAutorecharge(boolean autorecharge) {
        UserInfo userInfo = getUserInfo();
        userInfo.getUserData().updateAutorecharge(autorecharge);
        saveUserInfo(userInfo);
    }

    public void saveUserInfo(UserInfo userInfo) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(userInfo);
        try {
            // commit writes synchronously; any failure is swallowed and the broadcasts below still
            // run.
            prefs.edit().putString(PREF_USER_INFO, jsonString).commit();
        } catch (Exception ignored) {
        }
        broadcastChangeUserInfo();
        broadcastNotificationsChange();
    }

    /**
     * Stores the numeric form, so "2.1" is saved as 2001000000000; an unparsable version is stored
     * as 0.
     */
    public void saveSkipVersion(String version) {
        try {
            Long longVersion = getAppVersion(version);
            prefs.edit().putString(PREFS_APP_VERSION, String.valueOf(longVersion)).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 when nothing was skipped, the same value getAppVersion gives for bad input.
     */
    public Long getSkipVersion() {
        String version = prefs.getString(PREFS_APP_VERSION, "");
        if (!TextUtils.isEmpty(version)) {
            return Long.valueOf(version);
        }
        return 0L;
    }

    public void broadcastChangeUserInfo() {
        for (OnChangeUserInfoListener listener : listeners) {
            if (listener != null) {
                listener.onChangeBalance();
            }
        }
    }

    public void broadcastNotificationsChange() {
        for (OnChangeUserInfoListener listener : listeners) {
            if (listener != null) {
                listener.onChangeNotifications();
            }
        }
    }

    public UserInfo getUserInfo() {
        return getUserInfo(true);
    }

    /**
     * With false, a missing or corrupt profile does not sign the session out, but the caller still
     * gets a usable empty UserInfo.
     */
    public UserInfo getUserInfo(boolean isNeedRelogin) {
        String data = prefs.getString(PREF_USER_INFO, "");
        UserInfo userInfo = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                Gson gson = new Gson();
                userInfo = gson.fromJson(data, UserInfo.class);
            } catch (Exception e) {
                userInfo = null;
            }
        }
        if (userInfo == null) {
            if (isNeedRelogin) {
                SessionManager.single().signOut();
            }
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public void addChangeUserInfoListener(OnChangeUserInfoListener changeUserInfoListener) {
        listeners.add(changeUserInfoListener);
    }

    public void removeChangeUserInfoListener(OnChangeUserInfoListener changeUserInfoListener) {
        listeners.remove(changeUserInfoListener);
    }

    public void saveCities(QueryLoginResponse.Cities cities) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(cities);
        prefs.edit().putString(PREFS_CITIES, jsonString).commit();
    }

    /**
     * Returns null when no cities were saved, because Gson maps a null JSON string to null.
     */
    public QueryLoginResponse.Cities loadCities() {
        Gson gson = new Gson();
        return gson.fromJson(prefs.getString(PREFS_CITIES, null), QueryLoginResponse.Cities.class);
    }

    /**
     * Returns the name of the first cached city whose id equals the profile's city id, or an empty
     * string when no list is cached or nothing matches.
     */
    public String getCurrentCityName() {
        String result = "";
        int cityId = getUserInfo().getIntCityId();
        QueryLoginResponse.Cities cities = UserModel.single().loadCities();
        if (cities != null) {
            for (QueryLoginResponse.City city:cities.getCities()) {
                if (city.getId() == cityId) {
                    result = city.getName();
                    break;
                }
            }
        }
        return result;
    }

    // Each dot-separated part is weighted by a factor 1000 smaller than the previous one;
    // any parse error yields 0.
    public Long getAppVersion(String version) {
        // Example: "1.2.3" gives 1*10^12 + 2*10^9 + 3*10^6 = 1002003000000. The weight reaches 1
        // at the fifth part and 0 after it, so later parts add nothing.
        Long result = 0L;
        try {
            String[] numbers = version.split("\\.");
            Long weight = 1000000L * 1000000L;
            Long sum = 0L;
            for (String n : numbers) {
                Long part = Long.valueOf(n);
                sum += part * weight;
                weight = weight / 1000L;
            }
            return sum;
        } catch (Exception ignored) {
        }
        return result;
    }
}
