// Stand-in for Play services' Marker (com.google.android.gms.maps.model): a marker kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final Runnable onChange;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker, which keeps it in {@code markers} until it is removed; each change runs {@code onChange}. */
    public Marker(MarkerOptions options, List<Marker> markers, Runnable onChange) {
        this.markers = markers;
        this.onChange = onChange;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        markers.add(this);
    }

    public void remove() {
        markers.remove(this);
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public void showInfoWindow() {
        for (Marker other : markers) { // a map shows one info window at a time
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
        onChange.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
