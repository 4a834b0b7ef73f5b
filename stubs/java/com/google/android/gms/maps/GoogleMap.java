// Stand-in for Play services' GoogleMap (com.google.android.gms.maps): keeps its markers, camera and
// style in memory; SupportMapFragment's view lists them as text.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0F);
    private MapStyleOptions style;
    private Runnable onChange;
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            if (onChange != null) {
                onChange.run();
            }
        }
    };

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, changed);
        changed.run();
        return marker;
    }

    public void clear() {
        markers.clear();
        changed.run();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        changed.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so the map counts as loaded straight away. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** Run at each change of the markers or the camera (SupportMapFragment's view). */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    /** What the map shows: the camera, then each visible marker ("selected" when its info window is open). */
    String describe() {
        StringBuilder text = new StringBuilder(String.format(java.util.Locale.US, "camera %.4f, %.4f zoom %.0f",
                cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom));
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                text.append(String.format(java.util.Locale.US, "\nmarker %s at %.4f, %.4f%s", marker.getTitle(),
                        marker.getPosition().latitude, marker.getPosition().longitude,
                        marker.isInfoWindowShown() ? " selected" : ""));
            }
        }
        return text.toString();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
