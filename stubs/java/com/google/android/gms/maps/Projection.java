/* Stand-in for Google Play services Maps (Android API v2): Projection, by a plain Web-Mercator
   conversion. The world is 256 * 2^zoom pixels wide; the camera target is the view's centre. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** Width in pixels of the whole world at zoom 0. */
    static final double WORLD_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /**
     * Tilt and bearing play no part here, unlike in the real projection.
     */
    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * scale + width / 2.0;
        double y = (worldY(location) - worldY(camera.target)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** x at zoom 0, from 0 (180 W) to 256 (180 E). */
    static double worldX(LatLng location) {
        return (location.longitude + 180.0) / 360.0 * WORLD_SIZE;
    }

    /** y at zoom 0, from 0 (north edge) to 256 (south edge). */
    static double worldY(LatLng location) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double lng = x / WORLD_SIZE * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / WORLD_SIZE);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
