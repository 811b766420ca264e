package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's map controls: keeps which are switched on (none is drawn).
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled;
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
