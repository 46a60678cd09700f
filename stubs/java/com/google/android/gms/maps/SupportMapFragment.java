/* Stand-in for Google Play services Maps (Android API v2): SupportMapFragment, a support-library
   fragment holding one GoogleMap stand-in. Its view is a plain FrameLayout the map fills. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().setView(view);
        return view;
    }

    /**
     * Never null here; the real one returns null until the map's view is ready.
     */
    public final GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
