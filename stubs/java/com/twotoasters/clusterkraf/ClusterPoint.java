/* Replacement for Clusterkraf (com.twotoasters.clusterkraf, the fork the app was written for):
   ClusterPoint, the input points drawn as one marker, placed at their mean position. */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ClusterPoint {

    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

    ClusterPoint() {
    }

    void add(InputPoint point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    public LatLng getMapPosition() {
        double lat = 0;
        double lng = 0;
        for (InputPoint point : points) {
            lat += point.getMapPosition().latitude;
            lng += point.getMapPosition().longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }
}
