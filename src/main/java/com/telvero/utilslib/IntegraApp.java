/*
 * Keeps app-wide device, version, subscription and payment settings in static fields, plus an
 * analytics Tracker. setValues must run first: until then the getters return null, false or 0, and
 * the analytics senders do nothing. setValues also pushes the API settings into C, and
 * setNewApiURL later replaces only the URL there. The remaining setters change single settings
 * after startup.
 */
package com.telvero.utilslib;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class IntegraApp {
    private static final String TAG = "IntegraApp";

    /**
     * When null, both analytics senders return at once, so analytics stay off until setValues
     * passes a Tracker.
     */
    private static Tracker easyTracker;
    private static Context context;
    private static String wifiMac, imei, simSerialNumber, appName, versionCode, appVersion, logName;
    private static String firebaseId;
    private static int iSubsMeth, iPayMeth;
    /**
     * Both defaults are fixed at class load, and no setter here changes them.
     */
    private static int defaultNewUserCountryId = 198;
    private static String defaultNewUserCountryPhonePrefix = "34";
    private static boolean bSubTypeSelEnabled, bPayMethSelEnabled, allowEditAPIURL;
    /**
     * The amount stays 0 and the currency stays null until their setters run; setValues does not
     * touch them.
     */
    private static int perTransactionMinimumChargeAmount;
    private static String perTransactionMinimumChargeCurrency;

    /**
     * Same as the full overload with theAllowEditApiURL forced to false.
     */
    public static void setValues(Context theContext, Application theApplication, Tracker theTracker, String theWifiMac,
                                 String theImei, String theSimSerialNumber, String theAppName, String theAppVersion, String theVersionCode,
                                 String theLogName, String theApiUrl, String theApiUser,
                                 String theApiPassword, String theApiHash, boolean theSubTypeSel, boolean thePayMethSel,
                                 int theSubsMeth, int thePayMeth, String theFirebaseId, String theGoogleMapKey) {
        setValues(theContext, theApplication, theTracker, theWifiMac,
                theImei, theSimSerialNumber, theAppName, theAppVersion, theVersionCode,
                theLogName, theApiUrl, theApiUser,
                theApiPassword, theApiHash, theSubTypeSel, thePayMethSel,
                theSubsMeth, thePayMeth, theFirebaseId, theGoogleMapKey, false);
    }

    /**
     * Stores every argument in the static fields, then passes the API URL, user, password, hash
     * and map key on to C.setApplicationConstants. theApplication is accepted but not stored.
     */
    public static void setValues(Context theContext, Application theApplication, Tracker theTracker, String theWifiMac,
                                 String theImei, String theSimSerialNumber, String theAppName, String theAppVersion, String theVersionCode,
                                 String theLogName, String theApiUrl, String theApiUser,
                                 String theApiPassword, String theApiHash, boolean theSubTypeSel, boolean thePayMethSel,
                                 int theSubsMeth, int thePayMeth, String theFirebaseId, String theGoogleMapKey, boolean theAllowEditApiURL) {
        context = theContext;
        easyTracker = theTracker;
        wifiMac = theWifiMac;
        imei = theImei;
        simSerialNumber = theSimSerialNumber;
        appName = theAppName;
        appVersion = theAppVersion;
        versionCode = theVersionCode;
        logName = theLogName;

        bSubTypeSelEnabled = theSubTypeSel;
        bPayMethSelEnabled = thePayMethSel;
        iSubsMeth = theSubsMeth;
        iPayMeth = thePayMeth;
        firebaseId = theFirebaseId;
        allowEditAPIURL = theAllowEditApiURL;


        //Configure the application constants - this is shared all accross the App
        C.setApplicationConstants(theApiUrl, theApiUser, theApiPassword, theApiHash, theGoogleMapKey);
    }

    /**
     * Changes only the two selection flags; subscription and payment methods keep their values.
     */
    public static void setbSubPayOptions(boolean theSubTypeSel, boolean thePayMethSel) {
        bSubTypeSelEnabled = theSubTypeSel;
        bPayMethSelEnabled = thePayMethSel;
    }

    /**
     * Writes only C.API_URL; the user, password and hash key set by setValues stay in C.
     */
    public static void setNewApiURL(String theApiUrl) {
        //Configure the application constants - this is shared all accross the App
        C.setApiUrl(theApiUrl);
    }

    public static void setPerTransactionMinimumChargeAmount(int thePerTransactionMinimumChargeAmount) {
        perTransactionMinimumChargeAmount = thePerTransactionMinimumChargeAmount;
    }

    public static void setPerTransactionMinimumChargeCurrency(String thePerTransactionMinimumChargeCurrency) {
        perTransactionMinimumChargeCurrency = thePerTransactionMinimumChargeCurrency;
    }


    /**
     * Maps a missing id to the empty string, so callers never receive null here.
     */
    public static String getFirebaseRegistrationId() {
        if (firebaseId == null) {
            return "";
        } else {
            return firebaseId;
        }
    }

    public static String getPushId() {
        return null;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other availability code gives false. It
     * needs setValues to have stored a context first.
     */
    private static boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null until setValues runs; the stored Context lives in a static field for the rest of the
     * process.
     */
    public static Context getContext() {
        return context;
    }

    public static String getWifiMac() {
        return wifiMac;
    }

    public static String getImei() {
        return imei;
    }

    private static String getSimSerialNumber() {
        return simSerialNumber;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getVersionCode() {
        return versionCode;
    }

    public static String getLogName() {
        return logName;
    }

    public static boolean IsSubTypeSelEnabled() {
        return bSubTypeSelEnabled;
    }

    public static boolean IsPayMethSelEnabled() {
        return bPayMethSelEnabled;
    }

    public static int getSubscriptionMethod() {
        return iSubsMeth;
    }

    /**
     * Overrides the value set by setValues; the next setValues call replaces it again.
     */
    public static void setSubscriptionMethod(int iSubsMeth) {
        IntegraApp.iSubsMeth = iSubsMeth;
    }

    public static int getPaymentMethod() {
        return iPayMeth;
    }

    public static void setPaymentMethod(int iPayMeth) {
        IntegraApp.iPayMeth = iPayMeth;
    }

    public static int getDefaultNewUserCountryId() {
        return defaultNewUserCountryId;
    }

    public static String getDefaultNewUserCountryPhonePrefix() {
        return defaultNewUserCountryPhonePrefix;
    }

    public static int getPerTransactionMinimumChargeAmount() {
        return perTransactionMinimumChargeAmount;
    }

    public static String getPerTransactionMinimumChargeCurrency() {
        return perTransactionMinimumChargeCurrency;
    }

    public static boolean allowEditAPIURL() {
        return allowEditAPIURL;
    }

    public static void sendScreenToAnalytics(String theScreenName) {
        if (easyTracker == null) {
            return;
        }

        // The screen name is set on the shared Tracker before the screen-view hit is built, so the
        // hit carries it.
        easyTracker.setScreenName(theScreenName);
        easyTracker.send(new HitBuilders.ScreenViewBuilder()
                        .build()
        );
    }

    public static void sendEventToAnalytics(String theLabel) {
        if (easyTracker == null) {
            return;
        }

        // Category and action are fixed strings; only the label varies per call.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("user_action")
                .setAction("parking_type")
                .setLabel(theLabel);
        easyTracker.send(eventBuilder.build());
    }
}
