/* Replacement for Clusterkraf (com.twotoasters.clusterkraf, the fork the app was written for):
   Options, the distance that joins points and the marker options chooser. */
package com.twotoasters.clusterkraf;

public class Options {

    private int pixelDistanceToJoinCluster = 100;
    private MarkerOptionsChooser markerOptionsChooser;

    /** Points closer than this many screen pixels at the map's zoom share one marker. */
    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public int getPixelDistanceToJoinCluster() {
        return pixelDistanceToJoinCluster;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public MarkerOptionsChooser getMarkerOptionsChooser() {
        return markerOptionsChooser;
    }
}
