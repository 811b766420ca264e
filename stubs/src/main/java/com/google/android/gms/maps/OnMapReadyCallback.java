package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's callback that receives the map from getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
