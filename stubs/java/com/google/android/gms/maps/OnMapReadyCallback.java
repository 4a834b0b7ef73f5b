// Stand-in for Play services' OnMapReadyCallback (com.google.android.gms.maps): receives the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
