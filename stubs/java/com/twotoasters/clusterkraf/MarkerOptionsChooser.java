/* Replacement for Clusterkraf (com.twotoasters.clusterkraf, the fork the app was written for):
   MarkerOptionsChooser, which sets up the marker of each cluster point before it is added. */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
