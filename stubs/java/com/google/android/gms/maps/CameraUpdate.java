/* Stand-in for Google Play services Maps (Android API v2): CameraUpdate, a camera move that the map
   applies to its camera (a target and/or zoom, or bounds to fit with padding). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * These zoom limits are fixed, while on Google Maps they depend on the map type and the place
     * shown.
     */
    static final float MIN_ZOOM = 2F;
    static final float MAX_ZOOM = 21F;

    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, on a map view of width x height pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            LatLng newTarget = target != null ? target : current.target;
            float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
            return CameraPosition.fromLatLngZoom(newTarget, clampZoom(newZoom));
        }
        int fitWidth = width - 2 * padding;
        int fitHeight = height - 2 * padding;
        if (fitWidth <= 0 || fitHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.worldX(bounds.southwest);
        double east = Projection.worldX(bounds.northeast);
        double north = Projection.worldY(bounds.northeast);
        double south = Projection.worldY(bounds.southwest);
        // The largest zoom at which the box still fits, in each direction.
        double zoomX = east > west ? log2(fitWidth / (east - west)) : MAX_ZOOM;
        double zoomY = south > north ? log2(fitHeight / (south - north)) : MAX_ZOOM;
        LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2);
        return CameraPosition.fromLatLngZoom(centre, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }
}
