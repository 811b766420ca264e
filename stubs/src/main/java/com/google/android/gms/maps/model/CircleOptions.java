package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's circle description.
 */
public final class CircleOptions {
    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }
}
