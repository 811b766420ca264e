package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's polygon description: its vertices, outline and fill.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Both start at zero here, unlike the real class, whose default outline is black and 10 pixels
     * wide.
     */
    int strokeColor;
    float strokeWidth;
    int fillColor;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
