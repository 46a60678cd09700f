/*
 * Picasso calls transform with the loaded bitmap and caches the result under key. transform
 * shrinks the bitmap, blurs its pixel array through boxBlur with a second array as scratch, and
 * scales the result back up. It recycles the intermediate bitmaps and the source, as Picasso
 * expects when a different bitmap is returned.
 */
package com.selralia.bases.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: a strong blur (the blurred header photo of the profile). The image is
 * shrunk, box-blurred three times horizontally and vertically (close to a Gaussian blur) and
 * scaled back to its size.
 */
public class BlurTransform implements Transformation {

	/**
	 * Blurring at a quarter of the size makes each pass about 16 times cheaper and the blur about
	 * four times wider once scaled back.
	 */
	private static final int DOWNSCALE = 4;
	/**
	 * A window of 2 * 6 + 1 = 13 pixels.
	 */
	private static final int RADIUS = 6;
	private static final int PASSES = 3;

	public BlurTransform(Context context) {
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Never 0: a 3-pixel-wide image gives 3 / 4 = 0, raised to 1; a 400x300 image is blurred
		// at 100x75.
		int smallWidth = Math.max(1, width / DOWNSCALE);
		int smallHeight = Math.max(1, height / DOWNSCALE);

		Bitmap small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);
		int[] pixels = new int[smallWidth * smallHeight];
		small.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
		// createScaledBitmap can return the source itself when the size is unchanged, and the
		// source must not be recycled here.
		if (small != source) {
			small.recycle();
		}

		int[] buffer = new int[pixels.length];
		// Each pass goes from pixels to buffer along rows, then back along columns, so after the
		// loop the result is in pixels again.
		for (int pass = 0; pass < PASSES; pass++) {
			boxBlur(pixels, buffer, smallWidth, smallHeight, true);
			boxBlur(buffer, pixels, smallWidth, smallHeight, false);
		}

		Bitmap blurred = Bitmap.createBitmap(pixels, smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
		Bitmap output = Bitmap.createScaledBitmap(blurred, width, height, true);
		if (output != blurred) {
			blurred.recycle();
		}
		if (output != source) {
			source.recycle();
		}
		return output;
	}

	/**
	 * One box blur of RADIUS along the rows (horizontal) or the columns, from in to out. A
	 * running sum per channel; the edges repeat the border pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		// Consecutive pixels of a column are width apart in the row-major array.
		int step = horizontal ? 1 : width;
		int window = RADIUS * 2 + 1;

		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * width : line;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the sums with the 13 pixels around index 0; clamped indices repeat the first
			// pixel RADIUS times.
			for (int i = -RADIUS; i <= RADIUS; i++) {
				int p = in[start + clamp(i, length) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// Each channel average is truncated and stays within 0..255, so the shifted
				// channels cannot overlap.
				out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

				// Slides the window one step by dropping the pixel at i - RADIUS and adding the
				// one at i + RADIUS + 1, so each pixel costs the same whatever the radius.
				int removed = in[start + clamp(i - RADIUS, length) * step];
				int added = in[start + clamp(i + RADIUS + 1, length) * step];
				a += (added >>> 24) - (removed >>> 24);
				r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
				g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
				b += (added & 0xff) - (removed & 0xff);
			}
		}
	}

	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}

	@Override
	public String key() {
		return "blur(radius=" + RADIUS + ", downscale=" + DOWNSCALE + ")";
	}
}
