/* Replacement for Clusterkraf (com.twotoasters.clusterkraf, the fork the app was written for):
   Clusterkraf groups the input points lying closer together than Options' pixel distance at the
   map's zoom (Web-Mercator pixels of the GoogleMap stand-in's projection) and draws one marker per
   group, set up by the MarkerOptionsChooser. Like the library, it takes over the map's camera change
   and marker click listeners: a zoom change re-clusters (updateClustersAndTransition, with no
   animation here), the camera change then goes on to the listener given to setOnCameraChangeListener,
   and a click on one of its markers goes to onMyEventMarkerClick. */
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Clusterkraf {

    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
    private final HashMap<Marker, ClusterPoint> clusterPointsByMarker = new HashMap<Marker, ClusterPoint>();
    private float clusteredZoom;
    private GoogleMap.OnCameraChangeListener onCameraChangeListener;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        if (points != null) {
            this.points.addAll(points);
        }
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (position.zoom != clusteredZoom) {
                    updateClustersAndTransition();
                }
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ClusterPoint clusterPoint = clusterPointsByMarker.get(marker);
                return clusterPoint != null && onMyEventMarkerClick(marker, clusterPoint);
            }
        });
        showClusters();
    }

    /** The listener that gets the map's camera changes after the clustering has seen them. */
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** Replaces this instance's markers with the clusters at the map's current zoom. */
    protected void updateClustersAndTransition() {
        showClusters();
    }

    /**
     * A click on one of the markers. By default it opens the marker's info window (none when the
     * title is null) and returns true, so the map leaves the camera where it is.
     */
    protected boolean onMyEventMarkerClick(Marker marker, ClusterPoint clusterPoint) {
        marker.showInfoWindow();
        return true;
    }

    private void showClusters() {
        for (Marker marker : clusterPointsByMarker.keySet()) {
            marker.remove();
        }
        clusterPointsByMarker.clear();
        clusteredZoom = map.getCameraPosition().zoom;
        MarkerOptionsChooser chooser = options.getMarkerOptionsChooser();
        for (ClusterPoint clusterPoint : buildClusters(map.getProjection())) {
            MarkerOptions markerOptions = new MarkerOptions().position(clusterPoint.getMapPosition());
            if (chooser != null) {
                chooser.choose(markerOptions, clusterPoint);
            }
            clusterPointsByMarker.put(map.addMarker(markerOptions), clusterPoint);
        }
    }

    /**
     * In input order, each point joins the cluster whose first point is nearest on screen, if that
     * one is closer than the join distance, or else starts a cluster of its own.
     */
    private ArrayList<ClusterPoint> buildClusters(Projection projection) {
        ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
        ArrayList<Point> firstPoints = new ArrayList<Point>();
        double joinDistance = options.getPixelDistanceToJoinCluster();
        for (InputPoint point : points) {
            Point screen = projection.toScreenLocation(point.getMapPosition());
            ClusterPoint nearest = null;
            double nearestDistance = joinDistance;
            for (int i = 0; i < clusters.size(); i++) {
                Point first = firstPoints.get(i);
                double distance = Math.hypot(screen.x - first.x, screen.y - first.y);
                if (distance < nearestDistance) {
                    nearest = clusters.get(i);
                    nearestDistance = distance;
                }
            }
            if (nearest == null) {
                nearest = new ClusterPoint();
                clusters.add(nearest);
                firstPoints.add(screen);
            }
            nearest.add(point);
        }
        return clusters;
    }
}
