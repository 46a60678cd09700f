/*
 * A base activity that adds circle-cropping of bitmaps and recognizes special wall messages. A
 * Picasso transformation routes through the overridable processBitmap, and three checks detect
 * marker strings embedded in a message's text.
 */
package com.selralia.woootrip;

import android.graphics.Bitmap;

import com.selralia.bases.SlashBaseActionBarActivity;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.woootrip.models.WallMessage;
import com.squareup.picasso.Transformation;

public class WoootelBaseActionBarActivity extends SlashBaseActionBarActivity {

	/**
	 * Subclasses can override this to change how ProcessBitmapForPicasso shapes images.
	 */
	protected Bitmap processBitmap(Bitmap bitmap) {
		return ImageUtils.bitmapToCircle(bitmap);
	}

	class ProcessBitmapForPicasso implements Transformation {

		@Override
		public String key() {
			return "processBitmap";
		}

		@Override
		public Bitmap transform(Bitmap bmp) {
			return processBitmap(bmp);
		}
	}

	public boolean isWoopin(WallMessage msg) {
		// A null message counts as no marker.
		return (msg.message != null && msg.message.contains("#*#WOOPIN#*#"));
	}
	public boolean isYup(WallMessage msg) {
		return (msg.message != null && msg.message.contains("#*#YUUP#*#"));
	}

	public boolean isNewUser(WallMessage msg) {
		return (msg.message != null && msg.message.contains("#*#REGISTERED#*#"));
	}
}
