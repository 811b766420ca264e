/*
 * Screen shown when the current location is outside every parking zone; it lets the user restart
 * location updates or go back. Pressing restart disables the button for five seconds, stops the
 * shared LocationSmartManager and registers gpsCallback again. A non-null fix that falls in a zone
 * of the current city data switches to the parking container. onDestroy cancels the pending
 * re-enable and unregisters the callback.
 */
package com.telvero.library.control;

import android.location.Location;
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
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;

public class InvalidParkingLocationFragment extends Fragment{

    private static final String TAG = InvalidParkingLocationFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * Both stay null until the first restart press, which is why stopRunnable checks them.
     */
    private Handler handler = null;
    private Runnable runnable = null;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if( id == R.id.btn_restart ){
                restartGPS();
            }else if( id == R.id.btn_back ){
                goToBack();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_invalid_location, null);

        FontManager.overrideFonts(v);

        aq = new AQuery(v);

        aq.id(R.id.btn_restart).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InvalidParkingLocation.getName());
        return v;
    }

    /**
     * A fix counts only when it is non-null and getZoneByLocation finds a zone for it in the saved
     * city data; other fixes are ignored.
     */
    private LocationSmartManager.LocationUpdateListener gpsCallback = new LocationSmartManager.LocationUpdateListener() {
        @Override
        public void onLocationUpdated(Location loc) {
            if(loc != null && CityDataSaver.getInstance().getCityData().getZoneByLocation(loc) != null){
                goToParking();
            }
        }

        @Override
        public int getTimeout() {
            return 0;
        }

        @Override
        public float getDessiredPrecission() {
            return 1000f;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRunnable();
        // The location manager is a singleton; a fix after this would switch from a gone screen.
        LocationSmartManager.getInstance().removeLocationUpdateListener(gpsCallback);
    }

    private void stopRunnable(){
        if(handler != null && runnable != null){
            handler.removeCallbacks(runnable);
        }
    }

    private void restartGPS(){
        // Cancels a re-enable still pending from an earlier press, so the new five-second wait
        // starts fresh.
        stopRunnable();
        aq.id(R.id.btn_restart).enabled(false).background(R.drawable.selector_rectangle_button_disabled)
                                              .textColor(getResources().getColor(R.color.grey));

        Toast.showToast(R.string.init_progress_gps);

        runnable = new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.btn_restart).background(R.drawable.selector_rectangle_button)
                                       .textColor(getResources().getColor(R.color.text_white))
                                       .enabled(true);
            }
        };

        handler = new Handler();
        // Restores the button's enabled look after five seconds, whether or not a fix has arrived.
        handler.postDelayed(runnable, 5000);

        LocationSmartManager lsm = LocationSmartManager.getInstance();
        // Removes the listener, stops the manager, then adds the listener back. Updates restart
        // with gpsCallback registered once, even after repeated presses.
        lsm.removeLocationUpdateListener(gpsCallback);
        lsm.stop();
        lsm.addLocationUpdateListener(gpsCallback);
    }

    private void goToBack(){
        ((FragmentsSwitcher) getActivity()).back();
    }

    private void goToParking(){
        // Resolved by class name. If it resolves to null, the user stays on this screen.
        Fragment fragment = ClassUtils.getFragmentWithClassName("ParkingParamsContainerFragment");
        if(fragment != null){
            ((FragmentsSwitcher) getActivity()).switchFragmentWithMarker(fragment, "parkingContainer");
        }
    }
}
