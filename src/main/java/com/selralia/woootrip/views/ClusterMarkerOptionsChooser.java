/*
 * Supplies the map-marker icon for each point or cluster that the Clusterkraf library passes to
 * choose. The constructor builds three white, centered, bold-italic paints that differ only in
 * text size, and keeps the drawable ids it is given. A cluster gets the clustered bitmap with its
 * point count drawn on by drawTextToBitmap. A single point gets the hotel pin in wooping mode, or
 * otherwise an icon from drawablePointLst chosen by the Places.Place category in its tag. The
 * Context is held weakly, and choose sets nothing once it is gone.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selralia.woootrip.Constants;
import com.selralia.woootrip.R;
import com.selralia.woootrip.conn.parse.models.Places;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import java.lang.ref.WeakReference;
import java.util.List;

public class ClusterMarkerOptionsChooser extends MarkerOptionsChooser {

    /**
     * Text paints for cluster counts; drawTextToBitmap picks one by how many digits the count has.
     */
    private final Paint clusterPaintMedium;
    private final Paint clusterPaintSmall;
    private final Paint clusterPaintLarge;
    /**
     * Held weakly so this chooser does not keep the Context alive; choose checks it on every call.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Drawable used as the background of every cluster icon; it must decode to a bitmap, since
     * drawTextToBitmap copies it and draws on it.
     */
    private int drawablePointClustered;
    /**
     * Single-point icon ids, looked up by the Constants.MAP ids used in choose; the list needs an
     * entry at each of those indices or get throws.
     */
    private List<Integer> drawablePointLst;
    /**
     * When true, every single point gets the hotel pin and its tag is never checked.
     */
    private boolean isWooping;

    public ClusterMarkerOptionsChooser(Context context,
                                       List<Integer> drawablePointResourceLst,
                                       int drawablePointClustered,
                                       boolean isWoopin) {
        contextRef = new WeakReference<>(context);
        isWooping = isWoopin;
        Resources res = context.getResources();

        clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(Color.WHITE);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));

        // The copy constructor carries over color, alpha, alignment and typeface, so only the size
        // has to change.
        clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res.getDimension(R.dimen.cluster_text_size_small));

        clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res.getDimension(R.dimen.cluster_text_size_large));

        drawablePointLst = drawablePointResourceLst;

        this.drawablePointClustered = drawablePointClustered;
    }


    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {

        Context context = contextRef.get();
        BitmapDescriptor bitmapDescriptor = null;

        if (context != null) {
            Resources res = context.getResources();

            // Only more than one point counts as a cluster; a single point falls through to the
            // per-point icons below.
            boolean isCluster = clusterPoint.size() > 1;

            if (isCluster) {
                String title = res.getQuantityString(R.plurals.count_points, clusterPoint.size(), clusterPoint.size());

                int clusterPointSize = clusterPoint.size();

                Bitmap bitmap = drawTextToBitmap(context, drawablePointClustered, clusterPointSize);

                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            } else if (isWooping) {
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_hotel);
            } else {
                // A null or non-Place tag fails instanceof and gets the FUN_ID icon in the final
                // branch.
                if (clusterPoint.getPointAtOffset(0).getTag() instanceof Places.Place) {
                    Places.Place place = (Places.Place) clusterPoint.getPointAtOffset(0).getTag();

                    // Categories are tested in this order and the first match wins, so a place
                    // that is both a drink and an eat place gets the drink icon.
                    if (place.isDrinkPlace()) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.DRINK_ID));
                    } else if (place.isEatPlace()) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.EAT_ID));
                    } else if (place.isFunPlace()) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.FUN_ID));
                    } else if (place.isInterestPlace()) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.INTEREST_ID));
                    } else if (place.isNightLifePlace()) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.NIGHT_ID));
                    } else {
                        bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.DEFAULT_ID));
                    }
                } else {
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawablePointLst.get(Constants.MAP.FUN_ID));
                }
            }
            markerOptions.icon(bitmapDescriptor);
            markerOptions.title("");
            // Anchor (0.5, 1) puts the bottom center of the icon on the point's position.
            markerOptions.anchor(0.5F, 1F);
        }
    }

    /**
     * Decodes and copies the resId bitmap on every call, then draws clusterPointSize on the copy
     * in the chosen paint and returns it.
     */
    private Bitmap drawTextToBitmap(Context gContext,
                                    int resId,
                                    int clusterPointSize) {

        Resources resources = gContext.getResources();

        // decodeResource returns null for a resource it cannot decode as a bitmap, which would
        // then fail at getConfig.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = null;

        // Longer numbers get smaller text: 42 uses the large paint, 250 the medium one and 1500
        // the small one.
        if (clusterPointSize < 100) {
            paint = clusterPaintLarge;
        } else if (clusterPointSize < 1000) {
            paint = clusterPaintMedium;
        } else {
            paint = clusterPaintSmall;
        }

        String clusterPointSizeStr = String.valueOf(clusterPointSize);

        // get text dimensions
        Rect bounds = new Rect();
        paint.getTextBounds(clusterPointSizeStr, 0, clusterPointSizeStr.length(), bounds);

        int x = (bitmap.getWidth() + bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        // With Align.CENTER the x value is the horizontal middle of the text, and y is its
        // baseline, so on an icon 100 pixels high the digits sit just above y = 50 rather than
        // centered vertically.
        canvas.drawText(clusterPointSizeStr,
                bitmap.getWidth() / 2,
                bitmap.getHeight() / 2,
                paint);

        return bitmap;
    }
}
