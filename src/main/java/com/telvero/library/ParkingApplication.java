package com.telvero.library;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;

/**
 * Hands the app's name and version and the API settings of res/values/settings.xml to IntegraApp
 * (and the geocoding address to IntegraApiClient) before anything reads them, then puts back the
 * API URL saved from the login screen's URL editor.
 * No analytics tracker, device ids or push id are given.
 */
public class ParkingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String appName = getString(R.string.app_name);
        IntegraApp.setValues(this, this, null, "", "", "", appName, info.versionName,
                String.valueOf(info.versionCode), appName, getString(R.string.api_url),
                getString(R.string.api_user), getString(R.string.api_password), getString(R.string.api_hash_key),
                res.getBoolean(R.bool.subscription_type_selection), res.getBoolean(R.bool.payment_method_selection),
                res.getInteger(R.integer.subscription_method), res.getInteger(R.integer.payment_method), null,
                getString(R.string.google_map_key), res.getBoolean(R.bool.allow_edit_api_url));
        IntegraApiClient.GOOGLE_GEOCODING_BASE_URL = getString(R.string.geocoding_url);

        // UserLoginFragment saves an edited URL and resets it to null; a saved one wins over the setting.
        if (IntegraApp.allowEditAPIURL()) {
            String savedUrl = AppConfigurationManager.getInstance().getSavedAPIURL();
            if (!TextUtils.isEmpty(savedUrl)) {
                IntegraApp.setNewApiURL(savedUrl);
            }
        }
    }
}
