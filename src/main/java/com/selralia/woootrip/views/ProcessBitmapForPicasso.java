/*
 * Picasso transformation that returns ImageUtils.bitmapToCircle of each loaded bitmap; Picasso
 * adds the fixed key "circle" to its cache key.
 */
package com.selralia.woootrip.views;

import android.graphics.Bitmap;

import com.selralia.bases.utils.ImageUtils;
import com.squareup.picasso.Transformation;

public class ProcessBitmapForPicasso implements Transformation {

    @Override
    public String key() {
        return "circle";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return ImageUtils.bitmapToCircle(source);
    }

}
