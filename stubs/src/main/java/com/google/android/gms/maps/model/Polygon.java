package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's polygon on a map: it keeps the shape it was added with and
 * stays in the map's shapes until removed. Nothing is drawn.
 */
public final class Polygon {
    private final List<Object> mapShapes;
    private final List<LatLng> points;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;

    public Polygon(PolygonOptions options, List<Object> mapShapes) {
        this.mapShapes = mapShapes;
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        mapShapes.remove(this);
    }
}
