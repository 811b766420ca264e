package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's circle on a map: it keeps its centre, radius in metres and
 * colours, and stays in the map's shapes until removed. Nothing is drawn.
 */
public final class Circle {
    private final List<Object> mapShapes;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private int fillColor;

    public Circle(CircleOptions options, List<Object> mapShapes) {
        this.mapShapes = mapShapes;
        center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void remove() {
        mapShapes.remove(this);
    }
}
