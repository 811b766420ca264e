package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's marker on a map: it stays in the map's shapes until removed.
 * Nothing is drawn.
 */
public final class Marker {
    private final List<Object> mapShapes;

    public Marker(List<Object> mapShapes) {
        this.mapShapes = mapShapes;
    }

    public void remove() {
        mapShapes.remove(this);
    }
}
