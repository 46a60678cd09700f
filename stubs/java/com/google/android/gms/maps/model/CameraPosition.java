/* Stand-in for Google Play services Maps (Android API v2): CameraPosition, the camera's target and
   zoom (no tilt or bearing: the map stand-in draws nothing). */
package com.google.android.gms.maps.model;

/**
 * Compares by identity here; the real class compares by value.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
