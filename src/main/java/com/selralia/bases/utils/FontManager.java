/*
 * Typeface.createFromAsset runs at most once per asset path for the life of the process;
 * setCustomFont is the only entry and goes through the shared cache.
 */
package com.selralia.bases.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, by asset path ("fonts/Raleway-Bold.ttf"), loaded once and
 * cached.
 */
public class FontManager {

	private static final String TAG = FontManager.class.getName();
	/**
	 * Holds null for an asset that failed, so it is not tried again; containsKey, not a null
	 * check, tells a cached failure from a name not seen yet.
	 */
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	private FontManager() {
	}

	/**
	 * Sets the typeface of the asset on the view. A missing or broken asset leaves the view's
	 * typeface as it is.
	 */
	public static void setCustomFont(TextView view, Context context, String asset) {
		Typeface typeface = get(context, asset);
		if (typeface != null) {
			view.setTypeface(typeface);
		}
	}

	private static Typeface get(Context context, String asset) {
		// The lock is held across the load, so two threads never create the same typeface.
		synchronized (cache) {
			if (cache.containsKey(asset)) {
				return cache.get(asset);
			}
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), asset);
			} catch (RuntimeException e) {
				Log.e(TAG, "Cannot load the font " + asset + ": " + e.getMessage());
			}
			cache.put(asset, typeface);
			return typeface;
		}
	}
}
