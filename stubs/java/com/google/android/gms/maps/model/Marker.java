/* Stand-in for Google Play services Maps (Android API v2): Marker, made by GoogleMap.addMarker and
   kept in the map's marker list until removed. Its title and info window are not drawn. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOfMap;
    private final LatLng position;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(MarkerOptions options, List<Marker> markersOfMap) {
        this.markersOfMap = markersOfMap;
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Title is ignored; the real marker keeps it for its info window.
     */
    public void setTitle(String title) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        markersOfMap.remove(this);
    }
}
