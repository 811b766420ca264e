/*
 * Singleton LocationListener that registers with both the GPS and network providers and keeps the
 * best fix from each. Each fix goes through isBetterLocation for its own provider slot, and then
 * isBetterLocationGPSthanNET picks one of the two slots as lastBESTLocation. That fix is pushed to
 * every registered listener whose requested precision it meets. getLocation starts tracking on
 * demand and returns the best fix only if it was accepted within the last hour. start, stop, pause
 * and resume move between the three STATE_ values, and pause and resume change the update interval
 * by registering again.
 */
package com.telvero.library.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.WeakHashMap;

import org.joda.time.DateTime;

/**
 * This class will try to get the maximum precission location possible
 *
 */
public class LocationSmartManager implements LocationListener {

    private static LocationSmartManager instance;
    private Location lastBESTLocation;
    private Location lastGPSLocation;
    private Location lastNETLocation;
    /**
     * System clock time at which lastBESTLocation was accepted, copied from the matching
     * per-provider time; it stays 0 until the first fix.
     */
    private long m_lBESTTime;
    /**
     * System clock time when lastGPSLocation was accepted, which is not the fix's own getTime.
     */
    private long m_lGPSOSTimes;
    private long m_lNETOSTimes;
    private final float minfAcurracy = 10f;
    private final float minfAntiguity = 10000f;

    private static final float COARSE_DISTANCE = 25f;
    private static final float FINE_DISTANCE = 10f;
    private static final long THIRTY_SECONDS = 30L * 1000l;
    private static final long ONE_HOUR = 60L * 60L * 1000L;
    private static final long TWO_MINUTE = 2L * 60L * 1000L;
    private static final long ONE_MINUTE = 60000L;                 // 1 Minute (ms)
    private boolean isGpsLocationRecieved = false;
    private boolean isNetworkLocationRecieved = false;


    public static final long FIVE_SECONDS = 5000L;                   // 5 second (ms)
    public static final long TEN_SECONDS = 10000L;                 // 10 second (ms)
    public static final Long LOCATION_EXPIRATION_TIME = 300000l; // 5 minutes (ms)

    private static final String TAG = LocationSmartManager.class.getSimpleName();

    private LocationManager locationManager;

    /**
     * Listeners are WeakHashMap keys, so a listener the rest of the app no longer references drops
     * out without being removed; the value is only a weak reference, so it does not keep the key
     * alive.
     */
    private WeakHashMap<LocationUpdateListener, WeakReference<LocationUpdateListener>> updateListenerList;

    // Singleton instance
    public static LocationSmartManager getInstance() {
        // Created lazily on first use; the constructor needs IntegraApp's context to already be
        // available.
        if (instance == null) {
            instance = new LocationSmartManager();
        }
        return instance;
    }

    // Prevents the creation of multiples instances
    private LocationSmartManager() {
        // Initialize location manager
        this.locationManager = (LocationManager) IntegraApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        this.state = STATE_STOPPED;
        updateListenerList = new WeakHashMap<LocationUpdateListener, WeakReference<LocationUpdateListener>>();
    }

    // Succeeds if at least one provider could be started
    public boolean startLocation(long timeInt) {
        // The result is true when the network request succeeds, or else whether the GPS request
        // succeeded, so it is false only when both fail. Calling this again with the same listener
        // replaces the earlier request, which is how pause and resume change the interval. Both
        // providers use a 10 m minimum distance.
        boolean tracking = true;
        boolean gpsTracking;
        try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        timeInt,
                        FINE_DISTANCE,
                        this);
                gpsTracking = true;
        } catch (Exception e) {
            Log.d(TAG, "::Start - GPS_PROVIDER: " + e.toString());
            gpsTracking = false;
        }

        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    timeInt,
                    FINE_DISTANCE,
                    this);
        } catch (Exception e) {
            Log.d(TAG, "::Start - NETWORK_PROVIDER: " + e.toString());
            tracking = gpsTracking;
        }

        return tracking;
    }

    public static final int STATE_STOPPED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;

    private int state = STATE_STOPPED;

    // Start the service
    public void start() {
        if (isLocationSettingsEnabled()) {
            // Only an active manager skips this step; a paused one is registered again at the
            // ten-second interval and becomes active.
            if(this.state == STATE_ACTIVE)
                return;
            if(startLocation(TEN_SECONDS)) {
                this.state = STATE_ACTIVE;
                Log.v(TAG, "Started tracking");
            }else{
                this.state = STATE_STOPPED;
                Log.v(TAG, "We could not start any proveider");
            }
        } else {
            Log.v(TAG, "Location services are DISABLED.");
        }
    }

    // Stop the service
    public void stop() {
        if(this.state == STATE_STOPPED)
            return;
        // If removeUpdates throws, state is left unchanged, yet the stop is still logged.
        try {
            locationManager.removeUpdates(this);
            this.state = STATE_STOPPED;
        }catch(Exception e){
            // Nothing to stop
        }
        Log.v(TAG, "Stopped tracking");
    }


    // Lowers the update rate to once an hour without stopping the service
    public void pause() {
        // State changes only if a provider accepted the hourly request; otherwise the previous
        // state is kept.
        if(startLocation(ONE_HOUR)) {
            this.state = STATE_PAUSED;
            Log.v(TAG, "Paused tracking");
        }
    }

    public void resume() {
        if(startLocation(TEN_SECONDS)) {
            this.state = STATE_ACTIVE;
            Log.v(TAG, "Paused tracking");
        }
    }


    public Location getLocation() {
        Location toReturn = null;

        if(isLocationSettingsEnabled()) {

            // Calling start here also brings a paused manager back to ten-second updates.
            start();

                Location currentBestLocation = lastBESTLocation;

                // It's not a really old fix?
                if ((Math.abs(m_lBESTTime - System.currentTimeMillis()) < ONE_HOUR)) {
                    toReturn = currentBestLocation;
                }

        }

        return toReturn;
    }

    /**
     * Add new listener for location updates
     * @param listener - Listener for location updates.
     */
    public void addLocationUpdateListener(final LocationUpdateListener listener){
        // A listener that is already registered is ignored, so adding it twice does not notify it
        // twice.
        if(!this.updateListenerList.containsKey(listener)){
            this.updateListenerList.put(listener, new WeakReference<LocationUpdateListener>(listener));

            // Notify imediate or eventually
            if(!notifyListener(getLocation(), listener)){
                // Was not immediateely notified
                int timeOut = listener.getTimeout();
                if(timeOut > 0) {
                    // new Handler() binds to the calling thread's Looper, so this method must be
                    // called from a thread that has one. The Runnable holds the listener strongly
                    // until it runs, which keeps the weak key from being collected before then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null && updateListenerList.containsKey(listener)) {
                                // Fires only if the listener is still registered, and it delivers
                                // whatever getLocation returns at that moment, possibly null,
                                // without checking precision.
                                listener.onLocationUpdated(getLocation());
                            }
                        }
                    }, timeOut);
                }
            }
        }
    }

    public void removeLocationUpdateListener(LocationUpdateListener listener){
        this.updateListenerList.remove(listener);
    }

    /**
    * Are the devices's location settings enabled or disabled?
    *
    * @return true if either the Network or GPS providers are enabled, false otherwise
    */
    public boolean isLocationSettingsEnabled() {
        return isGpsEnabled() || isNetworkEnabled();
    }

    public boolean isGpsEnabled(){
        return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; exactly one null counts as different.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return if currentBestLocation be replaced by location
     * */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean toReturn = false;

        // Because this case is checked first, two null arguments also give true.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            toReturn = true;
        }
        else if(location == null){
            toReturn = false;
        }
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // A gap of more than 10 s decides the result on its own, in either direction; only
            // fixes within 10 s of each other are compared on accuracy.
            boolean isSignificantlyNewer = timeDelta > TEN_SECONDS;
            boolean isSignificantlyOlder = timeDelta < - TEN_SECONDS;
            boolean isNewer = timeDelta > 0;

            // If it's been more than ten seconds since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                toReturn = true;
            }
            // If the new location is more than ten seconds older, it must be worse
            else if (isSignificantlyOlder) {
                toReturn = false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    toReturn = true;
                } else if (isNewer && !isLessAccurate) {
                    toReturn = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    toReturn = true;
                }
            }

        }

        return toReturn;
    }

    /**
     * Chooses between the per-provider fixes by their system clock acceptance times, not by the
     * fixes' own timestamps. A missing side loses, and when both are null the result is true. When
     * both exist, GPS wins only if its accuracy value is no larger than the network one's. In that
     * case it wins if it was accepted later, or if it was accepted less than two minutes earlier.
     * Example: GPS at 8 m and network at 20 m accepted 90 s later gives GPS; if the network fix
     * was accepted 150 s later, it gives network. Equal acceptance times give network.
     */
    public static boolean isBetterLocationGPSthanNET(Location gpsLocation, long lGPSOSTime, Location netLocation, long lNETOSTime) {
        boolean toReturn = false;
        Log.d(TAG, ">>isBetterLocationGPSthanNET");

        DateFormat formatter = new SimpleDateFormat("kk:mm:ss dd/MM/yy");

        if(gpsLocation == null && netLocation != null){
            toReturn = false;
            DateTime dtNET = new DateTime(lNETOSTime);
            Log.d(TAG, "NET accuracy: " + Float.toString(netLocation.getAccuracy()) + " -NET ms: " + Float.toString(lNETOSTime));
        }
        else if(gpsLocation != null && netLocation == null){
            toReturn = true;
            DateTime dtGPS = new DateTime(lGPSOSTime);
            Log.d(TAG, "GPS accuracy: " + Float.toString(gpsLocation.getAccuracy()) + " -GPS ms: " + Float.toString(lGPSOSTime));
        }
        else if(gpsLocation == null && netLocation == null) {
            toReturn = true;
        }
        else {

            float gpsAcc = gpsLocation.getAccuracy();
            float netAcc = netLocation.getAccuracy();
            long gpsTime = lGPSOSTime;
            long netTime = lNETOSTime;

            DateTime dtGPS = new DateTime(gpsTime);
            DateTime dtNET = new DateTime(netTime);

            Log.d(TAG, "GPS accuracy: " + Float.toString(gpsAcc) + " -GPS ms: " + Float.toString(gpsTime));
            Log.d(TAG, "NET accuracy: " + Float.toString(netAcc) + " -NET ms: " + Float.toString(netTime));

            if (gpsAcc <= netAcc && gpsTime > netTime) { // more accurately
                toReturn = true;
            } else if (gpsAcc <= netAcc && gpsTime < netTime) { // same accurately
                if ((netTime - gpsTime) < TWO_MINUTE)
                    toReturn = true;
            } else if (gpsAcc < netAcc && gpsTime > netTime) { // more accurately but more older
                if ((gpsTime - netTime) >= TWO_MINUTE)
                    toReturn = true;
            }
        }

        return toReturn;
    }

    @Override
    public void onLocationChanged(Location location) {

        float fAccuracy = location.getAccuracy();
        float fSpeed = location.getSpeed();

        Log.d(TAG, "Accuracy: " + Float.toString(fAccuracy));
        Log.d(TAG, "Speed: " + Float.toString(fSpeed));


        // A fix replaces the slot for its own provider only if isBetterLocation approves it
        // against that slot. Fixes from any other provider leave both slots unchanged but still
        // trigger the selection and notification below.
        if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
            if (isBetterLocation(location, lastGPSLocation)){
                lastGPSLocation = location;
                m_lGPSOSTimes = System.currentTimeMillis();
                Log.d(TAG, "GPS time: " + Long.toString(lastGPSLocation.getTime()) + " - OS time: " + Long.toString(m_lGPSOSTimes));
                Log.d(TAG, "Difference GPS - OS: " + Long.toString(lastGPSLocation.getTime() - m_lGPSOSTimes));
            }
        }

        if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
            if (isBetterLocation(location, lastNETLocation)){
                lastNETLocation = location;
                m_lNETOSTimes = System.currentTimeMillis();
                Log.d(TAG, "NET time: " + Long.toString(lastNETLocation.getTime()) + " - OS time: " + Long.toString(m_lNETOSTimes));
                Log.d(TAG, "Difference NET - OS: " + Long.toString(Math.abs(lastNETLocation.getTime() - m_lNETOSTimes)));
            }
        }

            // The best fix is chosen again on every callback, and listeners are notified even when
            // the chosen fix has not changed.
            if(isBetterLocationGPSthanNET(lastGPSLocation, m_lGPSOSTimes, lastNETLocation, m_lNETOSTimes)){
                lastBESTLocation = lastGPSLocation;
                m_lBESTTime = m_lGPSOSTimes;
            }
            else{
                lastBESTLocation = lastNETLocation;
                m_lBESTTime = m_lNETOSTimes;
            }
            notifyListeners(lastBESTLocation);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "OnProviderDisabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "OnProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v(TAG, "OnStatusChanged " + provider + ". Status " + status);
    }

    private void notifyListeners(Location location){
        if(location != null) {
            // Iterates over a copy, so a listener that removes itself, or is collected, during a
            // callback does not break the loop.
            for(LocationUpdateListener key : new WeakHashMap<>(updateListenerList).keySet()){
                // Prevent unnecessary notifications.
                if( location.getAccuracy() <= key.getDessiredPrecission()) {
                    notifyListener(location, key);
                }
            }
        }
    }

    /**
     * Returns true only when the listener was actually called, which addLocationUpdateListener
     * uses to decide whether to schedule the timeout fallback.
     */
    private boolean notifyListener(Location location, LocationUpdateListener listener){
        if(location != null && listener != null) {
            // Prevent unnecessary notifications.
            if (location.getAccuracy() <= listener.getDessiredPrecission()) {
                listener.onLocationUpdated(location);
                return true;
            }
        }
        return false;
    }

    public interface LocationUpdateListener {
        void onLocationUpdated(Location location);
        /**
         * Largest acceptable accuracy value in metres; a fix reaches the listener only if its
         * getAccuracy is at or below this.
         */
        float getDessiredPrecission();
        /**
         * Delay in milliseconds before a single fallback delivery when no suitable fix exists at
         * registration; zero or a negative value disables it.
         */
        int getTimeout();
    }
}
