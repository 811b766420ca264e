/*
 * Asks the user to turn on location services and moves on once they are on. The update button
 * opens the system location settings. When the user returns, onResume finds location enabled,
 * locks both buttons and after one second calls goToNextScreen. The app configuration's
 * isGPSMandatory flag decides whether cancel can be pressed and which back call goToBack makes.
 * Whether nextFragment was given decides if the user returns to the earlier screen or goes on to
 * login.
 */
package com.telvero.library.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;

public class GPSDisabledFargment extends Fragment {
    private static final String TAG = "GPSDisabledFargment";
    private LocationSmartManager locationManager;
    private AppConfigurationManager configManager;
    private AQuery aq;
    /**
     * Only checked for null. Any non-null value means this screen was pushed over another one,
     * which it returns to.
     */
    private String nextFragment;


    private View.OnClickListener onClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_update) {
                goToLocationSettings();
            } else if (id == R.id.btn_cancel) {
                goToBack();
            }
        }
    };

    /**
     * Leaves nextFragment null, so once location is on the user is sent to the login screen.
     */
    public GPSDisabledFargment() {
    }

    public GPSDisabledFargment(String nextFragment) {
        this.nextFragment = nextFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_gps_disabled, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);
        aq.id(R.id.btn_cancel).clicked(onClickListener);
        aq.id(R.id.btn_update).clicked(onClickListener);
        // Each of the managers below is taken from getInstance, so settings and configuration are
        // shared with the rest of the app.
        locationManager = LocationSmartManager.getInstance();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CityNotFound.getName());
        configManager = AppConfigurationManager.getInstance();
        // With GPS mandatory, cancel is disabled and greyed out, so the only way forward is to
        // enable location. Otherwise it keeps its normal look and text colour. The host is then
        // told the GPS requirements were checked, which happens each time this view is built.
        if (configManager.getConfiguration().isGPSMandatory) {
            aq.id(R.id.btn_cancel).enabled(false);
            aq.id(R.id.btn_cancel).background(R.drawable.selector_rectangle_button_disabled);
            aq.id(R.id.btn_cancel).textColor(getResources().getColor(R.color.grey));
        } else {
            aq.id(R.id.btn_cancel).enabled(true);
            aq.id(R.id.btn_cancel).background(R.drawable.selector_rectangle_button);
            aq.id(R.id.btn_cancel).textColor(getResources().getColor(R.color.text_white));
        }
        ((FragmentsSwitcher) getActivity()).setGPSRequisitesChecked();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and again when the user comes back from the settings screen opened
        // by goToLocationSettings.
        if (locationManager.isLocationSettingsEnabled()) {
            aq.id(R.id.btn_update).enabled(false);
            aq.id(R.id.btn_cancel).enabled(false);
            // Both buttons are disabled first, so nothing can be pressed during the one-second
            // delay. The Handler uses the current thread's looper, which here is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextScreen();
                }
            }, 1000);

        }
    }


    /**
     * Mandatory GPS uses back(); optional GPS uses backWithoutFinish(). The difference between the
     * two lies in the host's implementations.
     */
    private void goToBack() {
        if (configManager.getConfiguration().isGPSMandatory) {
            ((FragmentsSwitcher) getActivity()).back();
        } else {
            ((FragmentsSwitcher) getActivity()).backWithoutFinish();
        }
    }

    private void goToNextScreen() {
        // The delayed runnable can fire after the fragment has left its activity; with no activity
        // there is nothing to navigate, so the step is skipped.
        if (null != getActivity()) {
            if (nextFragment != null) {
                // Stacked over the screen it was given: going back returns to that screen.
                ((FragmentsSwitcher) getActivity()).backWithoutFinish();
                return;
            }
            // Switched without adding to the back stack, so pressing back on the login screen does
            // not come back here.
            UserLoginFragment userLoginFragment = new UserLoginFragment();
            ((FragmentsSwitcher) getActivity()).switchFragment(userLoginFragment, false);
        }
    }

    /**
     * Leaves the app for the system settings; the user comes back through onResume.
     */
    private void goToLocationSettings() {
        Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(callGPSSettingIntent);
    }


}
