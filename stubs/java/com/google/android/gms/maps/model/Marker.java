/* Stand-in for Google Play services Maps (Android API v2): Marker, made by GoogleMap.addMarker and
   kept in the map's marker list until removed. Its info window is a flag: it shows only with a title. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOfMap;
    private final LatLng position;
    private String title;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(MarkerOptions options, List<Marker> markersOfMap) {
        this.markersOfMap = markersOfMap;
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (title == null) {
            infoWindowShown = false;
        }
    }

    public void showInfoWindow() {
        infoWindowShown = title != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markersOfMap.remove(this);
        infoWindowShown = false;
    }
}
