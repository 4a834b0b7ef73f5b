package meteor.test.and.grade.internet.connection.speed.map;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

/** Keeps one map marker per speed result, at the place the result was measured. */
public class MapWrapper {

    private GoogleMap map;
    private final Map<Integer, Marker> markers = new HashMap<>();

    public MapWrapper(Context context) {
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void setMapStyle(MapStyleOptions style) {
        if (map != null) {
            map.setMapStyle(style);
        }
    }

    public void addMarker(SpeedResult result) {
        if (map != null && result != null && !markers.containsKey(result.getRowId())) {
            markers.put(result.getRowId(), map.addMarker(new MarkerOptions()
                    .position(new LatLng(result.getLatitude(), result.getLongitude()))
                    .title(result.getDisplayName())));
        }
    }

    /** Moves the camera to the result's marker and opens its title. */
    public void selectResult(SpeedResult result) {
        Marker marker = result == null ? null : markers.get(result.getRowId());
        if (marker != null) {
            moveCamera(marker.getPosition(), 12);
            marker.showInfoWindow();
        }
    }

    public void hideMarker(SpeedResult result) {
        Marker marker = result == null ? null : markers.get(result.getRowId());
        if (marker != null) {
            marker.setVisible(false);
        }
    }

    public void showMarker(SpeedResult result) {
        Marker marker = result == null ? null : markers.get(result.getRowId());
        if (marker != null) {
            marker.setVisible(true);
        }
    }

    public void moveCamera(LatLng position, float zoom) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }

    public void clearMarkers() {
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
    }

    /** Clears the markers and everything else drawn on the map. */
    public void clear() {
        markers.clear();
        if (map != null) {
            map.clear();
        }
    }
}
