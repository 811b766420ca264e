package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's map (the served AAR needs Google Play services). Nothing is
 * rendered: the map keeps its camera position and the shapes added to it, and after each camera
 * move tells the camera change listener on the main thread, as the real map does after the call.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition moved = update.position;
        cameraPosition = moved;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, shapes);
        shapes.add(polygon);
        return polygon;
    }

    /** The polygons on the map now (the stand-in's view of what the real map would draw). */
    public List<Polygon> getPolygons() {
        List<Polygon> polygons = new ArrayList<>();
        for (Object shape : shapes) {
            if (shape instanceof Polygon) {
                polygons.add((Polygon) shape);
            }
        }
        return polygons;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, shapes);
        shapes.add(circle);
        return circle;
    }
}
